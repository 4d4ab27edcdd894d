/*
 * Shows sections in an editable list where each row has a delete icon. Pressing delete takes the
 * section out of this adapter's array and out of SectionManager by id and type.
 */
package com.peldevo.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.R;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.SectionManager;

import java.util.List;

public class SectionArrayAdapter extends ArrayAdapter<Section> {

	private SectionManager mSectionManager;
	private Context mContext;

	public SectionArrayAdapter(Context context, int resource,
			int textViewResourceId, List<Section> objects) {
		super(context, resource, textViewResourceId, objects);
		mSectionManager = SectionManager.getInstance(context);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are reused through the holder in their tag; only a null convertView causes
		// inflation.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.section_oper_row, parent,
					false);

			holder = new ViewHolder();
			holder.sectionImage = (ImageView) convertView
					.findViewById(R.id.section_image);
			holder.sectionTitle = (TextView) convertView
					.findViewById(R.id.section_name);
			holder.deleteImage = (ImageView) convertView
					.findViewById(R.id.section_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Section section = getItem(position);

		// A remote image is loaded with the default avatar as placeholder; otherwise the section's
		// local drawable resource is used.
		if (section.getImage() != null) {
			ImageLoader.start(section.getImage(), holder.sectionImage, mContext
					.getResources().getDrawable(R.drawable.avatar_default));
		} else {
			holder.sectionImage.setImageResource(section.getLocalImage());
		}

		holder.sectionTitle.setText(section.getTitle());

		// The listener is replaced on every bind so it captures the section now at this position
		// rather than the one a recycled row showed before.
		holder.deleteImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// ArrayAdapter.remove refreshes the list by default, so the row disappears before
				// the manager call below.
				SectionArrayAdapter.this.remove(section);
				mSectionManager.removeSection(section.getSectionId(),
						section.getType());
			}
		});

		return convertView;
	}

	private class ViewHolder {
		ImageView sectionImage;
		TextView sectionTitle;
		ImageView deleteImage;
	}
}
