/*
 * Shows section groups as rows of an image and a title, reusing recycled rows through a cached
 * holder. Groups with an image address load it remotely; the others show a bundled drawable.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.util.Lists;

import java.util.List;

public class SectionGroupAdapter extends BaseAdapter {

	private List<SectionGroup> mSectionGroupList = Lists.newArrayList();
	private Context mContext;

	public SectionGroupAdapter(List<SectionGroup> sectionGroupList,
			Context context) {
		// The given list replaces the initial empty one, so it must not be null for getCount and
		// getView to work.
		this.mSectionGroupList = sectionGroupList;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mSectionGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSectionGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they shift when the backing list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a null convertView is inflated; every reused row is assumed to carry this adapter's
		// holder in its tag.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.section_group_row, parent,
					false);

			holder = new ViewHolder();
			holder.sectionGroupImage = (ImageView) convertView
					.findViewById(R.id.section_group_image);
			holder.sectionGroupName = (TextView) convertView
					.findViewById(R.id.section_group_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SectionGroup sectionGroup = mSectionGroupList.get(position);

		// TextUtils.isEmpty is true for both null and "", so either falls back to the group's
		// local drawable resource.
		if (!TextUtils.isEmpty(sectionGroup.getImage())) {
			ImageLoader.start(sectionGroup.getImage(),
					holder.sectionGroupImage, mContext.getResources()
							.getDrawable(R.drawable.avatar_default));
		} else {
			holder.sectionGroupImage.setImageResource(sectionGroup
					.getLocalImage());
		}

		holder.sectionGroupName.setText(sectionGroup.getTitle());

		return convertView;
	}

	private class ViewHolder {
		ImageView sectionGroupImage;
		TextView sectionGroupName;
	}

}
