/*
 * Stand-in for TensorFlow Lite's Tensor (see Interpreter): only the shape, which DigitalClassifier
 * reads.
 */
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
