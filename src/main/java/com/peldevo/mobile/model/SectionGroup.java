/*
 * Serializable tree node for sections. A group has an id, a type, a title and an image, and can
 * hold child groups in a list that is created on first use.
 */
package com.peldevo.mobile.model;

import com.peldevo.mobile.service.SectionService;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sectionId;
	private SectionType type;
	private String title;
	private String image;
	private int localImage = 0;
	private ArrayList<SectionGroup> subList;
	
	public void addSubSectionGroup(SectionGroup sectionGroup) {
		getSubList().add(sectionGroup);
	}
	
	public SectionGroup getSubSectionGroup(int pos) {
		return getSubList().get(pos);
	}
	
	/**
	 * Created on first access, so add and get never meet a null list. getSubSectionGroup throws
	 * IndexOutOfBoundsException for a position outside the list.
	 */
	public ArrayList<SectionGroup> getSubList() {
		if (subList == null)
			subList = new ArrayList<SectionGroup>();
		return subList;
	}
	
	public String getSectionId() {
		return sectionId;
	}
	public SectionType getType() {
		return type;
	}
	public String getTitle() {
		return title;
	}
	public String getImage() {
		return image;
	}
	
	/**
	 * Computed from type through SectionService on each call.
	 */
	public int getLocalImage() {
	    return SectionService.getLocalImage(type);
	}
	
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	public void setType(SectionType type) {
		this.type = type;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
