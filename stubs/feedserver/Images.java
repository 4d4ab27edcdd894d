// Stand-in for the image host res.feedapp.example: /img/... (avatars, section, status and article
// images, with an optional trailing /SIZE such as QQ's /50, /120, /460) answers a generated PNG, one
// solid colour per image (the URL's hash, the size suffix left out); /img/upload/N answers the picture
// the app uploaded; /getSmartThumbImg.php?u=URL answers a 120-pixel thumbnail of URL. Headless AWT.
package feedserver;

import feedserver.Http.Part;
import feedserver.Http.Req;
import feedserver.Http.Res;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

final class Images {
    static final int THUMB = 120;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    static Res serve(Req r, Store store) throws IOException {
        if (r.path.equals("/getSmartThumbImg.php")) {
            String u = r.p("u");
            if (u == null || u.isEmpty()) return Res.text(400, "text/plain", "missing u");
            String path;
            try {
                path = URI.create(u.trim()).getPath();
            } catch (IllegalArgumentException e) {
                return Res.text(400, "text/plain", "bad u");
            }
            Part up = path == null ? null : upload(store, path);
            return png(up != null ? scaled(up.bytes(), THUMB) : generated(u.trim(), THUMB));
        }
        String path = r.path, size = path.substring(path.lastIndexOf('/') + 1);
        boolean sized = path.split("/").length > 4 && size.matches("\\d{1,4}"); // /img/KIND/NAME/SIZE
        if (sized) path = path.substring(0, path.lastIndexOf('/'));
        if (path.startsWith("/img/upload/")) {
            Part up = upload(store, path);
            if (up == null) return Res.text(404, "text/plain", "no such upload");
            return sized ? png(scaled(up.bytes(), Integer.parseInt(size))) : new Res(200, up.type(), up.bytes());
        }
        int px = sized ? Math.max(8, Math.min(480, Integer.parseInt(size))) : 64;
        return png(generated(Store.RES + path, px));
    }

    private static Part upload(Store store, String path) {
        synchronized (store) {
            return store.uploads.get(path);
        }
    }

    private static BufferedImage generated(String key, int px) {
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        int rgb = key.hashCode() & 0xffffff;
        for (int y = 0; y < px; y++) {
            for (int x = 0; x < px; x++) img.setRGB(x, y, rgb);
        }
        return img;
    }

    /** The picture scaled to px wide, or a generated one if it is not a readable image. */
    private static BufferedImage scaled(byte[] bytes, int px) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) return generated(String.valueOf(bytes.length), px);
        int h = Math.max(1, src.getHeight() * px / Math.max(1, src.getWidth()));
        BufferedImage out = new BufferedImage(px, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, px, h, null);
        g.dispose();
        return out;
    }

    private static Res png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Res(200, "image/png", out.toByteArray());
    }
}
