// Stand-in for TensorFlow Lite's Interpreter (the served AAR's native code cannot load on the JVM
// host). It evaluates a tiny linear model format of its own, little-endian:
//   int magic 0x544C4954 ("TILT"), int outputCount, then per output: int valueCount and, per
//   value, four floats wR, wG, wB, bias.
// Each output value is wR*R + wG*G + wB*B + bias over the input's mean R, G and B (the input is
// a float buffer of R, G, B triples), written in order into the output array, however nested.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public final class Interpreter {
    public static final int MAGIC = 0x544C4954;
    final float[][][] weights;

    public Interpreter(ByteBuffer model) {
        ByteBuffer in = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.rewind();
        if (in.getInt() != MAGIC) throw new IllegalArgumentException("Not a model file");
        weights = new float[in.getInt()][][];
        for (int o = 0; o < weights.length; o++) {
            weights[o] = new float[in.getInt()][4];
            for (float[] w : weights[o]) for (int k = 0; k < 4; k++) w[k] = in.getFloat();
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
        input.rewind();
        double[] mean = new double[3];
        int pixels = input.remaining() / 12;
        for (int p = 0; p < pixels; p++) for (int c = 0; c < 3; c++) mean[c] += input.getFloat();
        for (int c = 0; c < 3; c++) mean[c] /= Math.max(1, pixels);
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            float[][] w = weights[output.getKey()];
            int[] next = {0};
            fill(output.getValue(), w, mean, next);
            if (next[0] != w.length) {
                throw new IllegalArgumentException("Output " + output.getKey() + " has " + next[0] + " values, the model " + w.length);
            }
        }
    }

    static void fill(Object array, float[][] w, double[] mean, int[] next) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            for (int i = 0; i < values.length; i++, next[0]++) {
                if (next[0] >= w.length) throw new IllegalArgumentException("Output larger than the model's");
                float[] v = w[next[0]];
                values[i] = (float) (v[0] * mean[0] + v[1] * mean[1] + v[2] * mean[2] + v[3]);
            }
        } else {
            for (Object inner : (Object[]) array) fill(inner, w, mean, next);
        }
    }

    /**
     * Empty in this stub, so closing changes nothing; TensorFlow Lite's Interpreter releases its
     * native resources here.
     */
    public void close() {
    }
}
