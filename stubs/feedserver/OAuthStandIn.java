// Stand-in for the OAuth 1.0a sign-in of Sina (api.t.sina.com.cn/oauth/*) and Sohu (api.t.sohu.com/oauth/*)
// over http and QQ (open.t.qq.com/cgi-bin/*) over https, at the paths of scribe 1.3.7's SinaWeiboApi,
// SohuWeiboApi and QWeiboApi: request_token, authorize, access_token (scribe sends the token calls as POST;
// GET is taken too). OAuth parameters are read from the Authorization header, the query or a form body;
// signatures are not checked. The authorize page approves as the provider's seeded account.
package feedserver;

import feedserver.Http.Req;
import feedserver.Http.Res;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OAuthStandIn {

    private static final class Grant {
        int type;
        String consumerKey, token, secret, callback, verifier;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();

    /** Sina 4, QQ 5, Sohu 6 by host (or, for an unknown host, QQ by its /cgi-bin/ paths); -1 if neither. */
    static int provider(Req r) {
        String host = r.host.toLowerCase();
        int type = host.contains("sina") ? Store.SINA : host.contains("sohu") ? Store.SOHU
                : host.contains("qq") || r.path.startsWith("/cgi-bin/") ? Store.QQ : -1;
        String prefix = type == Store.QQ ? "/cgi-bin/" : "/oauth/";
        return type != -1 && r.path.startsWith(prefix) ? type : -1;
    }

    synchronized Res handle(Req r, Store store) {
        int type = provider(r);
        if (type == -1) return null;
        Map<String, String> o = params(r);
        switch (r.path.substring(r.path.lastIndexOf('/') + 1)) {
            case "request_token": {
                // Only the consumer key and the presence of a signature are checked here. A
                // provider following OAuth 1.0a also requires oauth_signature_method,
                // oauth_timestamp and oauth_nonce, and it refuses a consumer key it has not
                // registered. This stub accepts any non-empty key.
                if (blank(o.get("oauth_consumer_key")) || blank(o.get("oauth_signature"))) {
                    return problem("parameter_absent");
                }
                Grant g = new Grant();
                g.type = type;
                g.consumerKey = o.get("oauth_consumer_key");
                g.token = token();
                g.secret = token();
                g.callback = blank(o.get("oauth_callback")) ? "oob" : o.get("oauth_callback");
                requestTokens.put(g.token, g);
                return form("oauth_token=" + g.token + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true");
            }
            case "authorize": {
                Grant g = requestTokens.get(r.p("oauth_token"));
                if (g == null || g.type != type) {
                    return Res.text(400, "text/html; charset=utf-8", "<html><body><p id=\"error\">无效的授权请求</p></body></html>");
                }
                if (g.verifier == null) g.verifier = String.valueOf(100000 + random.nextInt(900000));
                // No sign-in or consent step is taken. A real provider's authorize page makes the
                // user log in and approve first, while here anyone presenting a live request token
                // gets the verifier at once.
                String user = store.account(type, null).screenName;
                String body = "oob".equals(g.callback)
                        ? "<p>授权码：<span id=\"verifier\">" + g.verifier + "</span></p>"
                        : "<p><a id=\"allow\" href=\"" + html(callbackUrl(g)) + "\">授权</a></p>";
                return Res.text(200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>授权</title></head>"
                        + "<body><p>应用 " + html(g.consumerKey) + " 请求访问你的账号 " + html(user) + "</p>" + body + "</body></html>");
            }
            case "access_token": {
                Grant g = requestTokens.get(o.get("oauth_token"));
                if (g == null || g.type != type || !g.consumerKey.equals(o.get("oauth_consumer_key"))) {
                    return problem("token_rejected");
                }
                if (g.verifier == null || !g.verifier.equals(o.get("oauth_verifier"))) return problem("verifier_invalid");
                requestTokens.remove(g.token);
                Grant access = new Grant();
                access.type = type;
                access.consumerKey = g.consumerKey;
                access.token = token();
                access.secret = token();
                accessTokens.put(access.token, access);
                return form("oauth_token=" + access.token + "&oauth_token_secret=" + access.secret);
            }
            default:
                return null;
        }
    }

    /** Whether token/secret is an access token this stand-in issued for that provider. */
    synchronized boolean granted(int type, String token, String secret) {
        Grant g = token == null ? null : accessTokens.get(token);
        return g != null && g.type == type && g.secret.equals(secret);
    }

    /** The app's callback with oauth_token and, last, oauth_verifier. */
    private static String callbackUrl(Grant g) {
        return g.callback + (g.callback.contains("?") ? "&" : "?") + "oauth_token=" + g.token + "&oauth_verifier=" + g.verifier;
    }

    private static Map<String, String> params(Req r) {
        Map<String, String> o = new HashMap<>(r.params);
        if (r.authorization != null && r.authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(r.authorization);
            while (m.find()) o.put(m.group(1), Req.decode(m.group(2)));
        }
        return o;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static Res form(String body) {
        return Res.text(200, "text/plain; charset=utf-8", body);
    }

    private static Res problem(String problem) {
        return Res.text(401, "text/plain; charset=utf-8", "oauth_problem=" + problem);
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
