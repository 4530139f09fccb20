/*
 * Part of the stand-in server: draws the pictures the image hosts serve (stills, animated GIFs,
 * thumbnails and captchas) with java.awt, so no image file has to be shipped.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

final class Images {
    private Images() {
    }

    static Color colorOf(String seed) {
        int h = seed.hashCode();
        return Color.getHSBColor((h & 0xffff) / 65535f, 0.6f, 0.9f);
    }

    /** A still picture: a coloured field with a darker square, encoded as "jpg" or "png". */
    static byte[] still(String seed, int width, int height, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = colorOf(seed);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.darker().darker());
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        return encode(image, "png".equals(format) ? "png" : "jpg");
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Frames of a square moving across a coloured field. */
    static BufferedImage[] frames(String seed, int width, int height, int count) {
        BufferedImage[] frames = new BufferedImage[count];
        Color color = colorOf(seed);
        for (int i = 0; i < count; i++) {
            BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            int side = height / 3;
            g.fillRect(i * (width - side) / Math.max(1, count - 1), height / 3, side, side);
            g.dispose();
            frames[i] = frame;
        }
        return frames;
    }

    /** An endlessly looping animated GIF of the given frames, each shown delayMs. */
    static byte[] animatedGif(BufferedImage[] frames, int delayMs) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(frames[i]);
                IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                String formatName = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(formatName);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", Integer.toString(delayMs / 10));
                control.setAttribute("transparentColorIndex", "0");
                if (i == 0) {
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[] {1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(app);
                }
                meta.setFromTree(formatName, root);
                writer.writeToSequence(new IIOImage(frames[i], null, meta), null);
            }
            writer.endWriteSequence();
            out.close();
            return bytes.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    // seven-segment patterns of the digits 0-9: top, top-left, top-right, middle, bottom-left,
    // bottom-right, bottom
    private static final int[] SEGMENTS = {0x77, 0x24, 0x5d, 0x6d, 0x2e, 0x6b, 0x7b, 0x25, 0x7f, 0x6f};

    /** A captcha picture of the digits, drawn as seven-segment blocks (no font needed). */
    static byte[] captcha(String digits) {
        int w = 24, h = 40, pad = 8;
        BufferedImage image = new BufferedImage(pad + digits.length() * (w + pad), h + 2 * pad, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < digits.length(); i++) {
            int s = SEGMENTS[digits.charAt(i) - '0'];
            int x = pad + i * (w + pad), y = pad, t = 4;
            if ((s & 1) != 0) g.fillRect(x, y, w, t);
            if ((s & 2) != 0) g.fillRect(x, y, t, h / 2);
            if ((s & 4) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((s & 8) != 0) g.fillRect(x, y + h / 2 - t / 2, w, t);
            if ((s & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((s & 32) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((s & 64) != 0) g.fillRect(x, y + h - t, w, t);
        }
        g.dispose();
        return encode(image, "png");
    }
}
