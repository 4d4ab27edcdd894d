// Stand-in for the feed API's endpoints (/i/section/*, /i/status/*, /i/statuses/*, /i/reader/*,
// /statuses/sectiontitle), answered by path whatever the host, with the rules the app's services rely
// on. Every call needs the "key" parameter. Refusals take the forms the services detect: the JSON
// strings "用户名密码错误" (login, add) and "用户名或者密码错误" (a timeline), {"result":false}, "null".
package feedserver;

import feedserver.Http.Req;
import feedserver.Http.Res;
import feedserver.Store.Account;
import feedserver.Store.Group;
import feedserver.Store.Section;
import feedserver.Store.Status;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedApi {
    static final String WRONG_LOGIN = "用户名密码错误";
    static final String WRONG_ACCOUNT = "用户名或者密码错误";
    static final int DEFAULT_COUNT = 20, MAX_COUNT = 200;

    private final Store store;
    private final OAuthStandIn oauth;
    private final Map<String, Endpoint> routes = new HashMap<>();

    private interface Endpoint {
        Res answer(Req r) throws JSONException;
    }

    FeedApi(Store store, OAuthStandIn oauth) {
        this.store = store;
        this.oauth = oauth;
        routes.put("/i/section/public.json", r -> publicSections());
        routes.put("/i/section/showall.json", this::showAll);
        routes.put("/i/section/search.json", this::search);
        routes.put("/statuses/sectiontitle", this::cover);
        routes.put("/i/status/get.json", this::statuses);
        routes.put("/i/status/update.json", this::article);
        routes.put("/i/statuses/comments.json", this::comments);
        routes.put("/i/statuses/comment.json", this::comment);
        routes.put("/i/statuses/update.json", this::post);
        routes.put("/i/statuses/forward.json", this::forward);
        routes.put("/i/reader/favdestory.json", this::favourite);
        routes.put("/i/section/login.json", this::login);
        routes.put("/i/section/add.json", this::addSection);
    }

    /** The answer, or null for a path that is not the API's. */
    Res handle(Req r) throws JSONException {
        Endpoint e = routes.get(r.path);
        if (e == null) return null;
        if (r.p("key") == null || r.p("key").isEmpty()) return Res.json(401, new JSONObject().put("error", "missing key"));
        return e.answer(r);
    }

    private Res publicSections() throws JSONException {
        JSONArray out = new JSONArray();
        for (Section s : store.defaults) out.put(Store.brief(s));
        return Res.json(out);
    }

    /** data[0]: the social account kinds; data[1]: the news groups with their sections. */
    private Res showAll(Req r) throws JSONException {
        if (store.version.equals(r.p("sectionversion"))) return Res.json("ok");
        JSONArray social = new JSONArray();
        String[] titles = {"阅读社区", "新浪微博", "腾讯微博", "搜狐微博"};
        int[] types = {Store.PELDEVO, Store.SINA, Store.QQ, Store.SOHU};
        for (int i = 0; i < titles.length; i++) {
            social.put(new JSONObject().put("title", titles[i]).put("sectiontype", types[i]));
        }
        JSONArray groups = new JSONArray();
        for (Group g : store.groups) {
            JSONArray sections = new JSONArray();
            for (Section s : g.sections) sections.put(Store.brief(s));
            groups.put(new JSONObject().put("title", g.title).put("avatar", g.avatar).put("SubSection", sections));
        }
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("title", "社交网络").put("SubSection", social))
                .put(new JSONObject().put("title", "阅读精选").put("SubSection", groups));
        return Res.json(new JSONObject().put("sectionversion", store.version).put("data", data));
    }

    /** News sections whose title contains the keyword, ignoring case; none for a blank keyword. */
    private Res search(Req r) throws JSONException {
        String keyword = r.p("keyword") == null ? "" : r.p("keyword").trim().toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        if (!keyword.isEmpty()) {
            for (Group g : store.groups) {
                for (Section s : g.sections) {
                    if (s.title.toLowerCase(Locale.ROOT).contains(keyword)) out.put(Store.brief(s));
                }
            }
        }
        return Res.json(out);
    }

    /** num: statuses of the news section newer than sinceid (all without it); content: the newest one's text. */
    private Res cover(Req r) throws JSONException {
        Section sec = store.news(r.p("beings_id"));
        if (sec == null) return notFound("no news section " + r.p("beings_id"));
        Long since = number(r.p("sinceid"));
        int num = store.page(sec, null, since, Integer.MAX_VALUE).size();
        List<Status> newest = store.page(sec, null, null, 1);
        Object content = newest.isEmpty() ? JSONObject.NULL : newest.get(0).text;
        return Res.json(new JSONObject().put("num", num).put("doings", new JSONObject().put("content", content)));
    }

    /** A news section's or an account timeline's statuses; the sectiontype, when given, must match. */
    private Res statuses(Req r) throws JSONException {
        Section sec = store.sections.get(String.valueOf(r.p("sectionid")));
        Long given = r.p("sectiontype") == null ? null : number(r.p("sectiontype"));
        long type = r.p("sectiontype") == null ? (sec == null ? Store.NEWS : sec.type) : given == null ? -1 : given;
        if (type != Store.NEWS && (sec == null || sec.type != type)) return Res.json(WRONG_ACCOUNT); // no such account here
        if (sec == null || sec.type != type) return notFound("no news section " + r.p("sectionid"));
        Long count = number(r.p("count"));
        int n = count == null || count < 1 ? DEFAULT_COUNT : (int) Math.min(count, MAX_COUNT);
        JSONArray out = new JSONArray();
        for (Status st : store.page(sec, number(r.p("maxid")), number(r.p("sinceid")), n)) {
            out.put(Store.json(st, sec.type == Store.QQ, false));
        }
        return Res.json(out);
    }

    /** [the status with linkcontent.content], or null when the status is not in that section. */
    private Res article(Req r) throws JSONException {
        Status st = store.status(r.p("statusid"));
        if (st == null || (r.p("sectionid") != null && !st.section.id.equals(r.p("sectionid")))) {
            return Res.text(200, "application/json; charset=utf-8", "null");
        }
        return Res.json(new JSONArray().put(Store.json(st, st.section.type == Store.QQ, true)));
    }

    private Res comments(Req r) throws JSONException {
        Status st = store.status(r.p("status_id"));
        if (st == null) return notFound("no status " + r.p("status_id"));
        JSONArray list = new JSONArray();
        for (Store.Comment c : store.comments(st)) {
            list.put(new JSONObject().put("beings", new JSONObject().put("screen_name", c.user()))
                    .put("time", c.time()).put("comment", c.text()));
        }
        return Res.json(new JSONObject().put("list", list));
    }

    /** A comment on any status, written as the account that sectionid names. */
    private Res comment(Req r) throws JSONException {
        Account a = store.account(r.p("sectionid"));
        Status st = store.status(r.p("status_id"));
        String text = r.p("status") == null ? "" : r.p("status").trim();
        if (a == null) return result(false, "sectionid is not a signed-in account");
        if (st == null) return result(false, "no status " + r.p("status_id"));
        if (text.isEmpty()) return result(false, "empty comment");
        store.addComment(st, a.screenName, text, Store.now());
        return result(true, null);
    }

    /** A new status on the timeline of each account in idlist, with the uploaded "picture" if any. */
    private Res post(Req r) throws JSONException {
        String text = r.p("status") == null ? "" : r.p("status").trim();
        Set<Account> to = new LinkedHashSet<>();
        for (String id : String.valueOf(r.p("idlist")).split(",")) {
            Account a = store.account(id.trim());
            if (a == null) return result(false, "not a signed-in account: " + id);
            to.add(a);
        }
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 140) return result(false, "status must be 1 to 140 characters");
        Http.Part picture = r.files.get("picture");
        String image = picture == null || picture.bytes().length == 0 ? null : store.upload(picture);
        synchronized (store) {
            for (Account a : to) store.post(store.sections.get(a.sectionId), a.screenName, Store.RES + "/img/user/" + a.sectionId, text).image = image;
        }
        return result(true, null);
    }

    /** A status on the account's timeline retweeting the original (the root one when it is itself a retweet). */
    private Res forward(Req r) throws JSONException {
        Account a = store.account(r.p("sectionid"));
        Status original = store.status(r.p("status_id"));
        if (a == null) return result(false, "sectionid is not a signed-in account");
        if (original == null) return result(false, "no status " + r.p("status_id"));
        String text = r.p("status") == null || r.p("status").trim().isEmpty() ? "转发微博" : r.p("status").trim();
        synchronized (store) {
            store.post(store.sections.get(a.sectionId), a.screenName, Store.RES + "/img/user/" + a.sectionId, text).retweet =
                    original.retweet != null ? original.retweet : original;
        }
        return result(true, null);
    }

    private Res favourite(Req r) throws JSONException {
        Status st = store.status(r.p("item"));
        if (st == null || !st.section.id.equals(r.p("sectionid"))) return result(false, "no such status in that section");
        synchronized (store) {
            store.favourites.add(st.section.id + "/" + st.id);
        }
        return result(true, null);
    }

    private Res login(Req r) throws JSONException {
        Account a = community(r.p("username"), r.p("password"));
        if (a == null) return Res.json(WRONG_LOGIN);
        return Res.json(new JSONObject().put("result", true).put("section_id", a.sectionId).put("screen_name", a.screenName));
    }

    /**
     * [{section_id, title, avatar}] for: sectiontype 0 with a news section's id as xianguoaccount; 3 with a
     * community username and password; 4/5/6 with an access token and secret the OAuth stand-in issued for
     * that provider (secret, secretkey). Anything else is refused with a JSON string.
     */
    private Res addSection(Req r) throws JSONException {
        Long type = number(r.p("sectiontype"));
        Section sec = null;
        if (type == null) {
            return Res.json("缺少sectiontype");
        } else if (type == Store.NEWS) {
            sec = store.news(r.p("xianguoaccount"));
            if (sec == null) return Res.json("栏目不存在");
        } else if (type == Store.PELDEVO) {
            Account a = community(r.p("username"), r.p("password"));
            if (a == null) return Res.json(WRONG_LOGIN);
            sec = store.sections.get(a.sectionId);
        } else if (type == Store.SINA || type == Store.QQ || type == Store.SOHU) {
            Account a = oauth.granted(type.intValue(), r.p("secret"), r.p("secretkey")) ? store.account(type.intValue(), null) : null;
            if (a == null) return Res.json("授权无效");
            sec = store.sections.get(a.sectionId);
        }
        if (sec == null) return Res.json("不支持的sectiontype");
        return Res.json(new JSONArray().put(Store.brief(sec)));
    }

    private Account community(String username, String password) {
        Account a = username == null ? null : store.account(Store.PELDEVO, username);
        return a != null && a.password.equals(password) ? a : null;
    }

    private static Res result(boolean ok, String error) throws JSONException {
        JSONObject o = new JSONObject().put("result", ok);
        if (error != null) o.put("error", error);
        return Res.json(o);
    }

    private static Res notFound(String error) throws JSONException {
        return Res.json(404, new JSONObject().put("error", error));
    }

    private static Long number(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
