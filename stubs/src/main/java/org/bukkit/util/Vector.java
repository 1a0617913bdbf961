// Stand-in of Paper 1.21.1's org.bukkit.util.Vector (only what TelbeZa and the stand-in use); not the real API.
package org.bukkit.util;

/** A mutable 3D vector: add/subtract/multiply/normalize change this vector and return it, as Bukkit's do. */
public class Vector implements Cloneable {
    private static final double EPSILON = 0.000001;

    protected double x;
    protected double y;
    protected double z;

    public Vector() { }

    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double length() { return Math.sqrt(lengthSquared()); }

    public double lengthSquared() { return x * x + y * y + z * z; }

    /** The angle to another vector, in radians. */
    public float angle(Vector other) {
        double cos = Math.clamp(dot(other) / (length() * other.length()), -1.0, 1.0);
        return (float) Math.acos(cos);
    }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    /** Scales this vector to length 1 (a zero vector becomes NaN, as in Bukkit). */
    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Vector o && Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON
                && Math.abs(z - o.z) < EPSILON;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(x));
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(y));
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(z));
        return hash;
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
