/*
 * List adapter for the download manager screen. Each row shows a DownloadItem's title and shows
 * the progress bar only once the item has started. Row views are recycled through a ViewHolder
 * stored in the view's tag. The adapter keeps a reference to the caller's list, and the update and
 * remove methods notify the list view after each change.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldevo.mobile.R;
import com.peldevo.mobile.model.DownloadItem;
import com.peldevo.mobile.util.Lists;

import java.util.List;

public class DownloadItemAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's argument; a null list is tolerated by getCount and getItem and
	 * reported as empty.
	 */
	private List<DownloadItem> mDownloadItemList = Lists.newArrayList();
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	public DownloadItemAdapter(Context context, List<DownloadItem> downloadItemList) {
		mContext = context;
		mDownloadItemList = downloadItemList;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return (null != mDownloadItemList) ? mDownloadItemList.size() : 0;
	}

	public Object getItem(int position) {
		// Any position outside the range 0 to size-1, or an empty or null list, yields null
		// instead of throwing.
		if (mDownloadItemList == null || mDownloadItemList.size() == 0 || position < 0 || position >= mDownloadItemList.size()) {
			return null;
		} else {
			return mDownloadItemList.get(position);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflating with a null parent and storing the holder in the tag means findViewById
			// runs only once per recycled row.
			convertView = mLayoutInflater.inflate(R.layout.download_manager_row, null);
			viewHolder = new ViewHolder();
			viewHolder.itemInfoTV = (TextView) convertView.findViewById(R.id.download_manager_item_info);
			viewHolder.downloadCancelIV = (ImageView) convertView.findViewById(R.id.download_manager_cancel);
			viewHolder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.download_manager_progress);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Unlike getItem, this reads the list directly; the list view only asks for positions
		// below getCount.
		DownloadItem downloadItem = mDownloadItemList.get(position);
		StringBuffer itemInfo = new StringBuffer();
		itemInfo.append(downloadItem.getTitle());
		viewHolder.itemInfoTV.setText(itemInfo);
		if (downloadItem.isHasStarted()) {
			viewHolder.downloadProgress.setVisibility(View.VISIBLE);
		} else {
			viewHolder.downloadProgress.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView itemInfoTV;
		ImageView downloadCancelIV;
		ProgressBar downloadProgress;
	}

	public void updateData(List<DownloadItem> downloadItemList) {
		mDownloadItemList = downloadItemList;
		this.notifyDataSetChanged();
	}

	public void removeData(int index) {
		// Removes from the list object held here, which is the one the caller passed in, so the
		// caller's list changes too.
		mDownloadItemList.remove(index);
		this.notifyDataSetChanged();
	}

}
