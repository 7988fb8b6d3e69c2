package stub.backend;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Binary files the stub serves, made at start-up: images (drawn shapes, no fonts needed on a
 * headless machine), page thumbnails, a silent MP3 and zip archives.
 */
final class Media {

    private Media() {
    }

    /** A picture seeded by its name: a gradient, a band and a circle. "png" or "jpg". */
    static byte[] picture(String name, int width, int height) throws IOException {
        int h = name.hashCode();
        Color a = Color.getHSBColor(((h >>> 8) & 0xff) / 255f, 0.45f, 0.85f);
        Color b = Color.getHSBColor((h & 0xff) / 255f, 0.6f, 0.45f);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, width, height, b));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255, 170));
        g.fillRect(0, height * 2 / 3, width, height / 8);
        g.fillOval(width / 3, height / 5, width / 3, width / 3);
        g.dispose();
        return encode(img, name.endsWith(".png") ? "png" : "jpg");
    }

    /** A page picture: white page, a dark title bar and one grey bar per line of text. */
    static byte[] pageThumbnail(String title, List<String> lines, int width) throws IOException {
        int height = width * 842 / 595;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        float s = width / 595f;
        g.setColor(new Color(40, 40, 40));
        g.fillRect((int) (50 * s), (int) (50 * s), Math.max(1, (int) (title.length() * 10 * s)), Math.max(1, (int) (14 * s)));
        g.setColor(new Color(150, 150, 150));
        for (int i = 0; i < lines.size(); i++) {
            int y = (int) ((92 + 15 * i) * s);
            g.fillRect((int) (50 * s), y, Math.max(1, (int) (lines.get(i).length() * 5.6f * s)), Math.max(1, (int) (7 * s)));
        }
        g.dispose();
        return encode(img, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Silent MPEG-1 Layer III, 32 kbit/s, 44.1 kHz mono: frames of zeroed side info and data. */
    static byte[] silentMp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
        int frameLength = 144 * 32000 / 44100; // 104 bytes, no padding
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB; // MPEG-1, layer III, no CRC
            out[o + 2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
            out[o + 3] = (byte) 0xC0; // mono
        }
        return out;
    }

    /** A blank placeholder video: an MP4 with only its file-type box. */
    static byte[] emptyMp4() {
        return new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1700000000000L);
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
