/*
 * Shows the sections that DownloadManager holds for offline download, and a tap on a row drops
 * that section. onCreate reads the manager's getDownloadSectionList and binds it to a
 * DownloadItemAdapter. onResume hands mDownloadHandler to the manager and onPause calls
 * exitDownload, so section messages are delivered to this screen between those two calls. Each
 * finish, fail or progress message reloads the list from the manager and pushes it into the
 * adapter. The empty view starts with a spinner and switches to the no-content text once the
 * adapter reports zero rows.
 */
package com.peldevo.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.adapter.DownloadItemAdapter;
import com.peldevo.mobile.model.DownloadItem;
import com.peldevo.mobile.service.DownloadManager;

import java.util.List;

/**
 * 离线文章的频道列表activity
 */
public class DownloadManagerActivity extends BaseActivity {

	private TextView mTitleTV;
	private ListView mListView;
	private List<DownloadItem> mList;
	private DownloadItemAdapter mAdapter;
	private DownloadManager mDownloadManager;
	private TextView emptyTextView;
	private ProgressBar emptyProgressBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manager);
		mDownloadManager = DownloadManager.getInstance(this);
		// 初始化界面元素
		mTitleTV = (TextView) findViewById(R.id.title_name);
		mTitleTV.setText(R.string.download_manager);

		mListView = (ListView) findViewById(R.id.download_list);
		mListView.setOnItemClickListener(mItemClickListener);
		// 设置空白View
		View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
		((ViewGroup) mListView.getParent()).addView(emptyView);
		mListView.setEmptyView(emptyView);
		emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
		emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.empty_progress);

		// 得到需要渲染的数据list
		mList = mDownloadManager.getDownloadSectionList();
		mAdapter = new DownloadItemAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		// Must come after setAdapter, because updateEmptyView reads mAdapter.getCount() and would
		// fail on a null adapter.
		updateEmptyView();
	}

	// 监听频道条目点击
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes mList, which the handler replaces with the manager's latest list on
			// every section message.
			DownloadItem downloadItem = mList.get(position);
			// 删除当前分类下载
			mDownloadManager.removeSection(downloadItem.getSectionId());
			mAdapter.removeData(position);
			updateEmptyView();
		}
	};
	
	private void updateEmptyView() {
		// Only the empty case does anything. With one or more rows nothing changes, and the text
		// is never switched back if rows later return.
		if (mAdapter.getCount() <= 0) {
			emptyTextView.setText(R.string.none_content);
			emptyProgressBar.setVisibility(View.GONE);
		}
	}

	// ////////////////////下面的代码是和下载service打交道的代码。
	@Override
	protected void onResume() {
		super.onResume();
		// This is paired with exitDownload in onPause, and it sets the handler that the switch
		// below serves.
		mDownloadManager.toDownload(mDownloadHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDownloadManager.exitDownload();
	}

	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Finish, fail and progress all do the same thing: re-read the section list from the
			// manager and refresh the adapter. Any other code shows the error toast.
			switch (msg.what) {
				case DownloadManager.MSG_SECTION_FINISH:
					mList = mDownloadManager.getDownloadSectionList();
					mAdapter.updateData(mList);

					updateEmptyView();
					break;
				case DownloadManager.MSG_SECTION_FAIL:
					mList = mDownloadManager.getDownloadSectionList();
					mAdapter.updateData(mList);

					updateEmptyView();
					break;
				case DownloadManager.MSG_SECTION_PROGRESS:
					mList = mDownloadManager.getDownloadSectionList();
					mAdapter.updateData(mList);

					updateEmptyView();
					break;
				default:
					displayMsg(R.string.error);
					break;
			}
		}
	};

	private void displayMsg(int msgResId) {
		Toast.makeText(this, getResources().getString(msgResId),
				Toast.LENGTH_SHORT).show();
	}
}
