/*
 * Lets the user add and remove sections. On start, a background task fetches section groups from
 * SectionGroupService and builds a SeparatedListAdapter with one section per group: BEINGS_GROUP
 * groups use SectionGroupAdapter and SOCIAL_GROUP groups use SectionTwitterAdapter. Tapping a
 * beings group opens SectionOfGroupActivity. Tapping a social entry offers to remove it if it is
 * already added, and otherwise opens an OAuth or login screen. Searching swaps the group list for
 * a result list filled by SearchTask, where tapping a row toggles it in SectionManager; clearing
 * the box swaps back, and leaving the screen cancels a running search.
 */
package com.peldevo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.adapter.SectionGroupAdapter;
import com.peldevo.mobile.adapter.SectionOfGroupAdapter;
import com.peldevo.mobile.adapter.SectionTwitterAdapter;
import com.peldevo.mobile.adapter.SeparatedListAdapter;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.SectionGroupService;
import com.peldevo.mobile.service.SectionManager;

import java.util.List;

public class SectionGroupActivity extends BaseActivity {
    
    /**
     * Request code for both the OAuth browser and the login screen; onActivityResult acts only on
     * this code.
     */
    private static final int TWITTER_ADD_CODE = 1;
    private static final int BEINGS_ADD_CODE = 2;
    
    private TextView emptyTextView;
    private ProgressBar emptyProgressBar;
    
    private ListView mSectionGroupListView;
    
    private SectionManager mSectionManager;
    
    /**
     * The current search task, or null; it is reset to null only when a running task is cancelled.
     */
    private SearchTask mSearchTask;
    
    /**
     * Filled group by group in GetSectionGroupTask.onPostExecute and attached to the list only
     * when at least one group arrived.
     */
    private SeparatedListAdapter mSLAdapter;
    
    /**
     * Backs the search list; each SearchTask result replaces its data through updateData.
     */
    private SectionOfGroupAdapter mSectionAdapter;
    
    private TextView mTitleTextView;
    private ImageView mTitleImageView;
    
    
    private ImageView mSearchImageView;
    
    private EditText mSearchInput;
    
    /**
     * Empty view of the search list: it shows loading text and progress while a search runs and
     * the no-content text afterwards, and it is hidden whenever the group list is shown.
     */
    private View  searchEmpty;
    
    private ListView mSearchListView;
    
    private TextView mSearchEmpty;
    
    private ProgressBar mSearchProgress;
    
