// Plumbing of the feedserver stand-in (for the app's remote servers): one HTTP request as the stand-ins
// read it (query, url-encoded form and multipart fields merged, uploaded files kept) and one answer.
package feedserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Http {
    private Http() { }

    /** An uploaded file of a multipart request. */
    record Part(String filename, String type, byte[] bytes) { }

    /** One answer. */
    record Res(int code, String type, byte[] body) {
        static Res text(int code, String type, String s) {
            return new Res(code, type, s.getBytes(StandardCharsets.UTF_8));
        }

        /** A JSONObject or JSONArray as is; a String as a JSON string ("ok" becomes "\"ok\""). */
        static Res json(int code, Object value) {
            String s = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
            return text(code, "application/json; charset=utf-8", s);
        }

        static Res json(Object value) {
            return json(200, value);
        }
    }

    /** One request; params: the query's, then a form body's or multipart text fields (the first value wins). */
    static final class Req {
        String host, path, authorization;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        String p(String name) {
            return params.get(name);
        }

        static Req of(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            r.host = ex.getRequestURI().getHost(); // set for proxy requests (absolute URI), else the Host header
            if (r.host == null) r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            form(ex.getRequestURI().getRawQuery(), r.params);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1); // byte for byte
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                form(body, r.params);
            } else if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
                for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                    int blank = part.indexOf("\r\n\r\n");
                    if (blank < 0) continue;
                    String head = part.substring(0, blank), name = attr(head, "name"), file = attr(head, "filename");
                    byte[] content = part.substring(blank + 4, Math.max(blank + 4, part.length() - 2)) // less the CRLF
                            .getBytes(StandardCharsets.ISO_8859_1);
                    Matcher ct = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
                    if (name != null && file != null) {
                        r.files.put(name, new Part(file, ct.find() ? ct.group(1) : "application/octet-stream", content));
                    } else if (name != null) {
                        r.params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            return r;
        }

        static void form(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException malformed) {
                return s;
            }
        }

        private static String attr(String head, String name) {
            Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
        }
    }
}
