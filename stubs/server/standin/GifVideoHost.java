/*
 * Part of the stand-in server: the gif-to-video host. checkUrl tells whether a GIF was transcoded
 * already; transcode fetches the GIF, turns its frames into an MP4 for real (org.bytedeco's
 * FFmpegFrameRecorder) and names it; the video host serves the MP4 files by name.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import static standin.StandInServer.quote;

public final class GifVideoHost implements StandInServer.Host {
    private static final String[] WORDS = {"Brave", "Quiet", "Amber", "Swift", "Lazy", "Otter", "Heron", "Lynx"};

    /** gif url to video name, and video name to its MP4 bytes and frame rate */
    private final Map<String, String> names = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> videos = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> frameRates = new ConcurrentHashMap<String, Integer>();
    private int count;

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if ("gfycat.com".equals(request.host) && request.path.startsWith("/cajax/checkUrl/")) {
            String gif = URLDecoder.decode(request.path.substring("/cajax/checkUrl/".length()), "UTF-8");
            String name = names.get(gif);
            request.send(200, "application/json", name == null ? "{\"urlKnown\":false}" : describe(name, gif));
        } else if ("upload.gfycat.com".equals(request.host) && request.path.startsWith("/transcode/")) {
            String gif = request.param("fetchUrl");
            try {
                String name = names.get(gif);
                if (name == null) {
                    name = transcode(gif);
                }
                request.send(200, "application/json", "{\"gfyname\":" + quote(name) + ",\"mp4Url\":"
                        + quote("http://zippy.gfycat.com/" + name + ".mp4") + "}");
            } catch (Exception ex) {
                request.send(200, "application/json", "{\"error\":" + quote("cannot transcode: " + ex.getMessage()) + "}");
            }
        } else if ("zippy.gfycat.com".equals(request.host) && request.path.endsWith(".mp4")) {
            byte[] video = videos.get(request.path.substring(1, request.path.length() - 4));
            if (video == null) request.send(404, "text/plain", "no such video");
            else request.send(200, "video/mp4", video);
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private String describe(String name, String gif) {
        // The webm link is always null here, since only an MP4 is made; Gfycat made a WebM copy of
        // each GIF as well and gave its link in this field.
        return "{\"urlKnown\":true,\"gfyName\":" + quote(name) + ",\"gfyUrl\":" + quote("http://gfycat.com/" + name)
                + ",\"mp4Url\":" + quote("http://zippy.gfycat.com/" + name + ".mp4") + ",\"webmUrl\":null,\"gifUrl\":"
                + quote(gif) + ",\"frameRate\":" + frameRates.get(name) + "}";
    }

    private String transcode(String gif) throws Exception {
        InputStream in = new URL(gif).openStream();
        byte[] data = StandInServer.readAll(in);
        in.close();
        List<BufferedImage> frames = new ArrayList<BufferedImage>();
        int delay = 100;
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        reader.setInput(stream);
        for (int i = 0; i < reader.getNumImages(true); i++) {
            frames.add(reader.read(i));
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            if (control != null && i == 0) {
                delay = Math.max(20, Integer.parseInt(control.getAttribute("delayTime")) * 10);
            }
        }
        stream.close();
        if (frames.isEmpty()) throw new IOException("no frames");
        int width = frames.get(0).getWidth() & ~1, height = frames.get(0).getHeight() & ~1;
        int frameRate = Math.max(1, 1000 / delay);
        File file = File.createTempFile("video", ".mp4");
        try {
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 0);
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(frameRate);
            recorder.start();
            Java2DFrameConverter converter = new Java2DFrameConverter();
            for (BufferedImage frame : frames) {
                BufferedImage bgr = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                bgr.getGraphics().drawImage(frame, 0, 0, null);
                recorder.record(converter.convert(bgr));
            }
            recorder.stop();
            recorder.release();
            String name;
            synchronized (this) {
                int n = count++;
                // Names here are two words from this short list followed by a running number, so
                // their form differs from Gfycat's own names, which join two adjectives and an
                // animal with no number.
                name = WORDS[n % WORDS.length] + WORDS[(n / WORDS.length + 3) % WORDS.length] + n;
            }
            videos.put(name, Files.readAllBytes(file.toPath()));
            frameRates.put(name, frameRate);
            names.put(gif, name);
            return name;
        } finally {
            file.delete();
        }
    }
}
