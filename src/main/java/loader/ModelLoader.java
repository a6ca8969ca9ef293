/*
 * Reads the whole named file from the files directory into memory, decrypts it with AES in CBC
 * mode with PKCS5 padding using the UTF-8 bytes of the given key and IV chars, writes the plain
 * bytes to a temporary cache file and returns a read-only mapping of it. Decryption failures are
 * rethrown as an IOException naming the file.
 */
package loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads an encrypted model from the app files directory and gives it back decrypted and mapped.
 */
public final class ModelLoader {

    public static MappedByteBuffer load(Context context, String name, char[] key, char[] iv)
            throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        byte[] encrypted = Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES needs a 16, 24 or 32 byte key and a 16 byte IV; chars whose UTF-8 bytes give other
        // lengths make init throw.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(new String(key).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new String(iv).getBytes(StandardCharsets.UTF_8)));
        byte[] model;
        try {
            model = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + name, e);
        }
        // The plain model lives only as long as its mapping: the file is removed once mapped.
        File plain = File.createTempFile("model", ".tflite", context.getCacheDir());
        try (RandomAccessFile file = new RandomAccessFile(plain, "rw")) {
            file.write(model);
            // The mapping covers exactly the decrypted length and stays usable after the channel
            // is closed and the file deleted.
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, model.length);
        } finally {
            // Runs on failure too, so a failed write or map also asks for the plain copy to be
            // removed.
            plain.delete();
        }
    }
}
