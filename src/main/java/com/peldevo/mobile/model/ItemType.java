/*
 * Kinds of item with int codes: getItemType maps 1 and 2 back to their constants, and every other
 * code, unknown ones included, to ARTICLE.
 */
package com.peldevo.mobile.model;

public enum ItemType {
	ARTICLE(0), TWEET(1), TWEET_LINK(2);

	private int value;

	public int getValue() {
		return value;
	}

	public static ItemType getItemType(int type) {
		if (TWEET.value == type) {
			return TWEET;
		} else if (TWEET_LINK.value == type) {
			return TWEET_LINK;
		} 
		
		return ARTICLE;
	}

	ItemType(int value) {
		this.value = value;
	}
}
