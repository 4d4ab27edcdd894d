/*
 * Shows a tweet that links an article. Text views hold the tweet, an optional retweet and a
 * time-and-source line, and a WebView below renders the linked article through replaceHtml, using
 * the image cache folder as the page base. Page script reaches Java through a bridge named XG that
 * only reports whether images may load. loadImg swaps in a bridge that always says yes, unblocks
 * network images and reloads the article.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.service.CacheService;

public class TweetArticleViewHolder extends DetailViewHolder {

	private TextView tweetContentTextView;
	private TextView referContentView;
	private TextView fromAndTimeTextView;
	private WebView articleContentWebView;

	public TweetArticleViewHolder(Context context) {
		mContext = context;
		parentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.detail_tweet_article, null);
		mItemType = ItemType.TWEET_LINK;
		BindHolderToView(parentView);
	}

	@Override
	public void BindHolderToView(View view) {
		tweetContentTextView = (TextView) parentView
				.findViewById(R.id.tweet_content);
		referContentView = (TextView) parentView
				.findViewById(R.id.tweet_refer_content);
		fromAndTimeTextView = (TextView) parentView
				.findViewById(R.id.tweet_from_and_time);
		articleContentWebView = (WebView) parentView
				.findViewById(R.id.article_content);
		
		articleContentWebView.setBackgroundColor(Color.TRANSPARENT); //背景透明
		
		WebSettings ws = articleContentWebView.getSettings();
		// getImageBlock reads the detail-image preference on every call, so a changed setting
		// shows the next time the page asks.
		articleContentWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean getImageBlock() {
				return Config.loadDetailImage(mContext);
			}
		}, "XG");
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The stored size indexes the three-entry sizeArray, so only 0 to 2 are valid; the default
        // 1 means NORMAL.
        int fontSize = Config.getIntPreference(Config.ARTICLE_FONTSIZE, 1, mContext);
        ws.setTextSize(sizeArray[fontSize]);
	
         ws.setJavaScriptEnabled(true);
         // The page's base is the image cache folder: its script may not read other local files.
         ws.setAllowFileAccessFromFileURLs(false);
         ws.setAllowUniversalAccessFromFileURLs(false);
         ws.setSupportZoom(false);
		
		parentView.setTag(this);
	}

	@Override
	public void fillViewHolder(Item item) {
		tweetContentTextView.setText(item.getContent());
		
		// The retweet line is shown only when the item has retweet content and is hidden
		// otherwise, so a refilled holder keeps none from an earlier item.
		if (item.getRetweetContent() != null) {
			referContentView.setText(item.getRetweetAuthorAndContent());
			referContentView.setVisibility(View.VISIBLE);
		} else {
			referContentView.setVisibility(View.GONE);
		}
		// The line reads the time display, then 来自： and the article author name, e.g. "5 min
		// 来自：news".
		String fromAndTime = item.getTimeDisplay() + " 来自："
				+ item.getArticleAuthorName();
		fromAndTimeTextView.setText(fromAndTime);
		String articleContent = replaceHtml(item);
		articleContentWebView.loadDataWithBaseURL("file://"
				+ CacheService.getImageCacheDirectory(mContext),
				articleContent, "text/html", "UTF-8", null);
	}

	@Override
	public void clearContent() {
		// A one-space page blanks the WebView between items.
		articleContentWebView.loadDataWithBaseURL("", " ", "text/html", "UTF-8",
				null);
	}

	@Override
	public void setFontSize(int size) {
		articleContentWebView.getSettings().setTextSize(sizeArray[size]);
	}

	@Override
	public void loadImg(Item item) {
		articleContentWebView.getSettings().setBlockNetworkImage(false);
		// The replacement bridge under the same name takes effect once the page reloads, which the
		// load below does.
		articleContentWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean getImageBlock() {
				return true;
			}
		}, "XG");
		String articleContent = replaceHtml(item);
		articleContentWebView.loadDataWithBaseURL("file://"
				+ CacheService.getImageCacheDirectory(mContext),
				articleContent, "text/html", "UTF-8", null);
	}
}
