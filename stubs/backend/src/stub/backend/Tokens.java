package stub.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend side of the app's tokens and article cipher. The token strings are built exactly
 * as stubs/native/vanlife_tokens.c builds them (fields joined by '|', then the shared secret);
 * the app sends sha1 of them, signed with HMAC-SHA256 where ProtectedURLHelper signs.
 */
final class Tokens {

    /** Same value as TOKEN_SECRET in stubs/native/vanlife_tokens.c. */
    static final String TOKEN_SECRET = "vanlife-stub-token-secret";
    /** Same prefix as ALGORITHM_SECRET_PREFIX in stubs/native/vanlife_tokens.c (+ algorithm index). */
    static final String ALGORITHM_SECRET_PREFIX = "vanlife-stub-algorithm-secret-";

    /**
     * Cipher of paid article HTML, the one GenericFileUtils.decodeAndDecryptText decodes:
     * Base64(IV[16] + AES/CBC/PKCS5Padding cipher text), key = SHA-256 of this secret (GenericFileUtils.SERVER_TEXT_SECRET).
     */
    static final String ARTICLE_CIPHER = "AES/CBC/PKCS5Padding";
    static final String ARTICLE_SECRET = "vanlife-server-text-key-v1";

    private Tokens() {
    }

    static String thumbnail(String baseUrl, String pdfTimestamp, String appId, String contentId, String page) {
        return join(baseUrl, pdfTimestamp, appId, contentId, page);
    }

    static String webLink(String timestamp, String login, String appId) {
        return join(timestamp, login, appId);
    }

    static String rssItem(String timestamp, String login, String urn, String appId, int algorithmIndex) {
        return join(timestamp, login, urn, appId, String.valueOf(algorithmIndex));
    }

    static String baseMc(String appId, String requestTimestamp, String randomString, String subscriptionType) {
        return join(appId, requestTimestamp, randomString, subscriptionType);
    }

    static String algorithmSecret(int index) {
        return ALGORITHM_SECRET_PREFIX + index;
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            b.append(p == null ? "" : p).append('|');
        }
        return b.append(TOKEN_SECRET).toString();
    }

    static String sha1(String s) {
        try {
            return PdfMaker.hexOf(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return PdfMaker.hexOf(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encryptArticle(String html) {
        try {
            byte[] iv = MessageDigest.getInstance("MD5").digest(html.getBytes(StandardCharsets.UTF_8)); // stable files, stable sizes
            Cipher c = Cipher.getInstance(ARTICLE_CIPHER);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(ARTICLE_SECRET.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(html.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[16 + ct.length];
            System.arraycopy(iv, 0, all, 0, 16);
            System.arraycopy(ct, 0, all, 16, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
