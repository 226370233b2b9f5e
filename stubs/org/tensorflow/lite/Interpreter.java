/*
 * Stand-in for TensorFlow Lite's Interpreter, whose native library is built for Android alone and
 * does not load on a desktop JVM. It reads the model with TFLite's schema classes and runs, in
 * float, the first subgraph's operators of the kinds that the placeholder assets/mnist.tflite
 * uses: AVERAGE_POOL_2D (VALID padding), FULLY_CONNECTED and RESHAPE, with no fused activation.
 * Any other operator fails with a message that names it.
 */
package org.tensorflow.lite;

import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.Padding;
import org.tensorflow.lite.schema.Pool2DOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        /** NNAPI is Android's; this stand-in always runs on the CPU. */
        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }

    private ModelT model;
    /** The first subgraph's constant float tensors, read once; null for the others. */
    private final float[][] constants;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (!Model.ModelBufferHasIdentifier(byteBuffer)) {
            throw new IllegalArgumentException("The model is not a valid TensorFlow Lite flatbuffer");
        }
        model = Model.getRootAsModel(byteBuffer).unpack();
        TensorT[] tensors = model.getSubgraphs()[0].getTensors();
        constants = new float[tensors.length][];
        for (int i = 0; i < tensors.length; i++) {
            int[] data = model.getBuffers()[(int) tensors[i].getBuffer()].getData();
            if (tensors[i].getType() == TensorType.FLOAT32 && data != null && data.length > 0) {
                constants[i] = littleEndianFloats(data);
            }
        }
    }

    /**
     * An out-of-range index throws ArrayIndexOutOfBoundsException here, where the library's
     * Interpreter throws IllegalArgumentException.
     */
    public Tensor getInputTensor(int inputIndex) {
        SubGraphT graph = graph();
        return new Tensor(graph.getTensors()[graph.getInputs()[inputIndex]].getShape());
    }

    /**
     * Runs the model on a direct buffer of floats that fills the input tensor, and copies the
     * output tensor into a float array of its shape.
     */
    public void run(Object input, Object output) {
        SubGraphT graph = graph();
        float[][] values = constants.clone();
        int inputIndex = graph.getInputs()[0];
        // The input must be a ByteBuffer here; the library's run also takes a multidimensional
        // array, which fails this cast.
        values[inputIndex] = readInput((ByteBuffer) input, count(graph.getTensors()[inputIndex].getShape()));
        for (OperatorT op : graph.getOperators()) {
            values[op.getOutputs()[0]] = execute(op, graph, values);
        }
        float[] result = values[graph.getOutputs()[0]];
        // The output must be a float array, flat or nested; the library also takes a ByteBuffer,
        // which fails here in Array.getLength.
        if (writeOutput(result, output, 0) != result.length) {
            throw new IllegalArgumentException("The output array does not hold the output tensor's " + result.length + " values");
        }
    }

    /**
     * Only drops the model; the library's close frees native memory. In both, later getInputTensor
     * and run throw IllegalStateException.
     */
    public void close() {
        model = null;
    }

    private SubGraphT graph() {
        if (model == null) {
            throw new IllegalStateException("The Interpreter has already been closed.");
        }
        return model.getSubgraphs()[0];
    }

    private float[] execute(OperatorT op, SubGraphT graph, float[][] values) {
        OperatorCodeT code = model.getOperatorCodes()[(int) op.getOpcodeIndex()];
        int builtin = Math.max(code.getBuiltinCode(), code.getDeprecatedBuiltinCode());
        int[] inputs = op.getInputs();
        float[] in = values[inputs[0]];
        switch (builtin) {
            case BuiltinOperator.AVERAGE_POOL_2D:
                Pool2DOptionsT pool = op.getBuiltinOptions().asPool2DOptions();
                if (pool.getPadding() != Padding.VALID) {
                    throw new UnsupportedOperationException("AVERAGE_POOL_2D runs here with VALID padding only");
                }
                requireNoActivation(pool.getFusedActivationFunction());
                return averagePool(pool, graph.getTensors()[inputs[0]].getShape(), in);
            case BuiltinOperator.FULLY_CONNECTED:
                requireNoActivation(op.getBuiltinOptions().asFullyConnectedOptions().getFusedActivationFunction());
                float[] bias = inputs.length > 2 && inputs[2] >= 0 ? values[inputs[2]] : null;
                return fullyConnected(in, graph.getTensors()[inputs[1]].getShape(), values[inputs[1]], bias);
            case BuiltinOperator.RESHAPE:
                // The values stay in order; only the shape, the output tensor's, changes.
                return in;
            default:
                throw new UnsupportedOperationException("Operator " + BuiltinOperator.name(builtin) + " is not run by this stand-in");
        }
    }

    private static void requireNoActivation(byte activation) {
        if (activation != ActivationFunctionType.NONE) {
            throw new UnsupportedOperationException("Fused activation " + ActivationFunctionType.name(activation) + " is not run by this stand-in");
        }
    }

    /** A buffer's bytes, given as unsigned values, read as little-endian floats. */
    private static float[] littleEndianFloats(int[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        float[] floats = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats);
        return floats;
    }

    private static float[] readInput(ByteBuffer input, int count) {
        if (input.capacity() != count * 4) {
            throw new IllegalArgumentException("The input tensor takes " + count * 4 + " bytes, the buffer holds " + input.capacity());
        }
        float[] values = new float[count];
        input.duplicate().order(input.order()).rewind().asFloatBuffer().get(values);
        return values;
    }

    /** Each output cell is the mean of its filter window over an NHWC input. */
    private static float[] averagePool(Pool2DOptionsT options, int[] shape, float[] in) {
        int batches = shape[0], height = shape[1], width = shape[2], channels = shape[3];
        int filterH = options.getFilterHeight(), filterW = options.getFilterWidth();
        int outH = (height - filterH) / options.getStrideH() + 1;
        int outW = (width - filterW) / options.getStrideW() + 1;
        float[] out = new float[batches * outH * outW * channels];
        for (int n = 0; n < batches; n++) {
            for (int oy = 0; oy < outH; oy++) {
                for (int ox = 0; ox < outW; ox++) {
                    for (int c = 0; c < channels; c++) {
                        float sum = 0;
                        for (int fy = 0; fy < filterH; fy++) {
                            for (int fx = 0; fx < filterW; fx++) {
                                int y = oy * options.getStrideH() + fy;
                                int x = ox * options.getStrideW() + fx;
                                sum += in[((n * height + y) * width + x) * channels + c];
                            }
                        }
                        out[((n * outH + oy) * outW + ox) * channels + c] = sum / (filterH * filterW);
                    }
                }
            }
        }
        return out;
    }

    /** weights is [units, depth]; the input is read as rows of depth values. */
    private static float[] fullyConnected(float[] in, int[] weightShape, float[] weights, float[] bias) {
        int units = weightShape[0], depth = weightShape[1], batches = in.length / depth;
        float[] out = new float[batches * units];
        for (int b = 0; b < batches; b++) {
            for (int u = 0; u < units; u++) {
                float sum = bias == null ? 0 : bias[u];
                for (int k = 0; k < depth; k++) {
                    sum += weights[u * depth + k] * in[b * depth + k];
                }
                out[b * units + u] = sum;
            }
        }
        return out;
    }

    private static int count(int[] shape) {
        int count = 1;
        for (int dim : shape) {
            count *= dim;
        }
        return count;
    }

    /** Fills nested float arrays in order; returns the offset after the last value written. */
    private static int writeOutput(float[] values, Object output, int offset) {
        if (output instanceof float[]) {
            float[] row = (float[]) output;
            System.arraycopy(values, offset, row, 0, row.length);
            return offset + row.length;
        }
        for (int i = 0; i < Array.getLength(output); i++) {
            offset = writeOutput(values, Array.get(output, i), offset);
        }
        return offset;
    }
}
