/*
 * Holds the count label and progress bar that show a section's download state, with the new-item
 * count fixed at construction. Each set method switches the views for one state: the bar is
 * visible while downloading or waiting and hidden otherwise, and the label follows handleNewItemTV
 * except on finish, where it is hidden.
 */
package com.peldevo.mobile.model;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadView {
	public final TextView mNumberTextView;
	public final ProgressBar mDownloadProgress;
	public final int mNewItemNum;
	
	public DownloadView(TextView tv, ProgressBar progress, int num){
		mNumberTextView = tv;
		mDownloadProgress = progress;
		mNewItemNum = num;
	}
	
	public void setDownloading() {
		handleNewItemTV();
		mDownloadProgress.setVisibility(View.VISIBLE);
	}
	
	public void setDownloadFinish() {
		mNumberTextView.setVisibility(View.GONE);
		mDownloadProgress.setVisibility(View.GONE);
	}
	
	public void setDownloadWait() {
		handleNewItemTV();
		mDownloadProgress.setVisibility(View.VISIBLE);
	}
	
	public void setNoneDownload() {
		handleNewItemTV();
		mDownloadProgress.setVisibility(View.GONE);
	}
	
	public void setDownloadFail() {
		handleNewItemTV();
		mDownloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * The label shows only for a positive count, so 5 shows "5", while 0 or a negative count hides
	 * it.
	 */
	private void handleNewItemTV() {
		if(mNewItemNum > 0) {
			mNumberTextView.setVisibility(View.VISIBLE);
			mNumberTextView.setText(String.valueOf(mNewItemNum));
		} else {
			mNumberTextView.setVisibility(View.GONE);
		}
	}
}
