package util;

/** An opaque colour with channels 0..255. */
public class RgbColor {
    public int red;
    public int green;
    public int blue;

    public RgbColor() {}

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int toArgb() {
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /** "r,g,b": the arguments of the pages' colour setters. */
    public String toJsString() {
        return red + "," + green + "," + blue;
    }

    @Override
    public String toString() {
        return "RgbColor(" + toJsString() + ")";
    }
}
