/*
 * Base for the detail views: each subclass constructor sets mContext, parentView and mItemType and
 * then calls BindHolderToView, after which the fill, clear, font and image calls may be used.
 * replaceHtml builds the shared article page from the peldevo.html asset.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.util.StringUtils;

public abstract class DetailViewHolder {

	protected Context mContext;
	protected View parentView;
	protected ItemType mItemType;
	/**
	 * Font size settings index this array: 0 is LARGER, 1 NORMAL, 2 SMALLER.
	 */
	protected WebSettings.TextSize[] sizeArray = {WebSettings.TextSize.LARGER, WebSettings.TextSize.NORMAL, WebSettings.TextSize.SMALLER};

	protected abstract void BindHolderToView(View view);

	public abstract void fillViewHolder(Item item);

	public abstract void clearContent();

	public abstract void setFontSize(int size);

	public abstract void loadImg(Item item);

	public View getParentView() {
		return parentView;
	}
	
	public ItemType getItemType() {
		return mItemType;
	}

	private static final String HTML_FILE_NAME = "peldevo.html";

	protected String replaceHtml(Item item) {
		String htmlContent = StringUtils.readFromAssets(mContext, HTML_FILE_NAME);
		// Tag难看还得删除
		String content = item.getArticleContent();
		if (TextUtils.isEmpty(content)) {
			content = "无内容";
		}
		// The body is cut at the first table with this opening and then at the first "Tags - ";
		// e.g. "Text Tags - a<table cellspacing=..." leaves "Text " for {text}.
		String[] contents = content.split("<table cellspacing=\"0\" cellpadding=\"3\" border=\"0");
		htmlContent = htmlContent.replace("{text}", contents[0]
				.split("Tags - ")[0]);
		String createTime = item.getTimeDisplay();
		String authorName = " ";
		if (item.getArticleAuthorName() != null) {
			authorName = item.getArticleAuthorName();
		}
		htmlContent = htmlContent.replace("{author}", authorName).replace(
				"{date}", createTime);
		htmlContent = htmlContent.replace("{title}", item.getArticleTitle());
		return htmlContent;
	}

}
