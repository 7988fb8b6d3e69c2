package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers: deletion, unzip, move, plain reads, and the encrypted storage of the app's data.
 * <p>
 * Every encryption here is AES/CBC/PKCS5Padding with a 16 byte random IV written before the cipher text,
 * and a key = SHA-256 of the UTF-8 bytes of a secret (32 bytes, AES-256):
 * <ul>
 * <li>files the app stores (data, bitmaps): raw bytes IV || cipher text, secret {@link #STORAGE_SECRET};</li>
 * <li>texts the server encrypts (paid RSS articles, reflow "_encrypt.html" pages), read by
 * {@link #decodeAndDecryptText(String)}: Base64(IV || cipher text of the UTF-8 text), standard Base64 alphabet with
 * padding (line breaks allowed), secret {@link #SERVER_TEXT_SECRET} = "vanlife-server-text-key-v1".
 * The backend encrypts with this same cipher.</li>
 * </ul>
 * Reads give "" where nothing is stored. Asynchronous variants run one after the other on one background
 * thread and call back on the main looper, a save only once it is written.
 */
public class GenericFileUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String STORAGE_SECRET = "com.melvarex.vanlife/local-storage-key-v1";
    private static final String SERVER_TEXT_SECRET = "vanlife-server-text-key-v1";

    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    /* ****************
        PLAIN FILES
       **************** */

    public static void deleteFileIfExists(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteFolderRecursively(String folderPath) {
        deleteRecursively(new File(folderPath));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Unzips the archive into the destination folder
     *
     * @return false if the archive can't be read, an entry can't be written or lies outside the folder
     */
    public static boolean unZipRecursive(File zipFile, File destinationDir) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destinationDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream outputStream = new FileOutputStream(file)) {
                        copy(zipInputStream, outputStream);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the content of a folder into another one
     */
    public static void moveDirectory(File sourceDir, File targetDir) {
        File[] children = sourceDir.listFiles();
        if (children == null) {
            return;
        }
        targetDir.mkdirs();
        for (File child : children) {
            File target = new File(targetDir, child.getName());
            if (child.isDirectory()) {
                if (target.exists() || !child.renameTo(target)) {
                    moveDirectory(child, target);
                    child.delete();
                }
            } else if (!child.renameTo(target)) {
                try {
                    writeFile(target, readBytes(child));
                    child.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readFileFromExternalStorage(String filePath) {
        try {
            return new String(readBytes(new File(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readFileFromExternalStorage(String dirPath, String fileName) {
        return readFileFromExternalStorage(new File(dirPath, fileName).getPath());
    }

    /* ****************
        ENCRYPTED FILES
       **************** */

    public static void saveEncryptedDataInExternalStorage(String dirPath, String fileName, String data) {
        saveEncryptedBytes(data.getBytes(StandardCharsets.UTF_8), new File(dirPath, fileName));
    }

    public static String readEncryptedFileFromExternalStorage(String dirPath, String fileName) {
        return new String(readEncryptedBytesFromFile(new File(dirPath, fileName)), StandardCharsets.UTF_8);
    }

    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        return new String(readEncryptedBytesFromFile(new File(context.getFilesDir(), fileName)), StandardCharsets.UTF_8);
    }

    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String fileName, String data, SaveFileCallback callback) {
        final File file = new File(context.getFilesDir(), fileName);
        fileExecutor.execute(() -> {
            if (saveEncryptedBytes(data.getBytes(StandardCharsets.UTF_8), file) && callback != null) {
                new Handler(Looper.getMainLooper()).post(callback::onDataSaved);
            }
        });
    }

    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String fileName, ReadFileCallback callback) {
        final File file = new File(context.getFilesDir(), fileName);
        fileExecutor.execute(() -> {
            String data = new String(readEncryptedBytesFromFile(file), StandardCharsets.UTF_8);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReturnData(data));
        });
    }

    public static void saveEncryptedBitmapToFile(Bitmap bitmap, File file) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        saveEncryptedBytes(outputStream.toByteArray(), file);
    }

    /**
     * @return the decrypted content of the file, empty if there is none or it can't be decrypted
     */
    public static byte[] readEncryptedBytesFromFile(File file) {
        try {
            return decrypt(readBytes(file), STORAGE_SECRET);
        } catch (IOException | GeneralSecurityException e) {
            return new byte[0];
        }
    }

    /**
     * Decrypts a text encrypted by the server (cipher described at the top of this class)
     *
     * @return the plain text, "" if it can't be decrypted
     */
    public static String decodeAndDecryptText(String encodedText) {
        try {
            return new String(decrypt(Base64.decode(encodedText, Base64.DEFAULT), SERVER_TEXT_SECRET), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }

    private static boolean saveEncryptedBytes(byte[] data, File file) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, STORAGE_SECRET, iv).doFinal(data);

            byte[] content = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, content, IV_LENGTH, encrypted.length);

            // written aside then renamed, so that a reader never sees half a file
            File tmpFile = new File(file.getPath() + ".part");
            file.getAbsoluteFile().getParentFile().mkdirs();
            writeFile(tmpFile, content);
            if (!tmpFile.renameTo(file)) {
                file.delete();
                return tmpFile.renameTo(file);
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] decrypt(byte[] content, String secret) throws GeneralSecurityException {
        if (content.length < IV_LENGTH) {
            throw new GeneralSecurityException("No IV");
        }
        return getCipher(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(content, IV_LENGTH))
                .doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
    }

    private static Cipher getCipher(int mode, String secret, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            copy(inputStream, outputStream);
            return outputStream.toByteArray();
        }
    }

    private static void writeFile(File file, byte[] content) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content);
        }
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }
}
