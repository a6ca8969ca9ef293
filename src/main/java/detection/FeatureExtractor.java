/*
 * Runs an embedding TensorFlow Lite model on an input buffer and returns its single output row as
 * a list of floats. The interpreter is built once in the constructor from the buffer that
 * ModelLoader.load returns. runInference is the shared step that both extract methods call with
 * the embedding width. Each extract call replaces the features field with a fresh list and also
 * returns that list.
 */
package detection;

import android.content.Context;
import android.os.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import loader.ModelLoader;

import org.tensorflow.lite.Interpreter;

public final class FeatureExtractor {
    /**
     * Reassigned on each extract call, so a list returned earlier is not changed by later calls,
     * but the field only holds the latest result.
     */
    public ArrayList<Float> features;
    /**
     * Null when loading failed, because each catch below only logs.
     */
    public Interpreter interpreter;

    public FeatureExtractor(Context context, String modelPath, char[] key, char[] iv) {
        try {
            interpreter = new Interpreter(loadModelFile(context, modelPath, key, iv));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    public final MappedByteBuffer loadModelFile(Context context, String modelPath, char[] key, char[] iv)
            throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        return ModelLoader.load(context, modelPath, key, iv);
    }

    /**
     * Output tensor 0 must have shape [1][embSize]. The interpreter writes into emb in place, and
     * the same map is returned so the caller can read index 0.
     */
    public final Map<Integer, Object> runInference(ByteBuffer byteBuffer, int embSize) {
        float[][] emb = new float[1][embSize];

        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, emb);

        Object[] inputArray = new Object[]{byteBuffer};

        interpreter.runForMultipleInputsOutputs(inputArray, outputMap);

        return outputMap;
    }

    public final void close() {
        if (interpreter != null) {
            interpreter.close();
        }
    }


    /**
     * Uses a fixed width of 4 values; extractFeaturesWithSize serves models whose embedding has
     * another length. The trace section shares its name with the detector's.
     */
    public final ArrayList extractFeatures(final ByteBuffer byteBuffer) {
        Trace.beginSection("recognizeImage");
        features = new ArrayList<>();


        Map<Integer, Object> outputMap = runInference(byteBuffer, 4);
        float[][] emb = (float[][]) outputMap.get(0);
        // Boxes each float into the list in output order, so element k is embedding value k.
        for (int i = 0; i < emb[0].length; i++) {
            features.add(emb[0][i]);
        }

        Trace.endSection();
        return features;
    }

    /**
     * embSize must equal the model's output width; for example, 128 yields a list of 128 floats.
     */
    public final ArrayList<Float> extractFeaturesWithSize(int embSize, final ByteBuffer byteBuffer) {
        Trace.beginSection("recognizeImage");
        features = new ArrayList<>();

        Map<Integer, Object> outputMap = runInference(byteBuffer, embSize);
        float[][] emb = (float[][]) outputMap.get(0);
        for (int i = 0; i < emb[0].length; i++) {
            features.add(emb[0][i]);
        }

        Trace.endSection();
        return features;
    }
}
