// Stand-in for FTB Library's colour, equal by value.
package dev.ftb.mods.ftblibrary.icon;

public record Color4I(int argb) {
    /** An opaque colour from its red, green and blue bytes. */
    public static Color4I rgb(int rgb) {
        return new Color4I(0xFF000000 | rgb);
    }

    @Override
    public String toString() {
        return String.format("#%06X", argb & 0xFFFFFF);
    }
}
