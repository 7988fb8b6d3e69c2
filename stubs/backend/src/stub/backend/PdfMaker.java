package stub.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a small text PDF protected with the PDF standard security handler (RC4, 128-bit key,
 * revision 3): it opens only with its user password, the issue's pdfDecryptionKey.
 * Each page is a title and lines of Helvetica text; one page carries one link, to a URI or to another page.
 */
final class PdfMaker {

    private static final byte[] PAD = hex("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");
    private static final int PERMISSIONS = -4;

    private final List<byte[]> objects = new ArrayList<>();
    private final byte[] key;
    private final byte[] fileId;
    private final byte[] ownerEntry;
    private final byte[] userEntry;

    private PdfMaker(String userPassword, String ownerPassword, String seed) throws Exception {
        fileId = md5(seed.getBytes(StandardCharsets.UTF_8));
        // Algorithm 3: owner entry
        byte[] ownerKey = md5(padded(ownerPassword));
        for (int n = 0; n < 50; n++) {
            ownerKey = md5(ownerKey);
        }
        byte[] o = padded(userPassword);
        for (int n = 0; n < 20; n++) {
            o = rc4(xor(ownerKey, n), o);
        }
        ownerEntry = o;
        // Algorithm 2: file key
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(padded(userPassword));
        md.update(ownerEntry);
        md.update(new byte[]{(byte) PERMISSIONS, (byte) (PERMISSIONS >> 8), (byte) (PERMISSIONS >> 16), (byte) (PERMISSIONS >> 24)});
        md.update(fileId);
        byte[] k = md.digest();
        for (int n = 0; n < 50; n++) {
            k = md5(k);
        }
        key = k;
        // Algorithm 5: user entry
        md.reset();
        md.update(PAD);
        md.update(fileId);
        byte[] u = md.digest();
        for (int n = 0; n < 20; n++) {
            u = rc4(xor(key, n), u);
        }
        userEntry = new byte[32];
        System.arraycopy(u, 0, userEntry, 0, 16);
        System.arraycopy(PAD, 0, userEntry, 16, 16);
    }

    /** A page: its title, its lines, and optionally one link line (text + URI, or "#page=N"). */
    static final class Page {
        final String title;
        final List<String> lines;
        final String linkText;
        final String linkUri;

        Page(String title, List<String> lines, String linkText, String linkUri) {
            this.title = title;
            this.lines = lines;
            this.linkText = linkText;
            this.linkUri = linkUri;
        }
    }

    static byte[] make(List<Page> pages, String userPassword, String seed) throws Exception {
        return new PdfMaker(userPassword, seed + "-owner", seed).build(pages);
    }

