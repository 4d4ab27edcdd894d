/*
 * Lets the user reorder sections by dragging rows of a TouchListView filled from SectionManager's
 * section list. Each drop moves the row inside the adapter and then passes the same positions to
 * the manager, so the shown order and the manager's order change together. Tapping the title bar
 * scrolls the list to the top. The title image and the menu's OK item both close the screen.
 */
package com.peldevo.mobile.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.adapter.SectionArrayAdapter;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.ui.TouchListView;

import java.util.List;

public class SectionDragOperActivity extends BaseActivity {
	
	private TouchListView mSectionListView;
	
	private SectionManager mSectionManager;
	
	/**
	 * The list returned by SectionManager.getSectionList, handed to the adapter in onCreate.
	 */
	private List<Section> mSectionList;
	
	private SectionArrayAdapter mSectionOperAdapter;
	
	private TextView mTitleTextView;
    private ImageView mTitleImageView;
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.section_drag_oper);
		
		View titleLayout = findViewById(R.id.common_title);
		titleLayout.setOnClickListener(mTopTitleClickListener);
		
		mTitleTextView = (TextView) findViewById(R.id.title_name);
        mTitleTextView.setText(R.string.home_title);
        
        mTitleImageView = (ImageView) findViewById(R.id.title_image);
        mTitleImageView.setVisibility(View.VISIBLE);
        mTitleImageView.setImageResource(R.drawable.to_home);
        mTitleImageView.setOnClickListener(mTitleImageListener);
        
        mSectionListView = (TouchListView) findViewById(R.id.section_list);
        
        mSectionManager = SectionManager.getInstance(this);
        mSectionList = mSectionManager.getSectionList();
        
        mSectionOperAdapter = new SectionArrayAdapter(this, R.layout.section_oper_row, R.id.section_name, mSectionList);
        mSectionListView.setAdapter(mSectionOperAdapter);
        // Drops are handled only through onDrop; no item click listener is set on this list.
        mSectionListView.setDropListener(onDrop);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add_section, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// OK only closes the screen, because each move was already passed to the manager when its
		// drop happened.
		case R.id.menu_add_section_ok:
			finish();
			break;
		// Any other menu id shows the error string as a short toast.
		default:
			displayMsg(R.string.error);
			break;
		}
		return true;
	}
	
	private void displayMsg(int resourceId) {
        Toast.makeText(this, getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	private View.OnClickListener mTopTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Scrolls the list back to its first row.
        	mSectionListView.setSelection(0);
        }
    };
    
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is read before it is removed, because removing it shifts every later row
            // down by one. For example, dragging from 1 to 3 in [A,B,C,D]: removing B gives
            // [A,C,D], and inserting at 3 gives [A,C,D,B].
            Section item = mSectionOperAdapter.getItem(from);
             
            mSectionOperAdapter.remove(item);
            mSectionOperAdapter.insert(item, to);
            
            // The manager receives the same from and to pair, after the adapter has already moved
            // the row.
            mSectionManager.insertSection(from, to);
        }
    };
    
    private View.OnClickListener mTitleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
