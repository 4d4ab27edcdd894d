/*
 * Lists the sections currently held by SectionManager, each row showing the section's picture and
 * title. The adapter starts empty. updateData pulls the manager's list and redraws. removeSection
 * deletes through the manager and then reloads, so after each call the rows match the manager.
 * getView recycles rows through a ViewHolder kept in the row's tag.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.Lists;

import java.util.List;

public class SectionOperAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Section> mSectionList = Lists.newArrayList();
	private SectionManager mSectionManager;

	public SectionOperAdapter(Context context)
	{
		mContext = context;
		mSectionManager = SectionManager.getInstance(context);
	}

	@Override
	public int getCount()
	{
		// Returns 0 when updateData has stored a null list.
		return mSectionList != null ? mSectionList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mSectionList.get(position);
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
			convertView = li.inflate(R.layout.section_oper_row, parent, false);

			holder = new ViewHolder();
			holder.sectionImage = (ImageView) convertView.findViewById(R.id.section_image);
			holder.sectionTitle = (TextView) convertView.findViewById(R.id.section_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Section section = mSectionList.get(position);

		// Without a remote image the row shows the section's local drawable resource. Either
		// branch replaces the picture left on a recycled row.
		if (section.getImage() != null)
		{
			ImageLoader.start(section.getImage(), holder.sectionImage, mContext.getResources().getDrawable(
					R.drawable.avatar_default));
		}
		else
		{
			holder.sectionImage.setImageResource(section.getLocalImage());
		}
		holder.sectionTitle.setText(section.getTitle());
		return convertView;
	}

	public void updateData()
	{
		mSectionList = mSectionManager.getSectionList();
		notifyDataSetChanged();
	}

	public void removeSection(int position)
	{
		// The manager index is one less than the list position, so position 1 removes the
		// manager's entry 0. The list is then reloaded so the rows match the manager again.
		mSectionManager.removeSection(position - 1);
		updateData();
	}

	private class ViewHolder
	{
		ImageView sectionImage;
		TextView sectionTitle;
	}
}
