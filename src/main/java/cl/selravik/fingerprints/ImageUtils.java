/*
 * Wraps raw one-byte-per-pixel data in a grayscale BufferedImage, needing at least width * height
 * bytes; for 256 x 360 that means 92160.
 */
package cl.selravik.fingerprints;

import java.awt.image.BufferedImage;

public class ImageUtils {

    /** Pixeles grises de 8 bits a imagen; null si faltan datos. */
    public static BufferedImage createHeaderImage(byte[] raw, int width, int height) {
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height)
            return null;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setDataElements(0, 0, width, height, raw);
        return img;
    }
}
