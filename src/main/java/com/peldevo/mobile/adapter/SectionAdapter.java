/*
 * Lists the sections held by SectionManager, with each row's counter and progress bar driven by
 * DownloadManager's progress for that section. Each getView call records the row's DownloadView by
 * position, and the row's position by section id for BEINGS sections, so code outside the adapter
 * can find a row and update it while downloads run. mDownloadView and mDownloadSectionId point at
 * the row last drawn with progress above zero. The list starts empty until updateData loads it;
 * removeSection and topSection change the manager's order and then reload.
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

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.DownloadView;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.DownloadManager;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.Lists;
import com.peldevo.mobile.util.Maps;

import java.util.HashMap;
import java.util.List;

public class SectionAdapter extends BaseAdapter {

	private Context mContext;
	private List<Section> mSectionList = Lists.newArrayList();
	private DownloadManager mDownloadManager;
	private SectionManager mSectionManager;
	/**
	 * Filled only as rows are drawn, so positions not yet shown have no entry.
	 */
	private HashMap<Integer, DownloadView> mPosToViewMap = Maps.newHashMap();
	/**
	 * Only BEINGS sections are entered here; other types return null from getPositionBySectionId.
	 */
	private HashMap<String, Integer> mIdToPosMap = Maps.newHashMap();
	/**
	 * Public so download code can update the row of the section currently downloading without a
	 * lookup.
	 */
	public DownloadView mDownloadView = null;
	public String mDownloadSectionId = "";

	public SectionAdapter(Context context) {
		this.mContext = context;

		mDownloadManager = DownloadManager.getInstance(context);
		mSectionManager = SectionManager.getInstance(context);
	}

	@Override
	public int getCount() {
		return mSectionList != null ? mSectionList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end are clamped to the last item: on a 3-item list, position 5
		// returns item 2. On an empty list the clamped index is -1 and get throws.
		if (position >= mSectionList.size()) {
			position = mSectionList.size() - 1;
		}
		return mSectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so the DownloadView
		// stored below always belongs to the row just returned.
		View row = inflater.inflate(R.layout.section_row, parent, false);

		// cache the views
		ViewHolder holder = new ViewHolder();
		holder.sectionImage = (ImageView) row
				.findViewById(R.id.section_image);
		holder.sectionTitle = (TextView) row
				.findViewById(R.id.section_name);
		holder.sectionSummary = (TextView) row
				.findViewById(R.id.section_summary);
		holder.newItemNum = (TextView) row
				.findViewById(R.id.new_item_number);
		holder.downloadProgress = (ProgressBar) row
				.findViewById(R.id.section_load_progress);
		row.setTag(holder);
		Section section = mSectionList.get(position);
		// cache section position
		if (section.getType() == SectionType.BEINGS) {
			mIdToPosMap.put(section.getSectionId(), position);
		}
		// load image
		if (section.getImage() != null) {
			ImageLoader.start(section.getImage(), holder.sectionImage,
					mContext.getResources().getDrawable(
							R.drawable.avatar_default));
		} else {
			// With no remote image, the section supplies a local drawable resource id.
			holder.sectionImage.setImageResource(section.getLocalImage());
		}
		// set text
		holder.sectionTitle.setText(section.getTitle());
		holder.sectionSummary.setText(section.getDesc());
		int newItemCount = section.getNewItemNum();
		DownloadView dv = new DownloadView(holder.newItemNum,
				holder.downloadProgress, newItemCount);
		mPosToViewMap.put(position, dv);
		// set download view according to the download progress
		int progress = mDownloadManager.getSectionProgress(section
				.getSectionId());
		// Progress -1 means not queued, 0 means waiting, and any positive value is the bar's
		// progress.
		if (progress == -1) {
			dv.setNoneDownload();
		} else if (progress == 0) {
			dv.setDownloadWait();
		} else if (progress > 0) {
			dv.setDownloading();
			dv.mDownloadProgress.setProgress(progress);
			// Only a downloading row becomes the tracked download view; waiting or idle rows leave
			// the previous one in place.
			mDownloadView = dv;
			mDownloadSectionId = section.getSectionId();
		}
		return row;
	}

	public void updateData() {
		mSectionList = this.mSectionManager.getAllSections();
		notifyDataSetChanged();
	}

	public void removeSection(int position) {
		// Cleared first because positions shift after removal, so the tracked row may no longer
		// match its section.
		mDownloadView = null;
		Section section = (Section) getItem(position);
		String sectionId = section.getSectionId();
		mPosToViewMap.remove(position);
		mIdToPosMap.remove(sectionId);
		// The manager removes by position, so the cached maps are cleaned with the section id read
		// before removal.
		mSectionManager.removeSection(position);
		updateData();
	}

	public void topSection(int position) {
		mSectionManager.moveSectionTop(position);
		updateData();
	}

	public DownloadView getItemView(int position) {
		return mPosToViewMap.get(position);
	}

	public Integer getPositionBySectionId(String sectionId) {
		return mIdToPosMap.get(sectionId);
	}

	private class ViewHolder {
		ImageView sectionImage;
		TextView sectionTitle;
		TextView sectionSummary;
		TextView newItemNum;
		ProgressBar downloadProgress;
	}
}
