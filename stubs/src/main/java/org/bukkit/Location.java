// Stand-in of Paper 1.21.1's org.bukkit.Location (only what TelbeZa and the stand-in use); not the real API.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A position with yaw and pitch in a world; add/subtract change this location and return it. */
public class Location implements Cloneable {
    /**
     * The world is held directly here, whereas Bukkit's Location keeps only a weak reference to it
     * and its getWorld throws IllegalArgumentException once that world has been unloaded.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public Block getBlock() { return world.getBlockAt(this); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setY(double y) { this.y = y; }

    public float getYaw() { return yaw; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public float getPitch() { return pitch; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    /** The unit vector the yaw and pitch point along (yaw 0 = +z, yaw 90 = -x, pitch 90 = down). */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double xz = Math.cos(pitchRad);
        return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
    }

    public Location add(Vector vec) { return add(vec.getX(), vec.getY(), vec.getZ()); }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(Vector vec) { return subtract(vec.getX(), vec.getY(), vec.getZ()); }

    public Location subtract(double x, double y, double z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
        return this;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    public double distanceSquared(Location o) {
        if (o == null) throw new IllegalArgumentException("Cannot measure distance to a null location");
        if (o.getWorld() == null || getWorld() == null) {
            throw new IllegalArgumentException("Cannot measure distance to a null world");
        }
        if (o.getWorld() != getWorld()) {
            throw new IllegalArgumentException("Cannot measure distance between " + getWorld().getName() + " and "
                    + o.getWorld().getName());
        }
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector() { return new Vector(x, y, z); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Location o && Objects.equals(world, o.world)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
