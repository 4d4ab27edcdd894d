/*
 * Plain holder for one section's download state: id, title, size, whether it has started, progress
 * and a mark for removal. No method checks ranges or ties progress to downloadSize.
 */
package com.peldevo.mobile.model;

public class DownloadItem {
	private String sectionId;
	private String title;
	private int downloadSize;
	private boolean hasStarted;
	private int progress;
	/**
	 * Starts false. The other fields keep Java defaults (null, 0, false) until they are set.
	 */
	private boolean toRemove = false;
	
	public String getSectionId() {
		return sectionId;
	}
	public int getDownloadSize() {
		return downloadSize;
	}
	public boolean isHasStarted() {
		return hasStarted;
	}
	public int getProgress() {
		return progress;
	}
	public String getTitle() {
		return title;
	}
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
	public void setHasStarted(boolean hasStarted) {
		this.hasStarted = hasStarted;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isToRemove() {
		return toRemove;
	}
	public void setToRemove(boolean toRemove) {
		this.toRemove = toRemove;
	}
}
