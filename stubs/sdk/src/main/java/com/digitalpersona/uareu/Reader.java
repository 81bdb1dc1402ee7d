// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

import java.io.File;

import cl.selravik.stubs.sdk.FolderSensor;

/**
 * Un lector: la carpeta del sensor. Capture toma la imagen mas antigua dejada en la carpeta.
 * Open y Close se pueden repetir sin error.
 */
public class Reader {

    public enum Priority {
        COOPERATIVE, EXCLUSIVE
    }

    public enum ImageProcessing {
        IMG_PROC_DEFAULT
    }

    public enum CaptureQuality {
        GOOD, TIMED_OUT, CANCELED
    }

    public static class Description {
        public String name;
        public String serial_number;
    }

    public static class Capabilities {
        public int[] resolutions;
    }

    public static class CaptureResult {
        public CaptureQuality quality;
        /** La imagen; solo con GOOD. */
        public Fid image;

        CaptureResult(CaptureQuality quality, Fid image) {
            this.quality = quality;
            this.image = image;
        }
    }

    static final int WIDTH = 357;
    static final int HEIGHT = 392;
    private static final int RESOLUCION = 500;
    private static final long SONDEO_MS = 50;

    private final File dir;
    private volatile boolean open;
    private volatile boolean cancelar;
    private boolean capturando;

    Reader(File dir) {
        this.dir = dir;
    }

    public void Open(Priority priority) throws UareUException {
        if (!FolderSensor.connected(dir))
            throw new UareUException("Lector desconectado: " + dir);
        // priority is ignored here; the real Open uses it to take the reader exclusively or to
        // share it.
        open = true;
    }

    /** Cierra el lector; una captura en curso termina con CANCELED. */
    public void Close() throws UareUException {
        open = false;
    }

    public Description GetDescription() {
        Description d = new Description();
        d.name = "DigitalPersona (carpeta " + dir + ")";
        d.serial_number = dir.getName();
        return d;
    }

    public Capabilities GetCapabilities() {
        Capabilities c = new Capabilities();
        c.resolutions = new int[] { RESOLUCION };
        return c;
    }

    /**
     * Espera un dedo hasta timeout ms (-1: sin limite), CancelCapture() o Close(). Lanza
     * UareUException si el lector no esta abierto o si la carpeta desaparece.
     */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout)
            throws UareUException {
        synchronized (this) {
            if (!open)
                throw new UareUException("El lector no esta abierto");
            if (capturando)
                throw new UareUException("Ya hay una captura en curso");
            capturando = true;
            cancelar = false;
        }
        try {
            long limite = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            while (true) {
                if (cancelar || !open)
                    return new CaptureResult(CaptureQuality.CANCELED, null);
                if (!FolderSensor.connected(dir))
                    throw new UareUException("Lector desconectado: " + dir);
                byte[] px = FolderSensor.take(dir, WIDTH, HEIGHT);
                if (px != null)
                    return new CaptureResult(CaptureQuality.GOOD, new Fid(format, px, WIDTH, HEIGHT));
                if (System.currentTimeMillis() >= limite)
                    return new CaptureResult(CaptureQuality.TIMED_OUT, null);
                try {
                    Thread.sleep(SONDEO_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new CaptureResult(CaptureQuality.CANCELED, null);
                }
            }
        } finally {
            synchronized (this) {
                capturando = false;
                cancelar = false;
            }
        }
    }

    /** Termina la captura en curso con CANCELED; sin captura en curso no hace nada. */
    public synchronized void CancelCapture() throws UareUException {
        if (capturando)
            cancelar = true;
    }
}
