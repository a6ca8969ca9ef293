/*
 * Runs an object-detection TensorFlow Lite model on one prepared image buffer and turns its raw
 * outputs into Recognition objects. The constructor gets the model buffer from ModelLoader.load
 * with the given key and iv and builds the interpreter once. recognizeImage reuses that
 * interpreter on each call, and close releases it. Each call returns one result per output slot,
 * with every box clamped into the range 0 to 1.
 */
package detection;

import android.content.Context;
import android.graphics.RectF;
import android.os.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import loader.ModelLoader;

import org.tensorflow.lite.Interpreter;

public final class Detector {

    /**
     * Stays null if model loading throws in the constructor; close allows for that, but
     * recognizeImage needs a built interpreter.
     */
    public Interpreter interpreter;

    public Detector(Context context, String modelPath, char[] key, char[] iv) {
        try {
            interpreter = new Interpreter(loadModelFile(context, modelPath, key, iv));
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException |
                 InvalidAlgorithmParameterException e) {
            // Each of the five load failures is only logged, so construction still completes with
            // interpreter left null.
            e.printStackTrace();
        }
    }

    public final MappedByteBuffer loadModelFile(Context context, String modelPath, char[] key, char[] iv)
            throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        return ModelLoader.load(context, modelPath, key, iv);
    }


    public final List<Recognition> recognizeImage(final ByteBuffer byteBuffer) {
        Trace.beginSection("recognizeImage");
        // The four output arrays are sized for a model with 25 detection slots, and their shapes
        // must match the model's output tensors for the run to succeed.
        float[][] outputScores = new float[1][25];


        float[][][] outputLocations = new float[1][25][4];
        float[] numDetections = new float[1];
        float[][] outputClasses = new float[1][25];

        // Keys are output tensor indices, so the model must emit scores at 0, boxes at 1, the
        // count at 2 and class ids at 3.
        Map<Integer, Object> outputMap = new HashMap<>();

        outputMap.put(0, outputScores);
        outputMap.put(1, outputLocations);
        outputMap.put(2, numDetections);
        outputMap.put(3, outputClasses);


        Object[] inputArray = new Object[]{byteBuffer};

        // Writes into the arrays held in outputMap in place; the casts below read back those same
        // arrays.
        interpreter.runForMultipleInputsOutputs(inputArray, outputMap);

        float[][] outputScoresF = (float[][]) outputMap.get(0);
        float[][][] outputLocationsF = (float[][][]) outputMap.get(1);
        float[] numDetectionsF = (float[]) outputMap.get(2);
        float[][] outputClassesF = (float[][]) outputMap.get(3);

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // The loop covers every output slot, so the list always has 25 entries whatever their
        // scores.
        for (int i = 0; i < outputScoresF[0].length; i++) {
            // The class id arrives as a float and is truncated to an int, so 3.0 gives the title
            // "3".
            String classTitle = String.valueOf((int) outputClassesF[0][i]);

            // Clamp the box coordinates into [0, 1]
            if (outputLocationsF[0][i][1] > 1) {
                outputLocationsF[0][i][1] = 1;
            } else if (outputLocationsF[0][i][1] < 0) {
                outputLocationsF[0][i][1] = 0;
            }

            if (outputLocationsF[0][i][0] > 1) {
                outputLocationsF[0][i][0] = 1;
            } else if (outputLocationsF[0][i][0] < 0) {
                outputLocationsF[0][i][0] = 0;
            }

            if (outputLocationsF[0][i][3] > 1) {
                outputLocationsF[0][i][3] = 1;
            } else if (outputLocationsF[0][i][3] < 0) {
                outputLocationsF[0][i][3] = 0;
            }

            if (outputLocationsF[0][i][2] > 1) {
                outputLocationsF[0][i][2] = 1;
            } else if (outputLocationsF[0][i][2] < 0) {
                outputLocationsF[0][i][2] = 0;
            }

            // Each box row is read as top, left, bottom, right, so RectF gets [1], [0], [3], [2].
            // For example, row {0.1, -0.2, 1.3, 0.5} clamps to {0.1, 0, 1, 0.5} and becomes left
            // 0, top 0.1, right 0.5, bottom 1.
            final RectF detection = new RectF(
                    outputLocationsF[0][i][1],
                    outputLocationsF[0][i][0],
                    outputLocationsF[0][i][3],
                    outputLocationsF[0][i][2]);
            // The slot index doubles as the id, so ids run from "0" to "24" in output order.
            String slotId = "" + i;
            float confidence = outputScoresF[0][i];
            recognitions.add(
                    new Recognition(
                            slotId, classTitle, confidence, detection));
        }
        Trace.endSection();
        return recognitions;
    }

    /**
     * Skips the release when loading failed; the interpreter must not be used after it is closed.
     */
    public final void close() {
        if (interpreter != null) {
            interpreter.close();
        }
    }
}
