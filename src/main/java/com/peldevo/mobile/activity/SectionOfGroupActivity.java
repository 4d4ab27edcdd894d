/*
 * Lists the member sections of one group, received in the "SectionGroup" extra, under the group's
 * title. Tapping a row flips its checkbox and adds the section to SectionManager or removes it,
 * according to the new state. Tapping the title bar scrolls the list to the top, and the title
 * image and the back key both close the screen.
 */
package com.peldevo.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.mobile.R;
import com.peldevo.mobile.adapter.SectionOfGroupAdapter;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.service.SectionManager;

public class SectionOfGroupActivity extends BaseActivity {
	
	private ListView mSectionListView;
	
	private SectionOfGroupAdapter mAdapter;
	
	private SectionManager mSectionManager;
	
    private TextView mTitleTextView;
    private ImageView mTitleImageView;
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.section_of_group);
		
		mSectionManager = SectionManager.getInstance(this);
		
		// onCreate needs this extra, as SectionGroupActivity.onBeingsClick sets it; both the title
		// and the list rows read from it.
		SectionGroup sectionGroup = (SectionGroup) getIntent().getSerializableExtra("SectionGroup");
		
		View titleLayout = findViewById(R.id.common_title);
		titleLayout.setOnClickListener(mTopTitleClickListener);
		
		mTitleTextView = (TextView) findViewById(R.id.title_name);
        mTitleTextView.setText(sectionGroup.getTitle());
        
        mTitleImageView = (ImageView) findViewById(R.id.title_image);
        mTitleImageView.setVisibility(View.VISIBLE);
        mTitleImageView.setImageResource(R.drawable.to_home);
        mTitleImageView.setOnClickListener(mTitleImageListener);
        
        mSectionListView = (ListView) findViewById(R.id.section_list);
        mSectionListView.setOnItemClickListener(mItemClickListener);
        
        // Each row comes from the group's sub list and is itself a SectionGroup, which the click
        // listener reads back by position.
        mAdapter = new SectionOfGroupAdapter(sectionGroup.getSubList(), this);
        mSectionListView.setAdapter(mAdapter);
	}
    

		
	private View.OnClickListener mTopTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mSectionListView.setSelection(0);
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SectionGroup sectionGroup = (SectionGroup)mAdapter.getItem(position);
			// The checkbox is flipped first, and its new state then decides between add and
			// remove, so the row and SectionManager stay in step.
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.section_state);
			checkbox.setChecked(!checkbox.isChecked());
			updateLocalSections(sectionGroup, checkbox.isChecked());
			
		}
	};
	
	 @Override
	public void onBackPressed() {
			exit();
	 }
		
	/**
	 * true adds the group as a normal section; false removes it by its id and type.
	 */
	private void updateLocalSections(SectionGroup sectionGroup, boolean state) {
		if (state) {
			mSectionManager.addNormalSection(sectionGroup);
		} else {
			mSectionManager.removeSection(sectionGroup.getSectionId(), sectionGroup.getType());
		}
	}
	
    private View.OnClickListener mTitleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exit();
        }
    };

	/**
	 * Both the back key and the title image close the screen through here.
	 */
	private void exit() {
		finish();
	}
}
