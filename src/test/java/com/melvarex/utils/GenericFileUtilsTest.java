package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericFileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedDataIsEncryptedAndReadBackOnTheMainLooper() throws Exception {
        AtomicReference<String> read = new AtomicReference<>();
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, "app_data", "{\"login\":\"démo\"}", null);
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, "app_data", read::set);

        for (int i = 0; i < 250 && read.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("{\"login\":\"démo\"}", read.get());
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "app_data").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("login"));
    }

    @Test
    public void readsGiveEmptyStringWhereNothingIsStored() {
        String dir = context.getCacheDir().getPath();
        assertEquals("", GenericFileUtils.readEncryptedFileFromExternalStorage(dir, "missing.json"));
        assertEquals("", GenericFileUtils.readFileFromExternalStorage(dir + "/missing.html"));
        assertEquals("", GenericFileUtils.readEncryptedFileFromInternalStorage(context, "missing"));
    }

    @Test
    public void decodesTheServerCipher() throws Exception {
        byte[] iv = new byte[16];
        iv[3] = 7;
        byte[] key = MessageDigest.getInstance("SHA-256").digest("vanlife-server-text-key-v1".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("<p>Article payant é</p>".getBytes(StandardCharsets.UTF_8));
        byte[] content = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, content, 0, 16);
        System.arraycopy(encrypted, 0, content, 16, encrypted.length);

        assertEquals("<p>Article payant é</p>", GenericFileUtils.decodeAndDecryptText(Base64.encodeToString(content, Base64.DEFAULT)));
        assertEquals("", GenericFileUtils.decodeAndDecryptText("<p>not encrypted</p>"));
    }
}
