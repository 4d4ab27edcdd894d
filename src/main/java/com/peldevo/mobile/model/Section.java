/*
 * Plain serializable holder for one section's identity, display data, unread count, type and login
 * fields, all filled through setters. Only getLocalImage derives a value, and it uses type alone.
 */
package com.peldevo.mobile.model;

import com.peldevo.mobile.service.SectionService;

import java.io.Serializable;

/**
 * One subscribed section. It is passed between screens as the "CurrentSection" extra and was
 * stored in sections.dat by older versions, so serialVersionUID must stay 1.
 */
public class Section implements Serializable {
    /**
     * With the UID fixed, Java serialization still reads older data when fields are added or
     * removed, leaving absent ones at their defaults; changing a field's type or the class name
     * breaks it.
     */
    private static final long serialVersionUID = 1L;
    private String sectionId;
    private String title;
    private String desc;
    private String image;
    /**
     * Starts at 0 and changes only through setNewItemNum.
     */
    private int newItemNum;
    /**
     * May be null until setType is called; getLocalImage passes it on as it is.
     */
    private SectionType type;
    private String loginUserName;
    private String loginPassword;

    /**
     * The value comes from SectionService by type, as in SectionGroup.
     */
    public int getLocalImage() {
        // Uses only type and ignores the image string, so every section of one type gets the same
        // value.
        return SectionService.getLocalImage(type);
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }

    public int getNewItemNum() {
        return newItemNum;
    }

    public SectionType getType() {
        return type;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setNewItemNum(int newItemNum) {
        this.newItemNum = newItemNum;
    }

    public void setType(SectionType type) {
        this.type = type;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }
}
