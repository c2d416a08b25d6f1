/*
 * Stores a map position as two floats, built from raw coordinates or from the client library's
 * Point2d. It gives the difference of two positions and a vector's Euclidean length, so the
 * distance between p and q is p.minus(q).getLength().
 */
package de.priririo.fim.sommercamp.sc2.bots.util;

import com.github.ocraft.s2client.protocol.spatial.Point2d;

/**
 * Immutable 2D vector of floats, for positions on the map.
 */
public class Vec2 {
    private final float x;
    private final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vec2 of(float x, float y) {
        return new Vec2(x, y);
    }

    public static Vec2 of(Point2d point) {
        return new Vec2(point.getX(), point.getY());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Vec2 minus(Vec2 other) {
        return new Vec2(x - other.x, y - other.y);
    }

    /**
     * Squares and sums in float, takes the root in double and narrows it back to float; for (3, 4)
     * it gives 5.0.
     */
    public float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
