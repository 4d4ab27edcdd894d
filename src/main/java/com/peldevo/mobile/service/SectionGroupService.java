/*
 * Builds the catalogue of sections a user can subscribe to from a remote JSON service and keeps a
 * cached copy of it. searchSection and getSectionGroupList send their request on the calling
 * thread, while asyncUpdateSectionGroupList sends it on a new thread with a 5000 ms timeout and
 * the cached version attached. Both catalogue paths end in parseSectionGroupJson. It turns the
 * response into a two-level tree: a fixed social group first, then one group built from the second
 * element of "data". It then saves the version through Config and the tree through CacheService,
 * so a later getSectionGroupList call can skip the network.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.util.Log;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.SectionGroup;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionGroupService {

    /**
     * The keyword is URL-encoded so spaces or symbols in it cannot break the query string. An
     * XGException from the request reaches the caller, but a malformed response only yields a
     * short or empty list.
     */
    public static List<SectionGroup> searchSection(String keyword,
            Context context) throws XGException {
        String url = "http://api.newsreader.example/i/section/search.json?key=YOUR_API_KEY&devicetype=4";
        url += "&keyword=" + StringUtils.encodeURL(keyword);
        String json = HttpClient.doRequestResponseStr(url, null, context);
        return parseSectionGroupList(json);
    }

    /**
     * Expects a top-level JSON array of objects, each with "title", "section_id" and "avatar", and
     * marks every entry as BEINGS. Null or empty input returns an empty list. A JSONException
     * stops the loop and returns the entries read before it, so a bad object at index 2 still
     * leaves the first two in the result.
     */
    public static ArrayList<SectionGroup> parseSectionGroupList(String json) {
        ArrayList<SectionGroup> sectionGroupList = new ArrayList<SectionGroup>();
        if (json != null && json.length() != 0) {
            try {
                JSONArray listJson = new JSONArray(json);
                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject sectionJson = listJson.getJSONObject(i);
                    SectionGroup section = new SectionGroup();
                    section.setTitle(sectionJson.getString("title"));
                    section.setSectionId(sectionJson.getString("section_id"));
                    section.setImage(sectionJson.getString("avatar"));
                    section.setType(SectionType.BEINGS);
                    sectionGroupList.add(section);
                }
            } catch (JSONException e) {
                Log.e(null, "parseDefaultSectionList Error!", e);
            }
        }
        return sectionGroupList;
    }

    public static List<SectionGroup> getSectionGroupList(Context context)
            throws XGException {
        final Context appContext = context.getApplicationContext();
        // The cached tree is used whenever it has at least one entry. Only a missing or empty
        // cache triggers the blocking request, and parsing that response also refreshes the cache.
        ArrayList<SectionGroup> sectionGroupList = CacheService
        .unserializeSectionGroupList(context);
        if (sectionGroupList == null || sectionGroupList.isEmpty()) {
            String url = "http://api.newsreader.example/i/section/showall.json?key=YOUR_API_KEY&devicetype=4";
            String json = HttpClient.doRequestResponseStr(url, null, context);
            // Passing null as the old version means the version comparison never matches, so any
            // valid response is parsed and cached.
            sectionGroupList = parseSectionGroupJson(json, null, appContext);
        }
        return sectionGroupList;
    }

    public static void asyncUpdateSectionGroupList(Context context) {
        final Context appContext = context.getApplicationContext();
        // The version is read before the thread starts, so the query and the later comparison both
        // use the same value.
        final String oldVersion = Config.getSectionGroupVersion(appContext);
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.newsreader.example/i/section/showall.json?key=YOUR_API_KEY&devicetype=4";
                // An absent or empty cached version leaves the parameter off and asks for the full
                // catalogue.
                if (oldVersion != null && oldVersion.length() > 0) {
                    url += "&sectionversion=" + oldVersion;
                }
                String json = null;
                try {
                    // A failed request leaves json null, and parseSectionGroupJson then returns at
                    // once without touching the cache, so a network error never overwrites stored
                    // data. The returned list is discarded; the only lasting effect of this thread
                    // is the cache update.
                    json = HttpClient.doRequestResponseStr(url, null, 5000,
                            appContext);
                } catch (XGException e) {
                    Log.e(null, "Update SectionGrounpList Error!", e);
                }
                parseSectionGroupJson(json, oldVersion, appContext);
            }
        }.start();
    }

    /**
     * Returns an empty list without saving anything when the input is null, empty or exactly the
     * quoted text "ok", when the version equals oldVersion, when "data" has fewer than two
     * elements, or when any lookup throws JSONException.
     */
    private static ArrayList<SectionGroup> parseSectionGroupJson(String json,
            String oldVersion, Context context) {
        ArrayList<SectionGroup> sectionGroupList = new ArrayList<SectionGroup>();
        if (json != null && json.length() != 0 && !json.equals("\"ok\"")) {
            String newVersion;
            try {
                JSONObject rootJson = new JSONObject(json);
                newVersion = rootJson.getString("sectionversion");
                // When oldVersion is null, equals is false, so a null old version never
                // short-circuits the parse.
                if (newVersion != null && newVersion.equals(oldVersion)) {
                    return sectionGroupList;
                }
                JSONArray dataJsonArray = rootJson.getJSONArray("data");
                // Only element 1 of "data" is read and element 0 is ignored, which is why at least
                // two elements are required.
                if (dataJsonArray.length() < 2) {
                    return sectionGroupList;
                }
                // On success the result has exactly two top-level entries, in this order: the
                // fixed social group, then the group filled by the loop below.
                sectionGroupList.add(getSocialSectionList());
                SectionGroup xgSectionGroup = new SectionGroup();
                xgSectionGroup.setTitle("阅读精选");
                sectionGroupList.add(xgSectionGroup);
                xgSectionGroup.setType(SectionType.BEINGS_GROUP);
                JSONArray listJson = dataJsonArray.getJSONObject(1)
                        .getJSONArray("SubSection");
                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject groupJson = listJson.getJSONObject(i);
                    SectionGroup sectionGroup = new SectionGroup();
                    sectionGroup.setImage(StringUtils.getJsonString(groupJson,
                    "avatar"));
                    sectionGroup.setTitle(StringUtils.getJsonString(groupJson,
                    "title"));
                    sectionGroup.setType(SectionType.BEINGS_GROUP);
                    // isNull is true both for a missing key and for an explicit JSON null, so a
                    // group without children is kept with no sub-sections instead of failing.
                    if (!groupJson.isNull("SubSection")) {
                        JSONArray sectionListJson = groupJson
                                .getJSONArray("SubSection");
                        for (int j = 0; j < sectionListJson.length(); j++) {
                            JSONObject sectionJson = sectionListJson
                                    .getJSONObject(j);
                            SectionGroup subSectionGroup = new SectionGroup();
                            // "avatar" and "title" here use getString, so an inner section missing
                            // either one throws, and the whole tree is discarded unsaved.
                            subSectionGroup.setImage(sectionJson
                                    .getString("avatar"));
                            subSectionGroup.setSectionId(StringUtils
                                    .getJsonString(sectionJson, "section_id"));
                            subSectionGroup.setTitle(sectionJson
                                    .getString("title"));
                            subSectionGroup.setType(SectionType.BEINGS);
                            sectionGroup.addSubSectionGroup(subSectionGroup);
                        }
                    }
                    xgSectionGroup.addSubSectionGroup(sectionGroup);
                }
            } catch (JSONException e) {
                Log.e(null, "Parse SectionGroupList Error!", e);
                return sectionGroupList;
            }
            // Reached only after the whole tree was built without an exception, so a partial tree
            // is never written to the cache or paired with a new version.
            Config.saveSectionGroupVersion(newVersion, context);
            CacheService.serializeSectionGroupList(sectionGroupList, context);
        }
        return sectionGroupList;
    }

    /**
     * Builds a new group on every call with fixed titles and four children of types PELDEVO, SINA,
     * QQ and SOHU, in that order. None of the children has a section id or image, so they can be
     * told apart only by type.
     */
    public static SectionGroup getSocialSectionList() {
        SectionGroup socialSectionGroup = new SectionGroup();
        socialSectionGroup.setTitle("社交网络");
        socialSectionGroup.setType(SectionType.SOCIAL_GROUP);

        SectionGroup xgSectionGroup = new SectionGroup();
        xgSectionGroup.setTitle("阅读社区");
        xgSectionGroup.setType(SectionType.PELDEVO);
        socialSectionGroup.addSubSectionGroup(xgSectionGroup);

        SectionGroup sinaSectionGroup = new SectionGroup();
        sinaSectionGroup.setTitle("新浪微博");
        sinaSectionGroup.setType(SectionType.SINA);
        socialSectionGroup.addSubSectionGroup(sinaSectionGroup);

        SectionGroup qqSectionGroup = new SectionGroup();
        qqSectionGroup.setTitle("腾讯微博");
        qqSectionGroup.setType(SectionType.QQ);
        socialSectionGroup.addSubSectionGroup(qqSectionGroup);

        SectionGroup sohuSectionGroup = new SectionGroup();
        sohuSectionGroup.setTitle("搜狐微博");
        sohuSectionGroup.setType(SectionType.SOHU);
        socialSectionGroup.addSubSectionGroup(sohuSectionGroup);
        return socialSectionGroup;
    }
}
