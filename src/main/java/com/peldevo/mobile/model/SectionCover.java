/*
 * Serializable holder for a section's id, description and new-item count, with no logic. Fields
 * that are never set stay null or 0.
 */
package com.peldevo.mobile.model;

import java.io.Serializable;

public class SectionCover implements Serializable {
	/**
	 * Fixed so that streams written by this class still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String sectionId;
	private String desc;
	private int newItemNum;
	
	public String getSectionId() {
		return sectionId;
	}
	public String getDesc() {
		return desc;
	}
	public int getNewItemNum() {
		return newItemNum;
	}
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setNewItemNum(int newItemNum) {
		this.newItemNum = newItemNum;
	}
}
