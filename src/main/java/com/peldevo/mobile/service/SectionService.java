/*
 * Wraps the remote section API and the SectionDao storage. The network methods build a query URL,
 * call HttpClient on the calling thread and parse the JSON into Section or SectionCover objects.
 * The methods ending in WithThread hand each storage write to a new thread and return at once, so
 * writes can finish in any order. Their synchronized modifier shares the class lock with
 * replaceSectionList and getSectionList, but it covers only starting the thread, not the DAO work.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.util.Log;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.dao.SectionDao;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionCover;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionService {

    /**
     * Asks only for items newer than the highest stored id when one exists. The count is capped at
     * the configured download size, so a server "num" of 50 with a download size of 20 gives 20.
     * Whitespace is stripped from the summary, and the text "null" counts as none. On
     * JSONException the cover keeps whatever was set before the failure.
     */
    public static SectionCover updateSectionCover(String sectionId,
            Context context) throws XGException {
        SectionCover sectionCover = new SectionCover();
        sectionCover.setSectionId(sectionId);
        int downloadSize = Config.getDownloadSize(context);
        String maxItemId = ItemService.getMaxItemId(sectionId, context);
        String url = "http://api.newsreader.example/statuses/sectiontitle?key=YOUR_API_KEY&beings_id="
                + sectionId;
        if (maxItemId != null) {
            url += "&sinceid=" + maxItemId;
        }
        String json = HttpClient.doRequestResponseStr(url, null, context);
        try {
            JSONObject rootJson = new JSONObject(json);
            JSONObject doingsJson = rootJson.getJSONObject("doings");
            int num = rootJson.getInt("num");
            if (num > downloadSize) {
                num = downloadSize;
            }
            sectionCover.setNewItemNum(num);
            String desc = doingsJson.getString("content");
            if (desc != null && !"null".equals(desc)) {
                desc = desc.replaceAll("\\s+", "");
                sectionCover.setDesc(desc);
            }
        } catch (JSONException e) {
            Log.e(null, "update section cover!", e);
        }
        return sectionCover;
    }

    /**
     * Query parameters depend on the type. BEINGS sends beingsId. PELDEVO sends the URL-encoded
     * user name and password. Every other type sends the same two values under the secret
     * parameters. Returns null when the response has no section id. The returned section is not
     * stored here.
     */
    public static Section addSection(SectionType sectionType, String beingsId,
            String loginUserName, String loginPassword, Context context)
    throws XGException {
        String url = "http://api.newsreader.example/i/section/add.json?key=YOUR_API_KEY&devicetype=4";
        switch (sectionType) {
        case BEINGS:
            url += "&xianguoaccount=" + beingsId + "&sectiontype="
            + SectionType.BEINGS.value;
            break;
        case PELDEVO:
            url += "&sectiontype=" + sectionType.value + "&username="
            + StringUtils.encodeURL(loginUserName) + "&password=" + StringUtils.encodeURL(loginPassword);
            break;
        default:
            url += "&sectiontype=" + sectionType.value + "&secret="
            + StringUtils.encodeURL(loginUserName) + "&secretkey=" + StringUtils.encodeURL(loginPassword);
            break;
        }
        final String json = HttpClient.doRequestResponseStr(url, null, context);
        String sectionId = parseSectionId(json);
        Section section = null;
        if (sectionId != null) {
            section = new Section();
            section.setTitle(sectionType.name);
            section.setType(sectionType);
            section.setSectionId(sectionId);
            section.setLoginUserName(loginUserName);
            section.setLoginPassword(loginPassword);
        }
        return section;
    }

    /**
     * Reads "section_id" from the first object of a JSON array. Any JSONException is swallowed and
     * gives null, which addSection treats as failure.
     */
    private static String parseSectionId(String json) {
        String sectionId = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            sectionId = jsonArray != null && jsonArray.length() > 0 ? StringUtils
                                                                    .getJsonString(jsonArray.getJSONObject(0), "section_id")
                                                                    : null;
        } catch (JSONException e) {
        }
        return sectionId;
    }

    /**
     * A failed request, including a 5000 ms timeout, gives an empty list instead of an exception.
     */
    public static ArrayList<Section> getDefaultSectionList(Context context) {
        String url = "http://api.newsreader.example/i/section/public.json?key=YOUR_API_KEY&devicetype=4";
        String s;
        try {
            s = HttpClient.doRequestResponseStr(url, null, 5000, context);
        } catch (XGException e) {
            return new ArrayList<Section>();
        }
        return parseDefaultSectionList(s);
    }

    /**
     * Same rules as SectionGroupService.parseSectionGroupList but produces Section objects: null
     * or empty input gives an empty list, and a parse error keeps the entries read so far.
     */
    public static ArrayList<Section> parseDefaultSectionList(String json) {
        ArrayList<Section> defaultSectionList = new ArrayList<Section>();
        if (json != null && json.length() != 0) {
            try {
                JSONArray listJson = new JSONArray(json);
                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject sectionJson = listJson.getJSONObject(i);
                    Section section = new Section();
                    section.setTitle(sectionJson.getString("title"));
                    section.setSectionId(sectionJson.getString("section_id"));
                    section.setImage(sectionJson.getString("avatar"));
                    section.setType(SectionType.BEINGS);
                    defaultSectionList.add(section);
                }
            } catch (JSONException e) {
                Log.e(null, "parseDefaultSectionList Error!", e);
            }
        }
        return defaultSectionList;
    }

    /**
     * Types without a dedicated drawable, BEINGS among them, fall through to the default avatar.
     */
    public static int getLocalImage(SectionType type) {
        return type == SectionType.PELDEVO ? R.drawable.add_peldevo_weibo
                : type == SectionType.SINA ? R.drawable.add_sina_weibo
                : type == SectionType.QQ ? R.drawable.add_qq_weibo
                : type == SectionType.SOHU ? R.drawable.add_sohu_weibo
                : type == SectionType.FAVORITE ? R.drawable.favorites
                : R.drawable.avatar_default;
    }

    public static synchronized void replaceSectionList(ArrayList<Section> sectionList,Context context){
        // Copies the list so the DAO works on a snapshot while the caller keeps its own list.
        ArrayList<Section> tempSectionList = new ArrayList<Section>(sectionList);
		SectionDao.replaceSectionList(tempSectionList, context);
    }
    
    public static synchronized ArrayList<Section> getSectionList(Context context) {
        return SectionDao.getSectionList(context);
    }

    public static synchronized void updateSectionListOrderWithThread(
            ArrayList<Section> sectionList, final Context context) {
        // The snapshot is taken before the thread starts, so later changes to the live list do not
        // leak into this write. Two quick reorders can still reach the DAO in either order.
        final ArrayList<Section> tempSectionList = new ArrayList<Section>(
                sectionList);
        new Thread() {

            @Override
            public void run() {
                SectionDao.updateSectionListOrder(tempSectionList, context);
            }
        }.start();
    }

    public static synchronized void removeSectionWithThread(
            final String sectionId, final SectionType sectionType,
            final Context context) {
        new Thread() {

            @Override
            public void run() {
                SectionDao.removeSection(sectionId, sectionType, context);
            }
        }.start();
    }

    public static synchronized void updateSectionWithThread(
            final Section section, final Context context) {
        if (section != null) {
            new Thread() {

                @Override
                public void run() {
                    SectionDao.updateSection(section, context);
                }
            }.start();
        }
    }

    /**
     * order is the index chosen by the caller; SectionManager passes the last index of its list.
     */
    public static synchronized void insertSectionWithThread(
            final Section section, final int order, final Context context) {
        new Thread() {

            @Override
            public void run() {
                SectionDao.insertSection(section, order, context);
            }
        }.start();
    }
}
