/*
 * Binds a list of Item objects to list rows, choosing one of three row layouts by item type:
 * article, tweet with link, or plain tweet for anything else. A recycled row is reused only when
 * its tag holds the holder class of the matching type. The constructor reads the list-image
 * setting from Config once. When that setting is off, image slots are not loaded and a small flag
 * view is shown instead. Helper methods change the backing list and report first/last ids for
 * paging; QQ sections report an item's time instead of its id.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.model.SectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemListAdapter extends BaseAdapter {

	/**
	 * Backing list for every position-based method; the constructor replaces a null argument with
	 * an empty list.
	 */
	ArrayList<Item> itemList;
	boolean showAvatar;
	Context context;
	LayoutInflater layoutInflater;
	SectionType sectionType;
	boolean isDisplayBigImage;

	public ItemListAdapter(ArrayList<Item> itemList, Context context, boolean showAvatar, SectionType sectionType) {
		this.itemList = itemList;
		if (this.itemList == null) {
			this.itemList = new ArrayList<Item>();
		}
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// Read once here, so a later change to the list-image setting only affects adapters built
		// afterwards.
		isDisplayBigImage = Config.loadListImage(context);
		this.showAvatar = showAvatar;
		this.sectionType = sectionType;
	}

	/**
	 * Dispatches on item type; any type other than ARTICLE and TWEET_LINK, including null, gets
	 * the plain tweet row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = itemList.get(position);
		View itemView;
		if (item.getItemType() == ItemType.ARTICLE) {
			itemView = getArticleView(item, convertView, parent);
		} else if (item.getItemType() == ItemType.TWEET_LINK) {
			itemView = getTweetLinkView(item, convertView, parent);
		} else {
			itemView = getTweetView(item, convertView, parent);
		}
		return itemView;
	}

	View getTweetView(Item item, View convertView, ViewGroup parent) {
		TweetViewHolder tweetViewHolder;
		// A null tag or a holder of another row type fails the instanceof test, so an article row
		// is never rebound as a tweet and a fresh view is inflated instead.
		if (convertView == null || !(convertView.getTag() instanceof TweetViewHolder)) {
			// Favorite sections use their own layout, but both layouts are read through the same
			// ids below.
			if (sectionType == SectionType.FAVORITE) {
				convertView = layoutInflater.inflate(R.layout.item_tweet_favorite, null);
			} else {
				convertView = layoutInflater.inflate(R.layout.item_tweet, null);
			}
			tweetViewHolder = new TweetViewHolder();

			tweetViewHolder.userInfoView = convertView.findViewById(R.id.tweet_user_info);
			tweetViewHolder.userAvatar = (ImageView) convertView.findViewById(R.id.tweet_user_avatar);
			tweetViewHolder.userNameTextView = (TextView) convertView.findViewById(R.id.tweet_user_name);
			// Fake bold is set on the view's own paint at inflation, so it carries over when the
			// row is reused.
			tweetViewHolder.userNameTextView.getPaint().setFakeBoldText(true);
			tweetViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tweet_content);
			tweetViewHolder.imageView = (ImageView) convertView.findViewById(R.id.tweet_image);
			tweetViewHolder.referView = convertView.findViewById(R.id.tweet_refer);
			tweetViewHolder.referContentTextView = (TextView) convertView.findViewById(R.id.tweet_refer_content);
			tweetViewHolder.referImageView = (ImageView) convertView.findViewById(R.id.tweet_refer_image);
			tweetViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tweet_time);
			tweetViewHolder.imageFlagView = convertView.findViewById(R.id.tweet_image_flag);
			// Storing the holder in the tag lets later reuse skip every findViewById call.
			convertView.setTag(tweetViewHolder);
		} else {
			tweetViewHolder = (TweetViewHolder) convertView.getTag();
		}

		// The user info block is only made visible here; when showAvatar is false its visibility
		// is left as the layout sets it.
		if (showAvatar) {
			ImageLoader.start(item.getAuthorAvatar(), tweetViewHolder.userAvatar, context.getResources()
					.getDrawable(R.drawable.avatar_default));
			tweetViewHolder.userNameTextView.setText(item.getAuthorName());
			tweetViewHolder.userInfoView.setVisibility(View.VISIBLE);
		}
		tweetViewHolder.contentTextView.setText(Html.fromHtml(item.getContent()));
		// Whether the quoted block shows depends on getRetweetContent, but the text displayed is
		// getRetweetAuthorAndContent, parsed as HTML like the main content.
		if (item.getRetweetContent() != null) {
			tweetViewHolder.referView.setVisibility(View.VISIBLE);
			tweetViewHolder.referContentTextView.setText(Html.fromHtml(item.getRetweetAuthorAndContent()));
		} else {
			tweetViewHolder.referView.setVisibility(View.GONE);
		}

		// One flag covers both images: with a main image and a retweet image and big images off,
		// both branches set it and the flag view shows once while neither image view is touched.
		boolean displayImageFlag = false;
		if (item.getImage() != null) {
			if (isDisplayBigImage) {
				tweetViewHolder.imageView.setVisibility(View.VISIBLE);
				// The image_flag drawable is the placeholder until the loader finishes.
				ImageLoader.start(item.getImage(), tweetViewHolder.imageView, context.getResources().getDrawable(
						R.drawable.image_flag));
			} else {
				displayImageFlag = true;
			}
		} else {
			tweetViewHolder.imageView.setVisibility(View.GONE);
		}

		if (item.getRetweetImage() != null) {
			if (isDisplayBigImage) {
				tweetViewHolder.referImageView.setVisibility(View.VISIBLE);
				ImageLoader.start(item.getRetweetImage(), tweetViewHolder.referImageView, context.getResources()
						.getDrawable(R.drawable.image_flag));
			} else {
				displayImageFlag = true;
			}
		} else {
			tweetViewHolder.referImageView.setVisibility(View.GONE);
		}

		tweetViewHolder.timeTextView.setText(item.getTimeDisplay());
		// Visibility is set in both branches so a recycled row cannot keep the previous item's
		// flag state.
		if (displayImageFlag) {
			tweetViewHolder.imageFlagView.setVisibility(View.VISIBLE);
		} else {
			tweetViewHolder.imageFlagView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Articles use a single layout for every section type, so the reuse check only tests the
	 * holder class.
	 */
	View getArticleView(Item item, View convertView, ViewGroup parent) {
		ArticleViewHolder articleViewHolder;
		if (convertView == null || !(convertView.getTag() instanceof ArticleViewHolder)) {
			convertView = layoutInflater.inflate(R.layout.item_article, null);
			articleViewHolder = new ArticleViewHolder();

			articleViewHolder.userInfoView = convertView.findViewById(R.id.tweet_user_info);
			articleViewHolder.userAvatar = (ImageView) convertView.findViewById(R.id.tweet_user_avatar);
			articleViewHolder.userNameTextView = (TextView) convertView.findViewById(R.id.tweet_user_name);
			articleViewHolder.userNameTextView.getPaint().setFakeBoldText(true);
			articleViewHolder.articleTitleTextView = (TextView) convertView.findViewById(R.id.article_title);
			articleViewHolder.articleReadImageView = (ImageView) convertView.findViewById(R.id.article_read);
			articleViewHolder.articleDescTextView = (TextView) convertView.findViewById(R.id.article_desc);
			articleViewHolder.articleImageView = (ImageView) convertView.findViewById(R.id.article_image);
			articleViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tweet_time);
			articleViewHolder.imageFlagView = convertView.findViewById(R.id.tweet_image_flag);
			convertView.setTag(articleViewHolder);
		} else {
			articleViewHolder = (ArticleViewHolder) convertView.getTag();
		}

		if (showAvatar) {
			ImageLoader.start(item.getAuthorAvatar(), articleViewHolder.userAvatar, context.getResources().getDrawable(
					R.drawable.avatar_default));
			articleViewHolder.userNameTextView.setText(item.getAuthorName());
			articleViewHolder.userInfoView.setVisibility(View.VISIBLE);
		}

		articleViewHolder.articleTitleTextView.setText(item.getArticleTitle());
		// A gray dot marks a read article and a blue dot an unread one; updateItemsRead changes
		// this flag and redraws.
		if (item.isRead()) {
			articleViewHolder.articleReadImageView.setImageResource(R.drawable.dot_gray);
		} else {
			articleViewHolder.articleReadImageView.setImageResource(R.drawable.dot_blue);
		}
		// The description is set as plain text, unlike tweet content, which is parsed as HTML.
		articleViewHolder.articleDescTextView.setText(item.getContent());
		boolean displayImageFlag = false;
		if (item.getImage() != null) {
			if (isDisplayBigImage) {
				articleViewHolder.articleImageView.setVisibility(View.VISIBLE);
				ImageLoader.start(item.getImage(), articleViewHolder.articleImageView, context.getResources()
						.getDrawable(R.drawable.image_flag));
			} else {
				displayImageFlag = true;
			}
		} else {
			articleViewHolder.articleImageView.setVisibility(View.GONE);
		}

		articleViewHolder.timeTextView.setText(item.getTimeDisplay());
		if (displayImageFlag) {
			articleViewHolder.imageFlagView.setVisibility(View.VISIBLE);
		} else {
			articleViewHolder.imageFlagView.setVisibility(View.GONE);
		}

		return convertView;
	}

	View getTweetLinkView(Item item, View convertView, ViewGroup parent) {
		TweetLinkViewHolder tweetLinkViewHolder;
		if (convertView == null || !(convertView.getTag() instanceof TweetLinkViewHolder)) {
			if (sectionType == SectionType.FAVORITE) {
				convertView = layoutInflater.inflate(R.layout.item_tweet_link_favorite, null);
			} else {
				convertView = layoutInflater.inflate(R.layout.item_tweet_link, null);
			}
			tweetLinkViewHolder = new TweetLinkViewHolder();

			tweetLinkViewHolder.userInfoView = convertView.findViewById(R.id.tweet_user_info);
			tweetLinkViewHolder.userAvatar = (ImageView) convertView.findViewById(R.id.tweet_user_avatar);
			tweetLinkViewHolder.userNameTextView = (TextView) convertView.findViewById(R.id.tweet_user_name);
			tweetLinkViewHolder.userNameTextView.getPaint().setFakeBoldText(true);
			tweetLinkViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tweet_content);
			tweetLinkViewHolder.articleTitleTextView = (TextView) convertView.findViewById(R.id.article_title);
			tweetLinkViewHolder.articleImageAndDescView = convertView.findViewById(R.id.article_image_and_desc);
			tweetLinkViewHolder.articleDescTextView = (TextView) convertView.findViewById(R.id.article_desc);
			tweetLinkViewHolder.articleImageView = (ImageView) convertView.findViewById(R.id.article_image);
			tweetLinkViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tweet_time);
			tweetLinkViewHolder.imageFlagView = convertView.findViewById(R.id.tweet_image_flag);
			convertView.setTag(tweetLinkViewHolder);
		} else {
			tweetLinkViewHolder = (TweetLinkViewHolder) convertView.getTag();
		}

		if (showAvatar) {
			ImageLoader.start(item.getAuthorAvatar(), tweetLinkViewHolder.userAvatar, context.getResources()
					.getDrawable(R.drawable.avatar_default));
			tweetLinkViewHolder.userNameTextView.setText(item.getAuthorName());
			tweetLinkViewHolder.userInfoView.setVisibility(View.VISIBLE);
		}

		// Content here is plain text, not HTML as in getTweetView.
		tweetLinkViewHolder.contentTextView.setText(item.getContent());
		tweetLinkViewHolder.articleTitleTextView.setText(item.getArticleTitle());
		// The description and image block appears only when retweet content exists; its text comes
		// from the retweet content.
		if (item.getRetweetContent() != null) {
			tweetLinkViewHolder.articleDescTextView.setText(item.getRetweetContent());
			tweetLinkViewHolder.articleImageAndDescView.setVisibility(View.VISIBLE);
		} else {
			tweetLinkViewHolder.articleImageAndDescView.setVisibility(View.GONE);
		}

		boolean displayImageFlag = false;
		// The link preview image is the retweet image; the item's own getImage is not used in this
		// row type.
		if (item.getRetweetImage() != null) {
			if (isDisplayBigImage) {
				tweetLinkViewHolder.articleImageView.setVisibility(View.VISIBLE);
				ImageLoader.start(item.getRetweetImage(), tweetLinkViewHolder.articleImageView, context.getResources()
						.getDrawable(R.drawable.image_flag));
			} else {
				displayImageFlag = true;
			}
		} else {
			tweetLinkViewHolder.articleImageView.setVisibility(View.GONE);
		}

		tweetLinkViewHolder.timeTextView.setText(item.getTimeDisplay());
		if (displayImageFlag) {
			tweetLinkViewHolder.imageFlagView.setVisibility(View.VISIBLE);
		} else {
			tweetLinkViewHolder.imageFlagView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holders cache child view lookups for one row type each, and their class is what the getView
	 * variants test before reusing a row.
	 */
	class TweetViewHolder {
		View userInfoView;
		ImageView userAvatar;
		TextView userNameTextView;
		TextView contentTextView;
		ImageView imageView;
		View referView;
		TextView referContentTextView;
		ImageView referImageView;
		TextView timeTextView;
		View imageFlagView;
	}

	class ArticleViewHolder {
		View userInfoView;
		ImageView userAvatar;
		TextView userNameTextView;
		TextView articleTitleTextView;
		ImageView articleReadImageView;
		TextView articleDescTextView;
		ImageView articleImageView;
		TextView timeTextView;
		View imageFlagView;
	}

	class TweetLinkViewHolder {
		View userInfoView;
		ImageView userAvatar;
		TextView userNameTextView;
		TextView contentTextView;
		TextView articleTitleTextView;
		View articleImageAndDescView;
		TextView articleDescTextView;
		ImageView articleImageView;
		TextView timeTextView;
		View imageFlagView;
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	/**
	 * Ids equal positions, so they shift whenever items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the live list, so changes made by the caller change what the adapter shows.
	 */
	public ArrayList<Item> getItemList() {
		return itemList;
	}

	/**
	 * Unlike the constructor, null is stored as given, and no redraw is triggered; the caller must
	 * call notifyDataSetChanged.
	 */
	public void setItemList(ArrayList<Item> itemList) {
		this.itemList = itemList;
	}

	/**
	 * Appends in the given order without notifying the list view.
	 */
	public void appendItemList(ArrayList<Item> itemList) {
		this.itemList.addAll(itemList);
	}

	/**
	 * Copies only the favorite flag from infoItem onto the item already at this position, and does
	 * not redraw.
	 */
	public void updateItem(int position, Item infoItem) {
		Item item = itemList.get(position);
		if (item != null && infoItem != null) {
			item.setFav(infoItem.isFav());
		}
	}

	/**
	 * Keys are positions: {0: true, 3: false} marks item 0 read and item 3 unread, then redraws
	 * once. A null or empty map returns without a redraw.
	 */
	public void updateItemsRead(HashMap<Integer, Boolean> positionReadMap) {
		if (positionReadMap == null || positionReadMap.isEmpty()) {
			return;
		}
		for (Map.Entry<Integer, Boolean> entry : positionReadMap.entrySet()) {
			Item item = (Item) getItem(entry.getKey());
			if (item != null) {
				item.setRead(entry.getValue());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * QQ sections use the first item's time as the cursor, so time 12345 gives "12345"; others use
	 * the item id. Returns null for an empty list.
	 */
	public String getFirstItemId() {
		String itemId = null;
		if (itemList != null && itemList.size() != 0) {
			if (sectionType == SectionType.QQ) {
				itemId = String.valueOf(itemList.get(0).getTime());
			} else {
				itemId = itemList.get(0).getItemId();
			}
		}
		return itemId;
	}

	/**
	 * Same rule as getFirstItemId, applied to the last item.
	 */
	public String getLastItemId() {
		String itemId = null;
		if (itemList != null && itemList.size() != 0) {
			if (sectionType == SectionType.QQ) {
				itemId = String.valueOf(itemList.get(itemList.size() - 1).getTime());
			} else {
				itemId = itemList.get(itemList.size() - 1).getItemId();
			}
		}
		return itemId;
	}

	/**
	 * Item ids in list order, one per item.
	 */
	public ArrayList<String> getItemIdList() {
		ArrayList<String> itemIdList = new ArrayList<String>();
		for (Item item : itemList) {
			itemIdList.add(item.getItemId());
		}
		return itemIdList;
	}

	/**
	 * Section ids in list order, one per item, with repeats kept.
	 */
	public ArrayList<String> getSectionIdList() {
		ArrayList<String> sectionIdList = new ArrayList<String>();
		for (Item item : itemList) {
			sectionIdList.add(item.getSectionId());
		}
		return sectionIdList;
	}

}
