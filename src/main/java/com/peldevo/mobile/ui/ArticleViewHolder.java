/*
 * Shows an article item in a WebView. The constructor inflates the layout and binds it.
 * fillViewHolder renders the item through replaceHtml, using the image cache folder as the page
 * base, and loadImg reloads that same page with network images allowed. Page script reaches Java
 * through a bridge named XG: its getImageBlock tells the script whether images may load, and its
 * imageDisplay opens the image viewer.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.util.IntentUtils;

public class ArticleViewHolder extends DetailViewHolder{
	private WebView mContentView;

	public ArticleViewHolder(Context context) {
		mContext = context;
		
		parentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detail_article, null);
		mItemType = ItemType.ARTICLE;
		BindHolderToView(parentView);
	}
	
	@Override
	protected void BindHolderToView(View view) {
		mContentView = (WebView)parentView.findViewById(R.id.article_content_webview);
		WebSettings ws = mContentView.getSettings();
		
		mContentView.setBackgroundColor(Color.TRANSPARENT);
		mContentView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean getImageBlock() {
				return Config.loadDetailImage(mContext);
			}
			
			@JavascriptInterface
			public void imageDisplay(String[] imgUrlArray, String imgUrl) {
				IntentUtils.callImageViewer(imgUrlArray, imgUrl, mContext);
			}
		}, "XG");
		
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The stored font size indexes sizeArray, so it must lie in 0 to 2; the default 1 gives
        // NORMAL.
        int fontSize = Config.getIntPreference(Config.ARTICLE_FONTSIZE, 1, mContext);
        ws.setTextSize(sizeArray[fontSize]);
        ws.setJavaScriptEnabled(true);
        // The page's base is the image cache folder: its script may not read other local files.
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setSupportZoom(false);
        
        // While the detail-image preference is off, network images stay blocked until loadImg
        // lifts the block.
        if (!Config.loadDetailImage(mContext))
        	ws.setBlockNetworkImage(true);
		
		parentView.setTag(this);
	}
	
	@Override
	public void fillViewHolder(Item item) {
		String articleContent = replaceHtml(item);
		mContentView.loadDataWithBaseURL("file://" + CacheService.getImageCacheDirectory(mContext), articleContent, "text/html", "UTF-8", null);
	}
	
	@Override
	public void clearContent() {
		// Loading a single space blanks the page while keeping the same WebView ready for the next
		// fill.
		mContentView.loadDataWithBaseURL("", " ", "text/html", "UTF-8", null);
	}

	@Override
	public void setFontSize(int size) {
		mContentView.getSettings().setTextSize(sizeArray[size]);
	}

	@Override
	public void loadImg(Item item) {
		mContentView.getSettings().setBlockNetworkImage(false);
		// Registering under the same name XG replaces the earlier bridge, but the page only sees
		// the new object after it loads again, which is why the content is reloaded below.
		mContentView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean getImageBlock() {
					return true;
			}

			@JavascriptInterface
			public void imageDisplay(String[] imgUrlArray, String imgUrl) {
				IntentUtils.callImageViewer(imgUrlArray, imgUrl, mContext);
			}
		}, "XG");
		String articleContent = replaceHtml(item);
		mContentView.loadDataWithBaseURL("file://" + CacheService.getImageCacheDirectory(mContext),
				articleContent, "text/html", "UTF-8", null);
	}
}
