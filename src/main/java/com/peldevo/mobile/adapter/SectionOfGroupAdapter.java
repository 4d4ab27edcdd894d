/*
 * Feeds a list view with one row per SectionGroup, showing its picture, its title and a check box
 * that shows whether the SectionManager already holds that section id and type. Rows are inflated
 * once and then recycled: getView keeps the child views it finds in a ViewHolder stored as the
 * row's tag, then refills them for each position. The list can be swapped with updateData or
 * emptied with clear, and both tell the list view to redraw.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.Lists;

import java.util.List;

public class SectionOfGroupAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Starts as an empty list so getCount works when the constructor gets null; a non-null
	 * argument replaces it and is held as the same object, not a copy.
	 */
	private List<SectionGroup> mSectionGroupList = Lists.newArrayList();
	private SectionManager mSectionManager;

	public SectionOfGroupAdapter(List<SectionGroup> sectionGroupList, Context context)
	{
		if (sectionGroupList != null)
			mSectionGroupList = sectionGroupList;

		mContext = context;
		mSectionManager = SectionManager.getInstance(context);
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
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// holder attached; otherwise the holder saved in the tag is reused and findViewById is
		// skipped.
		if (convertView == null)
		{
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.section_of_group_row, parent, false);

			holder = new ViewHolder();
			holder.sectionImage = (ImageView) convertView.findViewById(R.id.section_image);
			holder.sectionName = (TextView) convertView.findViewById(R.id.section_name);
			holder.state = (CheckBox) convertView.findViewById(R.id.section_state);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		SectionGroup sectionGroup = mSectionGroupList.get(position);

		// A recycled row still shows the previous row's picture, so both branches must set one: a
		// remote image is loaded with the default avatar as placeholder, otherwise the tag is
		// reset and the default avatar shown directly.
		if (sectionGroup.getImage() != null)
		{
			ImageLoader.start(sectionGroup.getImage(), holder.sectionImage, mContext.getResources().getDrawable(
					R.drawable.avatar_default));
		}
		else
		{
			holder.sectionImage.setTag(null);
			holder.sectionImage.setImageResource(R.drawable.avatar_default);
		}
		holder.sectionName.setText(sectionGroup.getTitle());
		// The check state is read from SectionManager on every bind, so changes made there appear
		// after the next notifyDataSetChanged.
		holder.state.setChecked(mSectionManager.isSectionAdded(sectionGroup.getSectionId(), sectionGroup.getType()));
		return convertView;
	}

	public void updateData(List<SectionGroup> sectionGroupList)
	{
		mSectionGroupList = sectionGroupList;
		notifyDataSetChanged();
	}

	public void clear()
	{
		// Empties the held list object itself, so a list handed in through the constructor or
		// updateData is emptied for its caller as well.
		mSectionGroupList.clear();
		notifyDataSetChanged();
	}

	private class ViewHolder
	{
		ImageView sectionImage;
		TextView sectionName;
		CheckBox state;
	}
}
