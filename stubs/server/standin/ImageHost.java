/*
 * Part of the stand-in server: the image host. It serves the album JSON of the site's albums, the
 * pictures of the site's posts in every size the app asks for (drawn by Images), and takes
 * uploads in both the plain and the authorised form, storing the bytes so that the returned link
 * serves them.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandInServer.quote;

public final class ImageHost implements StandInServer.Host {
    private static final Pattern ALBUM = Pattern.compile("^/2/album/([a-z0-9]+)\\.json$");
    private static final Pattern IMAGE = Pattern.compile("^/([a-z0-9]{5}|[a-z0-9]{7}|[a-z0-9]{8})([hlmtbs]?)\\.(jpg|jpeg|png|gif)$");

    private final Site site;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, byte[]> drawn = new ConcurrentHashMap<String, byte[]>();
    private int uploadCount;

    ImageHost(Site site) {
        this.site = site;
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        Matcher m;
        if ("api.imgur.com".equals(request.host) && (m = ALBUM.matcher(request.path)).matches()) {
            album(request, m.group(1));
        } else if ("api.imgur.com".equals(request.host) && "/2/upload.json".equals(request.path)) {
            upload(request, false);
        } else if ("imgur-apiv3.p.mashape.com".equals(request.host) && "/3/image".equals(request.path)) {
            upload(request, true);
        } else if ((m = IMAGE.matcher(request.path)).matches()) {
            image(request, m.group(1), m.group(2), m.group(3));
        } else {
            request.send(404, "application/json", "{\"error\":{\"message\":\"not found\"}}");
        }
    }

    private void album(StandInServer.Request request, String id) throws IOException {
        List<String> hashes;
        synchronized (site) {
            hashes = site.albums.get(id);
        }
        if (hashes == null) {
            request.send(404, "application/json", "{\"error\":{\"message\":\"Unable to find an album with the id, " + id + "\"}}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"album\":{\"title\":" + quote("Album " + id) + ",\"cover\":" + quote(hashes.get(0)) + ",\"images\":[");
        for (int i = 0; i < hashes.size(); i++) {
            String hash = hashes.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"image\":{\"hash\":").append(quote(hash)).append(",\"title\":").append(quote("Image " + (i + 1) + " of album " + id))
                .append("},\"links\":{\"original\":").append(quote(Site.IMAGE_HOST + hash + ".jpg"))
                .append(",\"large_thumbnail\":").append(quote(Site.IMAGE_HOST + hash + "l.jpg"))
                .append(",\"small_square\":").append(quote(Site.IMAGE_HOST + hash + "s.jpg")).append("}}");
        }
        request.send(200, "application/json", sb.append("]}}").toString());
    }

    private void image(StandInServer.Request request, String hash, String size, String ext) throws IOException {
        byte[] uploaded = uploads.get(hash);
        if (uploaded == null && hash.length() == 8 && "hlmtbs".indexOf(hash.charAt(7)) >= 0) {
            size = hash.substring(7);
            hash = hash.substring(0, 7);
        }
        // An upload is served exactly as it was sent, whatever size letter the path asked for,
        // because the 7-character branch of IMAGE takes the letter as the size and leaves the
        // plain upload hash; Imgur serves a scaled copy for each size letter.
        if (uploaded != null) {
            request.send(200, "image/jpeg", uploaded);
            return;
        }
        String kind;
        synchronized (site) {
            kind = site.images.get(hash);
        }
        if (kind == null) {
            request.send(404, "text/plain", "no image " + hash);
            return;
        }
        String key = hash + size + "." + ext;
        byte[] data = drawn.get(key);
        if (data == null) {
            if ("gif".equals(kind) && size.isEmpty()) {
                data = Images.animatedGif(Images.frames(hash, 160, 120, 4), 100);
                ext = "gif";
            } else {
                int[] dim = dimensions(size);
                data = Images.still(hash, dim[0], dim[1], ext);
            }
            drawn.put(key, data);
        }
        request.send(200, "gif".equals(ext) ? "image/gif" : "png".equals(ext) ? "image/png" : "image/jpeg", data);
    }

    /**
     * Each size letter gives a fixed square or 4:3 picture here, and no letter gives 800 by 600;
     * Imgur crops s and b to 90 and 160 pixel squares, scales t, m, l and h to fit within 160,
     * 320, 640 and 1024 pixels while keeping the picture's own proportions, and serves the
     * original at its own size.
     */
    private static int[] dimensions(String size) {
        switch (size) {
        case "s": return new int[] {90, 90};
        case "b": return new int[] {160, 160};
        case "t": return new int[] {160, 120};
        case "m": return new int[] {320, 240};
        case "l": return new int[] {640, 480};
        case "h": return new int[] {1024, 768};
        default: return new int[] {800, 600};
        }
    }

    private void upload(StandInServer.Request request, boolean authorised) throws IOException {
        Map<String, byte[]> parts = multipart(request);
        byte[] image = parts.get("image");
        String auth = request.header("Authorization");
        String problem = null;
        if (authorised && (auth == null || !auth.startsWith("Client-ID ") || auth.length() <= "Client-ID ".length())) {
            problem = "Authentication required";
        } else if (!authorised && (parts.get("key") == null || parts.get("key").length == 0)) {
            problem = "API key required";
        } else if (image == null || image.length == 0) {
            problem = "No image data was sent to the upload api";
        }
        if (problem != null) {
            request.send(authorised ? 200 : 400, "application/json", authorised
                    ? "{\"data\":{\"error\":{\"message\":" + quote(problem) + "}},\"success\":false,\"status\":400}"
                    : "{\"error\":{\"message\":" + quote(problem) + "}}");
            return;
        }
        String hash;
        synchronized (this) {
            // Upload hashes here are "up" and a five-digit running number, such as up00001, where
            // Imgur gives random ids.
            hash = "up" + String.format("%05d", ++uploadCount);
        }
        uploads.put(hash, image);
        String link = Site.IMAGE_HOST + hash + ".jpg";
        request.send(200, "application/json", authorised
                ? "{\"data\":{\"id\":" + quote(hash) + ",\"link\":" + quote(link) + "},\"success\":true,\"status\":200}"
                : "{\"upload\":{\"image\":{\"hash\":" + quote(hash) + "},\"links\":{\"original\":" + quote(link) + "}}}");
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(StandInServer.Request request) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headerStart = pos + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0) break;
            int next = indexOf(body, boundary, headerEnd);
            if (next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2;
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                parts.put(name.group(1), data);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
