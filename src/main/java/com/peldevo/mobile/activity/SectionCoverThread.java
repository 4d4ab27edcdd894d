/*
 * Refreshes the cover of every section on a background loop: each pass asks SectionManager for the
 * section ids, fetches each cover through SectionService, stores it back in the manager and
 * broadcasts it. A pass runs only while NetworkMonitor reports a network, and passes are five
 * minutes apart. An XGException is logged and skips only that section, so the others still
 * refresh. asyncUpdateSectionCover runs one section's refresh on its own short-lived thread,
 * separate from the loop.
 */
package com.peldevo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.SectionCover;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.service.SectionService;

import java.util.ArrayList;

public class SectionCoverThread extends Thread {
    
    /**
     * Action of the broadcast that sendMsg sends; receivers filter on it and read the new cover
     * from the "SectionCover" extra.
     */
    public static final String SECTION_COVER_ACTION = "com.peldevo.mobile.section.cover";
        
    private Context appContext;
    private SectionManager sectionManager;
    
    public SectionCoverThread(Context context) {
        this.appContext = context;
        sectionManager = SectionManager.getInstance(context);
    }
    
    @Override
    public void run() {
        // Runs for the life of the thread; an InterruptedException only ends the current wait
        // early, and the next pass starts at once.
        while(true) {
            updateAllSectionCovers();
            try {
                // refresh every five minutes
                sleep(300000L);
            } catch (InterruptedException e) {}
        }
    }
        
    private void updateAllSectionCovers() {
        int networkType = NetworkMonitor.getNetworkType(appContext);
        // With no network the whole pass is skipped and tried again after the next sleep.
        if (networkType != NetworkMonitor.INVALID_NETWORK) {
            ArrayList<String> sectionIdList = sectionManager.getBeingsIdSet();
            for (String sectionId: sectionIdList) {
                updateSectionCover(sectionId);
            }
        }
    }
    
    /**
     * Fetch, store, then broadcast, in that order, so a receiver of the broadcast finds the
     * manager already holding the new cover; an XGException skips both the store and the broadcast
     * for this id.
     */
    private void updateSectionCover(String sectionId) {
        try {
            SectionCover sectionCover = SectionService.updateSectionCover(sectionId, appContext);
            sectionManager.updateSectionCover(sectionCover);
            sendMsg(sectionCover);
        } catch (XGException e) {
            Log.e(null, "Update Section Cover Error!", e);
        }
    }
    
    private void sendMsg(SectionCover sectionCover) {
        Intent intent = new Intent();
        intent.setAction(SECTION_COVER_ACTION);
        intent.putExtra("SectionCover", sectionCover);
        appContext.sendBroadcast(intent);
    }
    
    /**
     * Runs on a new thread, so it can overlap a pass of the periodic loop and refresh the same
     * section at the same time.
     */
    public void asyncUpdateSectionCover(final String sectionId) {
        new Thread() {
            @Override
            public void run() {
                updateSectionCover(sectionId);
            }
        }.start();
    }
}