    private byte[] build(List<Page> pages) throws Exception {
        // 1 catalog, 2 pages, 3 font, 4 bold font, then page/content(/annot) objects, last encrypt
        int next = 5;
        List<Integer> pageIds = new ArrayList<>();
        for (Page page : pages) {
            pageIds.add(next);
            next += page.linkUri != null ? 3 : 2;
        }
        next = 5;
        List<String> bodies = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            Page page = pages.get(p);
            int pageId = next++;
            int contentId = next++;
            int annotId = page.linkUri != null ? next++ : 0;
            StringBuilder c = new StringBuilder("BT /F2 18 Tf 50 780 Td (").append(esc(page.title)).append(") Tj ET\n");
            c.append("BT /F1 11 Tf 15 TL 50 750 Td\n");
            for (String line : page.lines) {
                c.append('(').append(esc(line)).append(") ' \n");
            }
            c.append("ET\n");
            if (annotId != 0) {
                c.append("BT 0 0 0.8 rg /F1 11 Tf 50 80 Td (").append(esc(page.linkText)).append(") Tj ET\n");
            }
            c.append("BT 0.4 g /F1 9 Tf 280 40 Td (").append(p + 1).append(") Tj ET\n");
            byte[] stream = enc(contentId, c.toString().getBytes(StandardCharsets.ISO_8859_1));
            put(contentId, concat(("<< /Length " + stream.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1), stream,
                    "\nendstream".getBytes(StandardCharsets.ISO_8859_1)));
            String annots = annotId != 0 ? " /Annots [" + annotId + " 0 R]" : "";
            bodies.add(pageId + ":<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + contentId + " 0 R" + annots + " >>");
            if (annotId != 0) {
                float width = page.linkText.length() * 5.6f;
                // "#page=N" goes to page N of the issue, else the URI opens
                String action = page.linkUri.startsWith("#page=")
                        ? "/Dest [" + pageIds.get(Integer.parseInt(page.linkUri.substring(6)) - 1) + " 0 R /Fit]"
                        : "/A << /S /URI /URI <" + hexOf(enc(annotId, page.linkUri.getBytes(StandardCharsets.ISO_8859_1))) + "> >>";
                put(annotId, ("<< /Type /Annot /Subtype /Link /Rect [48 76 " + (int) (52 + width) + " 92] /Border [0 0 0] " + action
                        + " >>").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        for (String b : bodies) {
            int colon = b.indexOf(':');
            put(Integer.parseInt(b.substring(0, colon)), b.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1));
        }
        StringBuilder kids = new StringBuilder();
        for (int id : pageIds) {
            kids.append(id).append(" 0 R ");
        }
        put(1, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.ISO_8859_1));
        put(2, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pageIds.size() + " >>").getBytes(StandardCharsets.ISO_8859_1));
        put(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(StandardCharsets.ISO_8859_1));
        put(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".getBytes(StandardCharsets.ISO_8859_1));
        int encryptId = next;
        put(encryptId, ("<< /Filter /Standard /V 2 /R 3 /Length 128 /P " + PERMISSIONS + " /O <" + hexOf(ownerEntry) + "> /U <"
                + hexOf(userEntry) + "> >>").getBytes(StandardCharsets.ISO_8859_1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        long[] offsets = new long[objects.size()];
        for (int id = 1; id < objects.size(); id++) {
            offsets[id] = out.size();
            out.write((id + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(objects.get(id));
            out.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        long xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 ").append(objects.size()).append("\n0000000000 65535 f \n");
        for (int id = 1; id < objects.size(); id++) {
            x.append(String.format("%010d 00000 n \n", offsets[id]));
        }
        String id = hexOf(fileId);
        x.append("trailer\n<< /Size ").append(objects.size()).append(" /Root 1 0 R /Encrypt ").append(encryptId)
                .append(" 0 R /ID [<").append(id).append("> <").append(id).append(">] >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(x.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private void put(int id, byte[] body) {
        while (objects.size() <= id) {
            objects.add(null);
        }
        objects.set(id, body);
    }

    /** Encrypts a string or stream of object {@code id} (generation 0) with the object key. */
    private byte[] enc(int id, byte[] data) throws Exception {
        byte[] k = new byte[key.length + 5];
        System.arraycopy(key, 0, k, 0, key.length);
        k[key.length] = (byte) id;
        k[key.length + 1] = (byte) (id >> 8);
        k[key.length + 2] = (byte) (id >> 16);
        byte[] objectKey = md5(k); // min(n + 5, 16) = 16 bytes
        return rc4(objectKey, data);
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static byte[] padded(String password) {
        byte[] p = password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = new byte[32];
        int n = Math.min(32, p.length);
        System.arraycopy(p, 0, r, 0, n);
        System.arraycopy(PAD, 0, r, n, 32 - n);
        return r;
    }

    private static byte[] xor(byte[] k, int n) {
        byte[] r = k.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= (byte) n;
        }
        return r;
    }

    private static byte[] rc4(byte[] k, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
        return c.doFinal(data);
    }

    private static byte[] md5(byte[] b) throws Exception {
        return MessageDigest.getInstance("MD5").digest(b);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static byte[] hex(String h) {
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