    private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The search icon is enabled only while the box has text, so a tap on the icon never
			// starts a search with an empty query.
			mSearchImageView.setEnabled(s.length() > 0);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//NOOP
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Emptying the box returns to the group list and clears the previous search results.
			if (s.length() == 0) {
				showSectionGroup();
			}
		}
	};
    
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.section_group);
		
		mSectionManager = SectionManager.getInstance(this);
		
		View titleLayout = findViewById(R.id.common_title);
		titleLayout.setOnClickListener(mTopTitleClickListener);
		
		mTitleTextView = (TextView) findViewById(R.id.title_name);
        mTitleTextView.setText(R.string.add_section);
        
        mTitleImageView = (ImageView) findViewById(R.id.title_image);
        mTitleImageView.setVisibility(View.VISIBLE);
        mTitleImageView.setImageResource(R.drawable.to_home);
        mTitleImageView.setOnClickListener(mTitleImageListener);
        
        mSearchImageView = (ImageView) findViewById(R.id.section_search_icon);
        mSearchImageView.setOnClickListener(mSearchClickListener);
        mSearchImageView.setEnabled(false);
        mSearchInput = (EditText) findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(searchWatcher);
        mSearchInput.setOnEditorActionListener(mOnEditorActionListener);
        
         mSearchListView = (ListView) findViewById(R.id.search_section_list);
         mSearchListView.setOnItemClickListener(mSearchItemClickListener);
         // Created with no data; results arrive later through updateData.
         mSectionAdapter = new SectionOfGroupAdapter(null, this);
         mSearchListView.setAdapter(mSectionAdapter);
         
         // Each empty view is added to the list's parent by hand, because setEmptyView only
         // toggles the visibility of a view that is already in the layout.
         searchEmpty = getLayoutInflater().inflate(R.layout.empty_view, null);
         ((ViewGroup)mSearchListView.getParent()).addView(searchEmpty);
         mSearchListView.setEmptyView(searchEmpty);
         mSearchEmpty = (TextView)searchEmpty.findViewById(R.id.empty_text);
         mSearchProgress  = (ProgressBar)searchEmpty.findViewById(R.id.empty_progress);
         // Kept hidden until the first search, so it does not show over the group list.
         searchEmpty.setVisibility(View.GONE);
        
        mSectionGroupListView = (ListView) findViewById(R.id.section_group_list);
        mSectionGroupListView.setOnItemClickListener(mItemClickListener);
        
        //empty view
        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        ((ViewGroup)mSectionGroupListView.getParent()).addView(emptyView);
        // This view's text and progress bar change only in GetSectionGroupTask.onPostExecute.
        mSectionGroupListView.setEmptyView(emptyView);
        emptyTextView = (TextView)emptyView.findViewById(R.id.empty_text);
        emptyProgressBar  = (ProgressBar)emptyView.findViewById(R.id.empty_progress);
        
        mSLAdapter = new SeparatedListAdapter(this);
        // The fetch starts only after every view it writes to in onPostExecute has been set up.
        new GetSectionGroupTask().execute();
	}
    
	
	/**
	 * state is the checkbox's new value: true adds the group as a normal section, and false
	 * removes it by id and type.
	 */
	private void updateLocalSections(SectionGroup sectionGroup, boolean state) {
		if (state) {
			mSectionManager.addNormalSection(sectionGroup);
		} else {
			mSectionManager.removeSection(sectionGroup.getSectionId(), sectionGroup.getType());
		}
	}
	
	private void onBeingsClick(SectionGroup sectionGroup) {
		Intent intent = new Intent(this, SectionOfGroupActivity.class);
		intent.putExtra("SectionGroup", sectionGroup);
		startActivity(intent);
	}
	
	private void onTwitterClick(SectionGroup sectionGroup) {
	    final String sectionId= sectionGroup.getSectionId();
	    final SectionType type = sectionGroup.getType();
		// An account that is already added is offered for removal instead of being added a second
		// time.
		boolean isAdded = mSectionManager.isSectionAdded(sectionId, type);
		if (isAdded) {
			notifyLogout(sectionId, type);
		} else {
			// SINA, QQ and SOHU go through the OAuth browser and every other type through the
			// login screen; both come back through onActivityResult with TWITTER_ADD_CODE.
			if (sectionGroup.getType() == SectionType.SINA || sectionGroup.getType() == SectionType.QQ 
                || sectionGroup.getType() == SectionType.SOHU) {
				Intent intent = new Intent(this, OAuthBrwoser.class);
		        intent.putExtra("SectionType", sectionGroup.getType());
		        startActivityForResult(intent, TWITTER_ADD_CODE);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("SectionType", sectionGroup.getType());
				startActivityForResult(intent, TWITTER_ADD_CODE);
			}
		}
	}
	
	/**
	 * Only the positive button removes the section; the negative button has no listener and just
	 * closes the dialog.
	 */
	private void notifyLogout(final String sectionId, final SectionType sectionType) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle("注销帐号");
        alert.setMessage("是否要注销帐号");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  mSectionManager.removeSection(sectionId, sectionType);
          }
        });
        alert.setNegativeButton("取消", null);
        alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is dropped before the request code is checked, so backing out of the
		// login shows no toast.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		
		if (requestCode == TWITTER_ADD_CODE) {
			if (resultCode == Activity.RESULT_OK) {
    			 // The added type comes back in the "AddSectionType" extra, and its name field
    			 // goes into the success toast.
    			 SectionType sectionType = (SectionType)data.getSerializableExtra("AddSectionType");
    			 Toast.makeText(SectionGroupActivity.this, 
                         "\u6dfb\u52a0" + sectionType.name + "\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
            } else {
            	 Toast.makeText(SectionGroupActivity.this, 
            	 "\u6388\u6743\u5931\u8d25", Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through exit, so a running search is cancelled before the screen closes.
		exit();
	}
	
	private View.OnClickListener mTopTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mSectionGroupListView.setSelection(0);
        }
    };
    
    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The lists are swapped and the loading state is set before the task starts, so the
			// search list is already visible while the task runs.
			showSearchSection();
			onSearch();
		};
	};
	
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the keyboard's search action starts a search; other actions return false so
			// their default handling still runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				showSearchSection();
				onSearch();
				handled = true;
			}
			
			return handled;
		}
	};
	
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final SectionGroup sectionGroup = (SectionGroup)mSLAdapter.getItem(position);
			// Beings groups open their member list; every other type is handled as a social
			// account.
			if (sectionGroup.getType() == SectionType.BEINGS_GROUP) {
				onBeingsClick(sectionGroup);
			} else {
				onTwitterClick(sectionGroup);
			}
		}
	};
	
	private AdapterView.OnItemClickListener mSearchItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SectionGroup sectionGroup = (SectionGroup)mSectionAdapter.getItem(position);
			// The checkbox in the tapped row is flipped first, and its new state then decides
			// between add and remove, so the row and SectionManager agree.
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.section_state);
			checkbox.setChecked(!checkbox.isChecked());
			updateLocalSections(sectionGroup, checkbox.isChecked());
		};
	};
    
    private View.OnClickListener mTitleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exit();
        }
    };
    
    private void onSearch() {
    	// A running search is cancelled and nulled first, so a new task can start. A task that is
    	// still PENDING is neither cancelled nor replaced, and in that case no new search starts.
    	this.onCancelSearch();
    	if (null == mSearchTask || mSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchTask = (SearchTask) new SearchTask().execute(mSearchInput.getText().toString());
        }
    }
    
    private void onCancelSearch() {
    	// Nulling the field after cancelling lets onSearch's null check start a fresh task.
    	if (null != mSearchTask && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
    		mSearchTask.cancel(true);
    		mSearchTask = null;
    	}
    }
    
	/**
	 * Clearing the adapter means the next search starts from an empty result list.
	 */
	public void showSectionGroup() {
		mSectionGroupListView.setVisibility(View.VISIBLE);
		mSearchListView.setVisibility(View.GONE);
		mSectionAdapter.clear();
		searchEmpty.setVisibility(View.GONE);
	}
	
	 public void showSearchSection() {
		 // Resets the empty view to loading before each search, so no-content text from an earlier
		 // search does not linger.
		 searchEmpty.setVisibility(View.VISIBLE);
		 mSearchEmpty.setText(R.string.list_loading);
		 mSearchProgress.setVisibility(View.VISIBLE);
		 mSectionGroupListView.setVisibility(View.GONE);
		 mSearchListView.setVisibility(View.VISIBLE);
	 }
	
	private class GetSectionGroupTask extends AsyncTask<String, Integer, List<SectionGroup>> {
        /**
         * Keeps the failure from doInBackground so that onPostExecute, on the UI thread, can show
         * its message.
         */
        XGException exception = null;
		@Override
    	protected void onCancelled() {
    		super.onCancelled();
    	}
	    
    	protected List<SectionGroup> doInBackground(String... params) {
    		List<SectionGroup> sectionGroups = null;
			try {
				// On XGException the result stays null, which onPostExecute takes as a failure.
				sectionGroups = SectionGroupService.getSectionGroupList(SectionGroupActivity.this);
			} catch (XGException e) {
			    exception = e;
				e.printStackTrace();
			}
        	return sectionGroups;
    	}
    	
    	protected void onPostExecute(List<SectionGroup> result) {
        	if (result != null) {
        		int size = result.size();
        		if (size > 0) {
        		    for(int i = 0; i < size; i++) {
        		        SectionGroup sectionGroup = result.get(i);
        		        // Groups whose type is neither BEINGS_GROUP nor SOCIAL_GROUP get no
        		        // section.
        		        if (sectionGroup.getType() == SectionType.BEINGS_GROUP) {
        		            mSLAdapter.addSection(sectionGroup.getTitle(),
        		                    new SectionGroupAdapter(sectionGroup.getSubList(), SectionGroupActivity.this));
        		        } else if (sectionGroup.getType() == SectionType.SOCIAL_GROUP){
        		            mSLAdapter.addSection(sectionGroup.getTitle(),
        		                new SectionTwitterAdapter(sectionGroup.getSubList(), SectionGroupActivity.this));
        		        }
        		    }
        		    // Attached once, after every section has been added.
        		    mSectionGroupListView.setAdapter(mSLAdapter);
        		} else {
        			// With zero groups the adapter is never attached; the empty view switches from
        			// loading to no-content.
        			emptyTextView.setText(R.string.none_content);
        			emptyProgressBar.setVisibility(View.GONE);
        		}
        	} else {
        		// A null result means the fetch failed: the exception message is toasted and the
        		// empty view shows no-content.
        		Toast.makeText(SectionGroupActivity.this, 
        				 exception.getMessage(), Toast.LENGTH_SHORT).show();
        		emptyTextView.setText(R.string.none_content);
        		emptyProgressBar.setVisibility(View.GONE);
        	}
    	}
	 }
	
	/**
	 * Shared by the back key and the title image.
	 */
	private void exit() {
		onCancelSearch();
		finish();
	}
	
	private class SearchTask extends AsyncTask<String, Void, List<SectionGroup>> {
		private String mQuery;
		/**
		 * Guards the write of mQuery inside doInBackground.
		 */
		private final Object mLock = new Object();
		private XGException exception = null;
		@Override
		protected List<SectionGroup> doInBackground(String... params) {
			List<SectionGroup> result = null;
			synchronized(mLock) {
				// The query is the first execute argument, which is the search box text at the
				// moment the search started.
				mQuery = params[0];
			}
			try {
				result = SectionGroupService.searchSection(mQuery,SectionGroupActivity.this);
			} catch (XGException e) {
			    exception = e;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(List<SectionGroup> result) {
			// A non-empty result fills the list, which hides the empty view, so its loading text
			// needs no change.
			if (result != null) {
				int size = result.size();
				if (size > 0) {
					mSectionAdapter.updateData(result);
				} else {
					// the list empties, so the no-content text shows instead of the last results
					mSectionAdapter.updateData(result);
					mSearchEmpty.setText(R.string.none_content);
					mSearchProgress.setVisibility(View.GONE);
				}
			} else {
				// Null means the search failed: the earlier results stay in the adapter and the
				// failure message is toasted.
				mSearchEmpty.setText(R.string.none_content);
				mSearchProgress.setVisibility(View.GONE);
				 Toast.makeText(SectionGroupActivity.this, 
         				 exception.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
