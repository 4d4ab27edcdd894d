// Stand-in for the feed service's data: news groups and sections, community / Sina / QQ / Sohu
// accounts and their timelines, statuses, comments, favourites and uploaded pictures. Seeded from
// seed.json (bulk statuses are generated from each section's count, first_id and topics) and changed
// by what the app posts. Status ids are 7-digit numbers (美食日记's run on to 8 digits) rising with
// time within a section; a QQ status's id is its time (10 digits).
package feedserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    static final int NEWS = 0, PELDEVO = 3, SINA = 4, QQ = 5, SOHU = 6;
    static final String RES = "http://res.feedapp.example";

    static final class Group {
        String title, avatar;
        final List<Section> sections = new ArrayList<>();
    }

    static final class Section {
        String id, title, avatar;
        int type;
        Account account; // for account timelines
        final List<Status> statuses = new ArrayList<>(); // oldest first
    }

    static final class Account {
        String username, password, screenName, sectionId;
        int type;
    }

    static final class Status {
        long id, time;
        Section section;
        String text, source = "web", title, link, content, image, userName, userAvatar;
        Status retweet;
    }

    record Comment(String user, String text, long time) { }

    String version;
    final List<Group> groups = new ArrayList<>();
    final List<Section> defaults = new ArrayList<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<Long, Status> statuses = new HashMap<>();
    final Map<Long, List<Comment>> comments = new HashMap<>();
    final Set<String> favourites = new HashSet<>(); // "sectionId/statusId"
    final Map<String, Http.Part> uploads = new HashMap<>(); // by path
    private long maxId;

    static Store load(InputStream seedStream) throws IOException {
        if (seedStream == null) throw new IOException("feedserver/seed.json is not on the class path");
        try (seedStream) {
            Store s = new Store();
            s.seed(new JSONObject(new String(seedStream.readAllBytes(), StandardCharsets.UTF_8)));
            return s;
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
    }

    private void seed(JSONObject seed) throws JSONException {
        version = seed.getString("sectionversion");
        long now = now();
        JSONArray gs = seed.getJSONArray("groups");
        for (int g = 0, k = 0; g < gs.length(); g++) {
            Group group = new Group();
            group.title = gs.getJSONObject(g).getString("title");
            group.avatar = RES + "/img/group/" + g;
            groups.add(group);
            JSONArray ss = gs.getJSONObject(g).getJSONArray("sections");
            for (int i = 0; i < ss.length(); i++, k++) { // articles one an hour, sections a minute apart
                JSONObject spec = ss.getJSONObject(i);
                Section sec = section(spec.getString("id"), spec.getString("title"), NEWS);
                group.sections.add(sec);
                JSONArray topics = spec.getJSONArray("topics");
                int n = spec.getInt("count");
                for (int j = 0; j < n; j++) {
                    Status st = status(sec, spec.getLong("first_id") + j, now - (n - j) * 3600L - k * 60L);
                    article(st, topics.getString(j % topics.length()) + "（" + (j + 1) + "）");
                    if (j % 3 == 0) st.image = RES + "/img/status/" + st.id;
                }
            }
        }
        JSONArray ds = seed.getJSONArray("default_sections");
        for (int i = 0; i < ds.length(); i++) defaults.add(sections.get(ds.getString(i)));
        List<Status> news = defaults.get(0).statuses;

        JSONArray as = seed.getJSONArray("accounts");
        for (int k = 0; k < as.length(); k++) { // timelines: a status every 20 minutes
            JSONObject spec = as.getJSONObject(k);
            Account a = new Account();
            a.type = spec.getInt("type");
            a.username = spec.getString("username");
            a.password = spec.optString("password", null);
            a.screenName = spec.getString("screen_name");
            a.sectionId = spec.getString("section_id");
            accounts.add(a);
            Section sec = section(a.sectionId, a.screenName, a.type);
            sec.account = a;
            JSONArray friends = spec.getJSONArray("friends");
            int n = spec.getInt("count");
            for (int i = 0; i < n; i++) {
                Status st = status(sec, spec.getLong("first_id") + i, now - (n - i) * 1200L - k * 30L);
                st.userName = friends.getString(i % friends.length());
                st.userAvatar = RES + "/img/user/" + a.sectionId + "-" + (i % friends.length());
                st.text = st.userName + "的第" + (i + 1) + "条动态";
                if (i % 4 == 1) st.image = RES + "/img/status/" + st.id;
                if (i % 5 == 3) {
                    st.retweet = news.get(i % news.size());
                    st.text = "转发：值得一读";
                } else if (i % 7 == 5) { // recommends an article
                    Status art = news.get((i + 1) % news.size());
                    st.source = "42";
                    st.title = art.title;
                    st.link = art.link;
                    st.content = art.content;
                }
            }
        }
        JSONArray cs = seed.getJSONArray("comments");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            Status st = statuses.get(Long.parseLong(c.getString("status_id")));
            addComment(st, c.getString("user"), c.getString("comment"), st.time + 600L * (i + 1));
        }
    }

    private Section section(String id, String title, int type) {
        Section sec = new Section();
        sec.id = id;
        sec.title = title;
        sec.type = type;
        sec.avatar = RES + "/img/section/" + id;
        sections.put(id, sec);
        return sec;
    }

    /** QQ statuses take their time as id, as the app pages QQ timelines by time in its DB too. */
    private Status status(Section sec, long id, long time) {
        Status st = new Status();
        st.id = sec.type == QQ ? time : id;
        st.time = time;
        st.section = sec;
        sec.statuses.add(st);
        statuses.put(st.id, st);
        if (sec.type != QQ) maxId = Math.max(maxId, id);
        return st;
    }

    /** Makes st an article of its news section: source "1", a link, and HTML content with an image. */
    private static void article(Status st, String title) {
        Section sec = st.section;
        st.source = "1";
        st.title = title;
        st.text = "摘要：" + title + "，详见全文。";
        st.link = "http://news.feedapp.example/" + sec.id + "/" + st.id + ".html";
        st.content = "<h2>" + title + "</h2><p>" + sec.title + "频道报道：" + title + "。</p>"
                + "<p><img src=\"" + RES + "/img/article/" + st.id + "-1\"/></p><p>（完）</p>";
        st.userName = sec.title;
        st.userAvatar = sec.avatar;
    }

    /** Wall-clock seconds: Robolectric rewrites System.currentTimeMillis() (to its fake clock) in classes it loads. */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    // ---- queries and changes ----

    Section news(String id) {
        Section s = id == null ? null : sections.get(id);
        return s != null && s.type == NEWS ? s : null;
    }

    Account account(String sectionId) {
        Section s = sectionId == null ? null : sections.get(sectionId);
        return s == null ? null : s.account;
    }

    Account account(int type, String username) {
        for (Account a : accounts) {
            if (a.type == type && (username == null || a.username.equals(username))) return a;
        }
        return null;
    }

    synchronized Status status(String id) {
        try {
            return id == null ? null : statuses.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Newest first, at most count, older than maxId or else newer than sinceId (either may be null).
     * QQ timelines compare times (the app pages them by time), the others compare status ids.
     */
    synchronized List<Status> page(Section sec, Long maxId, Long sinceId, int count) {
        List<Status> out = new ArrayList<>();
        for (int i = sec.statuses.size() - 1; i >= 0 && out.size() < count; i--) {
            Status st = sec.statuses.get(i);
            long key = sec.type == QQ ? st.time : st.id;
            if (maxId != null ? key < maxId : sinceId == null || key > sinceId) out.add(st);
        }
        return out;
    }

    /** Newest first. */
    synchronized List<Comment> comments(Status st) {
        List<Comment> list = new ArrayList<>(comments.getOrDefault(st.id, List.of()));
        Collections.reverse(list);
        return list;
    }

    /** A new status on sec, the newest of its section by id and by time. */
    synchronized Status post(Section sec, String userName, String userAvatar, String text) {
        long now = now();
        Status last = sec.statuses.isEmpty() ? null : sec.statuses.get(sec.statuses.size() - 1);
        Status st = status(sec, maxId + 1, last == null ? now : Math.max(now, last.time + 1));
        st.userName = userName;
        st.userAvatar = userAvatar;
        st.text = text;
        return st;
    }

    /** Comment times rise strictly, so no two comments of a status share a time. */
    synchronized void addComment(Status st, String user, String text, long time) {
        List<Comment> list = comments.computeIfAbsent(st.id, k -> new ArrayList<>());
        list.add(new Comment(user, text, list.isEmpty() ? time : Math.max(time, list.get(list.size() - 1).time() + 1)));
    }

    synchronized String upload(Http.Part picture) {
        String path = "/img/upload/" + (uploads.size() + 1);
        uploads.put(path, picture);
        return RES + path;
    }

    // ---- JSON as the app reads it ----

    /** A status as get.json (and, withContent, the article endpoint) gives it; qq: as a QQ timeline shows it. */
    static JSONObject json(Status st, boolean qq, boolean withContent) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(st.id)).put("time", st.time)
                .put("description", st.text).put("source", st.source);
        JSONObject link = st.title == null ? null : new JSONObject().put("title", st.title).put("originalurl", st.link);
        if (link != null && withContent) link.put("content", st.content);
        o.put("linkcontent", link == null ? JSONObject.NULL : link);
        JSONObject image = new JSONObject(); // always there: the app reads it unconditionally
        if (st.image != null) image.put("url", qq ? st.image + "/120" : thumb(st.image)).put("originalurl", st.image);
        o.put("image", image);
        o.put("user", new JSONObject().put("username", st.userName).put("avatar", st.userAvatar));
        if (st.retweet != null) o.put("retweeted_status", json(st.retweet, qq, withContent));
        return o;
    }

    static String thumb(String url) {
        return RES + "/getSmartThumbImg.php?u=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    static JSONObject brief(Section sec) throws JSONException {
        return new JSONObject().put("title", sec.title).put("section_id", sec.id).put("avatar", sec.avatar);
    }

    // ---- for tests ----

    /** A section's or account timeline's statuses as get.json gives them, newest first (all of them). */
    public JSONArray statuses(String sectionId) throws JSONException {
        Section sec = sections.get(sectionId);
        JSONArray out = new JSONArray();
        if (sec != null) for (Status st : page(sec, null, null, Integer.MAX_VALUE)) out.put(json(st, sec.type == QQ, false));
        return out;
    }

    public synchronized boolean isFavourite(String sectionId, String statusId) {
        return favourites.contains(sectionId + "/" + statusId);
    }

    /** Publishes a new article in a news section (as the feed's crawler would); returns its id. */
    public synchronized String addArticle(String sectionId, String title) {
        Section sec = news(sectionId);
        if (sec == null) throw new IllegalArgumentException("no news section " + sectionId);
        Status st = post(sec, sec.title, sec.avatar, null);
        article(st, title);
        return String.valueOf(st.id);
    }
}
