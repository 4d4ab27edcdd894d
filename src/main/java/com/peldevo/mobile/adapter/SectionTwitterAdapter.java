/*
 * Shows a fixed list of SectionGroup entries, each row with its local drawable and title. The list
 * is given once to the constructor and held as passed; no method here replaces or clears it. Rows
 * are recycled through a ViewHolder kept in the row's tag, as in the other section adapters.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.mobile.R;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.util.Lists;

import java.util.List;

public class SectionTwitterAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * This empty list is replaced by whatever the constructor receives.
	 */
	private List<SectionGroup> mSectionGroupList = Lists.newArrayList();

	public SectionTwitterAdapter(List<SectionGroup> sectionGroupList, Context context)
	{
		mSectionGroupList = sectionGroupList;
		mContext = context;
	}

	@Override
	public int getCount()
	{
		return mSectionGroupList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mSectionGroupList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.section_group_twitter_row, parent, false);

			holder = new ViewHolder();
			holder.twitterImage = (ImageView) convertView.findViewById(R.id.twitter_image);
			holder.twitterName = (TextView) convertView.findViewById(R.id.twitter_name);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		SectionGroup sectionGroup = mSectionGroupList.get(position);

		// Only local drawable resources are used here; no remote image is loaded.
		holder.twitterImage.setImageResource(sectionGroup.getLocalImage());

		holder.twitterName.setText(sectionGroup.getTitle());
		return convertView;
	}

	private class ViewHolder
	{
		ImageView twitterImage;
		TextView twitterName;
	}
}
