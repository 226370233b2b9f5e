/*
 * A mutable pair of float coordinates, one sampled point of a handwritten stroke.
 */
package io.github.dallenix.tfarith.entity;

/**
 * 笔画上的一个点
 */

public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
