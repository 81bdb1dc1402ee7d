// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

/** Imagen capturada: una sola vista con pixeles grises de 8 bits. */
public class Fid {

    public enum Format {
        ANSI_381_2004
    }

    /** Una vista de la imagen. */
    public static class View {
        private final byte[] data;
        private final int width;
        private final int height;

        View(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getImageData() {
            return data.clone();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Format format;
    private final View[] views;

    Fid(Format format, byte[] data, int width, int height) {
        this.format = format;
        this.views = new View[] { new View(data, width, height) };
    }

    public Format getFormat() {
        return format;
    }

    public View[] getViews() {
        return views.clone();
    }
}
