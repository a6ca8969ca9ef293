/*
 * Checks, under Robolectric, that FeatureExtractor and Detector load encrypted models from the
 * activity's files directory and answer a solid-colour picture. writeModel encrypts each model
 * with the key and IV the test then passes to the constructors, and bitmapToFloatBuffer turns the
 * pictures into input.
 */
package detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import keys.ModelCipherSecret;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import security.ModelCipherKey;

/**
 * NATIVE graphics mode makes Robolectric's Bitmap hold real pixels, which eraseColor and the
 * conversion to floats depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelsTest {

    /** A model of the stand-in interpreter's format whose every value is red minus blue. */
    static void writeModel(File file, int... valueCounts) throws Exception {
        // An 8-byte header, then per output a 4-byte count and 16 bytes (four floats) per value:
        // writeModel(file, 4) gives 8 + 4 + 64 = 76 bytes.
        int size = 8;
        for (int count : valueCounts) size += 4 + count * 16;
        ByteBuffer model = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        model.putInt(0x544C4954).putInt(valueCounts.length);
        for (int count : valueCounts) {
            model.putInt(count);
            for (int i = 0; i < count; i++) model.putFloat(1 + i).putFloat(0).putFloat(-1).putFloat(0.5f);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and IV chars become UTF-8 bytes; Cipher.init throws unless they form a valid AES
        // key length and a 16-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(new String(ModelCipherKey.value).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new String(ModelCipherSecret.value).getBytes(StandardCharsets.UTF_8)));
        Files.write(file.toPath(), cipher.doFinal(model.array()));
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void encryptedModelsAnswerThePicture() throws Exception {
        // Only onCreate runs; the activity is needed as the Context for getFilesDir and for
        // bitmapToFloatBuffer.
        EyeCameraActivity activity = Robolectric.buildActivity(EyeCameraActivity.class).create().get();
        writeModel(new File(activity.getFilesDir(), "EnCL.tflite"), 4);
        // Four outputs of 25, 100, 1 and 25 values, 8 + 404 + 1604 + 20 + 404 = 2440 bytes before
        // padding; the 25 asserted below equals the first output's count.
        writeModel(new File(activity.getFilesDir(), "EnDE.tflite"), 25, 100, 1, 25);
        char[] key = ModelCipherKey.value, iv = ModelCipherSecret.value;

        FeatureExtractor extractor = new FeatureExtractor(activity, "EnCL.tflite", key, iv);
        List<Float> red = extractor.extractFeatures(activity.bitmapToFloatBuffer(solid(Color.RED)));
        List<Float> blue = extractor.extractFeatures(activity.bitmapToFloatBuffer(solid(Color.BLUE)));
        assertEquals(4, red.size());
        assertEquals(2.5f, red.get(0), 0.01f);
        // Red and blue must give different lists, so the features depend on the picture.
        assertNotEquals(red, blue);

        Detector detector = new Detector(activity, "EnDE.tflite", key, iv);
        List<Recognition> found = detector.recognizeImage(activity.bitmapToFloatBuffer(solid(Color.RED)));
        assertEquals(25, found.size());
        // box values over 1 are clamped
        assertEquals(1f, found.get(0).getLocation().right, 0f);
        assertEquals("2", found.get(0).title);
    }
}
