/*
 * Holds the app-wide in-memory list of subscribed sections and mirrors every change to storage
 * through SectionService background threads. A single instance, created on the first getInstance
 * call, loads the stored list once and indexes the ids of its BEINGS sections in beingsIdSet. It
 * also starts a SectionCoverThread that fetches new-item counts. Callers then add, remove, reorder
 * and look up entries. List order is the display order and is what gets persisted. Lookups match
 * BEINGS sections by id and every other type by type alone, so only the first entry of such a type
 * is ever found.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.util.Log;

import com.peldevo.mobile.activity.SectionCoverThread;
import com.peldevo.mobile.dao.ItemDao;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionCover;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.model.SectionType;

import java.util.ArrayList;
import java.util.HashSet;

public class SectionManager {

    /**
     * Set once by getInstance and never cleared, so every later call returns the same manager.
     */
    private static SectionManager instance = null;

    private Context appContext;

    private ArrayList<Section> sectionList = null;

    /**
     * Ids of the BEINGS entries in sectionList. init, appendSection and removeSection keep it in
     * step so isSectionAdded can answer for BEINGS without a scan.
     */
    private HashSet<String> beingsIdSet = null;

    private SectionCoverThread sectionCoverThread;

    private SectionManager(Context context) {
        appContext = context;
        beingsIdSet = new HashSet<String>();
    }

    /**
     * Stores the application context rather than the caller's, so the singleton does not keep an
     * activity alive. The context passed on later calls is ignored.
     */
    public static SectionManager getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new SectionManager(appContext);
            instance.init();
        }
        return instance;
    }

    private void init() {
        // A null stored list becomes an empty one. The cover thread is started in both cases, so
        // asyncUpdateSectionCover can be used right after creation.
        if (sectionList == null) {
            sectionList = SectionService.getSectionList(appContext);
            if (sectionList == null) {
                sectionList = new ArrayList<Section>();
            } else {
                for (Section section : sectionList) {
                    if (section.getType() == SectionType.BEINGS) {
                        beingsIdSet.add(section.getSectionId());
                    }
                }
            }
            sectionCoverThread = new SectionCoverThread(appContext);
            sectionCoverThread.start();
        }
    }

    /** 已订阅的源列表 */
    public ArrayList<Section> getSectionList() {
        // Returns a new list holding the same Section objects, so callers can reorder or trim it
        // without changing the manager's order.
        ArrayList<Section> sections = new ArrayList<Section>();
        if (sectionList == null) {
            Log.e("NEWSREADER", "sectionList==null");
        }
        sections.addAll(sectionList);
        return sections;
    }

    /**
     * 所有订阅,包括新闻,收藏,微博
     */
    public ArrayList<Section> getAllSections() {
        // Same contents as getSectionList, also as a new list.
        ArrayList<Section> allSections = new ArrayList<Section>();
        if (sectionList == null) {
            Log.e("NEWSREADER", "sectionList==null");
        }
        allSections.addAll(sectionList);
        return allSections;
    }

    public synchronized Section getSection(String sectionId, SectionType sectionType) {
        Section section = null;
        Integer position = getSectionPosition(sectionId, sectionType);
        if (position != null) {
            section = sectionList.get(position);
        }
        return section;
    }

    /**
     * A null id works here because, for any type other than BEINGS, getSectionPosition matches on
     * type alone.
     */
    public String getSocialSectionIdByType(SectionType sectionType) {
        String sectionId = null;
        Section section = getSection(null, sectionType);
        if (section != null) {
            sectionId = section.getSectionId();
        }
        return sectionId;
    }

    public void addNormalSection(SectionGroup sectionGroup) {
        Section section = new Section();
        section.setSectionId(sectionGroup.getSectionId());
        section.setImage(sectionGroup.getImage());
        section.setTitle(sectionGroup.getTitle());
        section.setType(SectionType.BEINGS);
        appendSection(section);
    }

    public void addSection(Section section) {
        appendSection(section);
    }

    /**
     * New entries always go at the end, and the stored order is the new last index; a list of 4
     * becomes 5 and is stored with order 4. Only BEINGS entries are indexed and queued for a cover
     * refresh.
     */
    private void appendSection(Section section) {
        sectionList.add(section);
        if (section.getType() == SectionType.BEINGS) {
            beingsIdSet.add(section.getSectionId());
            sectionCoverThread.asyncUpdateSectionCover(section.getSectionId());
        }
        SectionService.insertSectionWithThread(section, sectionList.size() - 1,
                appContext);
    }

    /**
     * 检测该section是否已被添加到列表中
     */
    public boolean isSectionAdded(String sectionId, SectionType sectionType) {
        // BEINGS ids are checked in the set; any other type is found by scanning for its first
        // entry of that type.
        boolean isAdded;
        if (sectionType == SectionType.BEINGS) {
            isAdded = beingsIdSet.contains(sectionId);
        } else {
            isAdded = getSectionPosition(sectionId, sectionType) != null;
        }
        return isAdded;
    }

    /**
     * 从已订阅的sectionlist中移除条目
     */
    public synchronized void removeSection(final int position) {
        // Positions outside the list are ignored. The entry leaves memory first. The item rows and
        // the section row are then deleted on separate threads whose completion order is not
        // fixed.
        if (position >= 0 && position < sectionList.size()) {
            final Section section = sectionList.remove(position);
            if (section.getType() == SectionType.BEINGS) {
                beingsIdSet.remove(section.getSectionId());
            }
            DownloadManager.getInstance(appContext).removeSection(
                    section.getSectionId());
            new Thread() {
                @Override
                public void run() {
                    ItemDao.removeSectionItems(section.getSectionId(),
                            appContext);
                }
            }.start();
            SectionService.removeSectionWithThread(section.getSectionId(),
                    section.getType(), appContext);
        }
    }

    /**
     * Removes only the first matching entry, which for non-BEINGS types is the first entry of that
     * type.
     */
    public void removeSection(String sectionId, SectionType sectionType) {
        Integer position = getSectionPosition(sectionId, sectionType);
        if (position != null) {
            removeSection(position);
        }
    }

    /**
     * 在已订阅的sectionlist中移动条目位置
     */
    public void insertSection(int from,int to) {
    	// from is removed before to is used, so to counts positions in the shortened list; moving
    	// from 0 to 2 turns [A,B,C] into [B,C,A].
    	Section section = sectionList.remove(from);
    	sectionList.add(to, section);
    	SectionService.updateSectionListOrderWithThread(sectionList, appContext);
    }
    
    /**
     * Returns the index of the first match, or null when nothing matches; for SINA, for example,
     * any sectionId finds the first SINA entry.
     */
    private synchronized Integer getSectionPosition(String sectionId,
            SectionType sectionType) {
        Integer position = null;
        for (int i = 0; i < sectionList.size(); i++) {
            Section s = sectionList.get(i);
            if (sectionType == SectionType.BEINGS
                    && s.getType() == SectionType.BEINGS
                    && s.getSectionId().equals(sectionId)) {
                position = i;
                break;
            } else if (sectionType == s.getType()
                    && sectionType != SectionType.BEINGS) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Position 0 leaves the order unchanged but still persists it.
     */
    public void moveSectionTop(int position) {
        if (position >= 0 && position < sectionList.size()) {
            Section tempSection = sectionList.remove(position);
            sectionList.add(0, tempSection);
            SectionService
            .updateSectionListOrderWithThread(sectionList, appContext);
        }
    }

    /**
     * 更新section的新消息数量和摘要
     */
    public void updateSectionCover(SectionCover sectionCover) {
        // Covers apply only to BEINGS sections, so the lookup is by id.
        Section section = getSection(sectionCover.getSectionId(),
                SectionType.BEINGS);
        if (section != null) {
            section.setNewItemNum(sectionCover.getNewItemNum());
            // The summary is replaced only when there are new items, so a count of zero keeps the
            // previous description on screen.
            if (sectionCover.getNewItemNum() > 0) {
                section.setDesc(sectionCover.getDesc());
            }
            SectionService.updateSectionWithThread(section, appContext);
        }
    }

    public void asyncRefreshSectionCover(String sectionId, SectionType sectionType) {
        if (sectionType == SectionType.BEINGS) {
            sectionCoverThread.asyncUpdateSectionCover(sectionId);
        }
    }

    /**
     * A section that is not found changes nothing, because updateSectionWithThread skips a null
     * section.
     */
    public void zeroNewItemNum(String sectionId, SectionType sectionType) {
        Section section = getSection(sectionId, sectionType);
        if (section != null) {
            section.setNewItemNum(0);
        }
        SectionService.updateSectionWithThread(section, appContext);
    }

    /**
     * Copied out of the set, so the order of ids follows HashSet iteration and is not fixed.
     */
    public ArrayList<String> getBeingsIdSet() {
        ArrayList<String> beingsIdList = new ArrayList<String>();
        beingsIdList.addAll(beingsIdSet);
        return beingsIdList;
    }

    public String getXGSectionId() {
        Section section = getSection(null, SectionType.PELDEVO);
        if (section == null) {
            return null;
        }
        return section.getSectionId();
    }

    public boolean isAccountExist(SectionType sectionType) {
        // BEINGS is checked as PELDEVO, so a BEINGS account counts as existing whenever a PELDEVO
        // section is subscribed.
        if (sectionType == SectionType.BEINGS) {
            sectionType = SectionType.PELDEVO;
        }
        Section section = getSection(null, sectionType);
        if (section == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at the first entry whose type reports isWeibo; an empty list gives false.
     */
    public synchronized boolean isSocialSectionAdded() {
        for (int i = 0; i < sectionList.size(); i++) {
            Section s = sectionList.get(i);
            if (s.getType().isWeibo()) {
                return true;
            }
        }
        return false;
    }

    public synchronized ArrayList<SectionType> getAddedSocialSectionTypes() {
        ArrayList<SectionType> sectionTypeList = new ArrayList<SectionType>();
        for (Section section : sectionList) {
            if (section.getType().isWeibo()) {
                sectionTypeList.add(section.getType());
            }
        }
        return sectionTypeList;
    }
}
