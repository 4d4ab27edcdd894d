/*
 * Serializable model of one entry in a section: a tweet with optional retweet data, or an article
 * with title, link and author, told apart by itemType. Most members are plain accessors. A few
 * getters derive display values instead: fixed labels for empty content, share text and title, and
 * BEINGS for a null section type. getShareContent goes through getContent, so a tweet's share text
 * can carry those labels instead of the raw field.
 */
package com.peldevo.mobile.model;

import com.peldevo.mobile.util.TimeUtils;

import java.io.Serializable;

public class Item implements Serializable {
	/**
	 * Kept fixed so that streams written by this class still deserialize; changing it makes items
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String sectionId;
	private String itemId;
	private String beingsId;
	private String content;
	private String image;
	private long time;
	private String authorName;
	private String authorAvatar;
	private boolean isFav;
	private boolean isRead;	// 用于区分是否看过
	private long favTime;
	private String retweetContent;
	private String retweetAuthorName;
	private String retweetImage;
	private String originalImage;
	private String retweetOriginalImage;
	private SectionType sectionType;
	
	private ItemType itemType;
	
	//for article
	private String articleLink;
	private String articleTitle;
	private String articleContent;
	private String articleAuthorName;
	private long articleTime;
	
	/**
	 * Formatting of the stored time is left entirely to TimeUtils.
	 */
	public String getTimeDisplay() {
		return TimeUtils.getTimeDisplay(time);
	}
	
	/**
	 * A TWEET gives getContent plus "RT//" and the retweet with no space, so "hi" and "yo" give
	 * "hiRT//yo". If content, image and retweet are all null, the result is null. Every other
	 * type, including a null itemType, gives the title, then a space and the link, so a null title
	 * with link L gives " L".
	 */
	public String getShareContent() {
		String shareContent = "";
		if(itemType == ItemType.TWEET) {
			shareContent = getContent();
			if(retweetContent != null) {
				shareContent += "RT//" + retweetContent;
			}
		} else {
			if(articleTitle != null) {
				shareContent += articleTitle;
			}
			if(articleLink != null) {
				shareContent += " " + articleLink;
			}
		}
		return shareContent;
	}
	
	/**
	 * The choice depends on whether articleTitle is null, not on itemType, so a tweet that carries
	 * an article title gets the article label.
	 */
	public String getShareTitle() {
		return getArticleTitle() == null ? "推荐一篇微博" : "推荐一篇好文章";
	}
	
	/**
	 * For null or empty content, the retweet label wins over the image label. The raw image field
	 * is tested here, so an empty-string image still gets the image label, unlike in getImage. In
	 * every other case content is returned as it is, null or "" included.
	 */
	public String getContent() {
		if((content == null || content.length() == 0) && retweetContent != null) {
			return "转发日志";
		} else if((content == null || content.length() == 0) && image != null) {
			return "分享图片";
		} else {
			return content;
		}
	}
	
	/**
	 * With no author, the retweet content is returned bare and may be null. Otherwise a null
	 * content becomes empty, so author A gives "A: ".
	 */
	public String getRetweetAuthorAndContent() {
		if(retweetAuthorName == null)
			return retweetContent;
		
		return retweetAuthorName + ": " + (retweetContent == null ? "" : retweetContent);
	}

	public String getSectionId() {
		return sectionId;
	}

	public String getItemId() {
		return itemId;
	}
	
	public String getBeingsId() {
		return beingsId;
	}

	/**
	 * An empty string is turned into null, so callers only have to test for null.
	 */
	public String getImage() {
		if(image == null || image.length() == 0) {
			return null;
		}
		
		return image;
	}

	public long getTime() {
		return time;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAuthorAvatar() {
		return authorAvatar;
	}

	public boolean isFav() {
		return isFav;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public String getArticleContent() {
		return articleContent;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public void setBeingsId(String beingsId) {
		this.beingsId = beingsId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.authorAvatar = authorAvatar;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	public void setArticleContent(String articleContent) {
		this.articleContent = articleContent;
	}

	/**
	 * Null becomes "" so the value can be displayed directly.
	 */
	public String getArticleAuthorName() {
		return articleAuthorName == null ? "" : articleAuthorName;
	}

	public long getArticleTime() {
		return articleTime;
	}

	public void setArticleAuthorName(String articleAuthorName) {
		this.articleAuthorName = articleAuthorName;
	}

	public void setArticleTime(long articleTime) {
		this.articleTime = articleTime;
	}

	public String getArticleLink() {
		return articleLink;
	}

	public void setArticleLink(String articleLink) {
		this.articleLink = articleLink;
	}

	public long getFavTime() {
		return favTime;
	}

	public void setFavTime(long favTime) {
		this.favTime = favTime;
	}

	public String getRetweetAuthorName() {
		return retweetAuthorName;
	}

	public String getRetweetContent() {
		return retweetContent;
	}

	public void setRetweetAuthorName(String retweetAuthorName) {
		this.retweetAuthorName = retweetAuthorName;
	}

	public void setRetweetContent(String retweetContent) {
		this.retweetContent = retweetContent;
	}

	public String getRetweetImage() {
		return retweetImage;
	}

	public void setRetweetImage(String retweetImage) {
		this.retweetImage = retweetImage;
	}

	public String getOriginalImage() {
		return originalImage;
	}

	public void setOriginalImage(String originalImage) {
		this.originalImage = originalImage;
	}

	public String getRetweetOriginalImage() {
		return retweetOriginalImage;
	}

	public void setRetweetOriginalImage(String retweetOriginalImage) {
		this.retweetOriginalImage = retweetOriginalImage;
	}

	/**
	 * Items whose type was never set report BEINGS.
	 */
	public SectionType getSectionType() {
		return sectionType == null ? SectionType.BEINGS : sectionType;
	}

	public void setSectionType(SectionType sectionType) {
		this.sectionType = sectionType;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

}
