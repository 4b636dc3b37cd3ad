/*
 * Value holder for one frame's pixel bytes together with its width, height and an int key;
 * MultiComparator mode 0 sorts frames by that key.
 */
package app.alnelix.login;

public final class ColorFrame {

    public final int key;

    public final int width;

    public final int height;

    public final byte[] pixels;

    public ColorFrame(int key, int width, int height, byte[] pixels) {
        this.key = key;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
