// Stand-in of Paper 1.21.1's org.bukkit.Color (only what TelbeZa calls); not the real API.
package org.bukkit;

/**
 * This stub keeps no alpha channel, unlike Paper's Color, which also carries alpha.
 */
public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String name) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() { return asRGB(); }

    @Override
    public String toString() { return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase() + "]"; }
}
