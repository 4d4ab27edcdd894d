/*
 * Shows a plain tweet with native views instead of a WebView. fillViewHolder sets the time and the
 * HTML-formatted content and shows the tweet image. It also shows an optional retweet block with
 * its own image, and makes each image open its original in the image viewer. The font size,
 * clearing and image loading overrides are empty here.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.util.IntentUtils;

public class TweetViewHolder extends DetailViewHolder {

	private TextView timeTextView;
	private TextView contentTextView;
	private ImageView tweetImageView;
	private View referView;
	private TextView referContentView;
	private ImageView referImageView;

	public TweetViewHolder(Context context) {
		mContext = context;
		parentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.detail_tweet, null);
		mItemType = ItemType.TWEET;
		BindHolderToView(parentView);
	}

	@Override
	public void fillViewHolder(final Item item) {
		timeTextView.setText(item.getTimeDisplay());
		contentTextView.setText(Html.fromHtml(item.getContent()));
		
		// Every visibility is set on both branches, so a holder filled again for a different item
		// shows no image or retweet left from the previous one.
		if (item.getImage() != null) {
			ImageLoader.start(item.getImage(), tweetImageView);
			tweetImageView.setVisibility(View.VISIBLE);
			tweetImageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					IntentUtils.callImageViewer(item.getOriginalImage(), mContext);
				}
			});
		} else {
			tweetImageView.setVisibility(View.GONE);
		}
		
		if (item.getRetweetContent() != null) {
			referView.setVisibility(View.VISIBLE);
			// Html.fromHtml turns the author-and-content markup into styled text for the TextView.
			referContentView.setText(Html.fromHtml(item.getRetweetAuthorAndContent()));
			if (item.getRetweetImage() != null) {
				ImageLoader.start(item.getRetweetImage(), referImageView);
				referImageView.setVisibility(View.VISIBLE);
				referImageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						IntentUtils.callImageViewer(item.getRetweetOriginalImage(), mContext);
					}
				});
			} else {
				referImageView.setVisibility(View.GONE);
			}
		} else {
			referView.setVisibility(View.GONE);
		}
	}

	@Override
	public void clearContent() {
	}

	@Override
	public void setFontSize(int size) {
	}

	@Override
	public void loadImg(Item item) {
		
	}

	@Override
	public void BindHolderToView(View view) {
		timeTextView = (TextView)parentView.findViewById(R.id.tweet_time);
		contentTextView = (TextView)parentView.findViewById(R.id.tweet_content);
		tweetImageView = (ImageView)parentView.findViewById(R.id.tweet_image);
		referView = parentView.findViewById(R.id.tweet_refer);
		referContentView = (TextView)parentView.findViewById(R.id.tweet_refer_content);
		referImageView = (ImageView)parentView.findViewById(R.id.tweet_refer_image);
		
		// The tag lets code holding only the root view get back to this holder.
		parentView.setTag(this);
	}
}
