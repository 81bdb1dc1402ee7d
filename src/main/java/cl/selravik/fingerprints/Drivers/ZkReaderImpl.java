/*
 * Drives the first ZKTeco device through the FingerprintSensorEx SDK. open initializes the SDK,
 * opens device 0, allocates a template database handle and reads three device parameters;
 * stopReader undoes all of it through close. startCapture starts a daemon thread that polls
 * AcquireFingerprint every 100 ms. Each template and image is published on the Swing thread until
 * running is cleared or the device returns an error code. match scores two templates through the
 * database handle opened by open.
 */
package cl.selravik.fingerprints.Drivers;

import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zkteco.biometric.FingerprintSensorEx;

import cl.selravik.fingerprints.Interfaces.FingerprintReader;
import cl.selravik.fingerprints.Model.FingerprintEvent;

/**
 * Lector ZKTeco. La captura consulta el lector cada 100 ms en su propio hilo y los eventos llegan
 * al listener en el hilo de Swing.
 */
public class ZkReaderImpl implements FingerprintReader {

    private static final Logger logger = LoggerFactory.getLogger(ZkReaderImpl.class);

    /**
     * Return code the capture loop treats as "keep polling" rather than as an error.
     */
    private static final int SIN_DEDO = -8;
    /**
     * Capacity of the template buffer; after each call the SDK's reported length in largo trims
     * it.
     */
    private static final int LARGO_TEMPLATE = 2048;

    /**
     * Both handles are 0 while closed; close resets them, so open and stopReader can be repeated.
     */
    private long devHandle = 0;
    private long dbHandle = 0;
    private int width;
    private int height;
    private String serial;

    private Thread captureThread;
    private volatile boolean running;

    /** Init, primer dispositivo, base de templates y parametros; cierra antes si ya estaba abierto. */
    @Override
    public synchronized boolean open() {
        stopReader();
        if (FingerprintSensorEx.Init() != 0) {
            logger.error("No se pudo inicializar el SDK ZKTeco");
            return false;
        }
        if (FingerprintSensorEx.GetDeviceCount() <= 0) {
            // Every early exit after a successful Init ends with Terminate, either directly or
            // through close.
            FingerprintSensorEx.Terminate();
            return false;
        }
        long h = FingerprintSensorEx.OpenDevice(0);
        if (h == 0) {
            logger.error("No se pudo abrir el lector ZKTeco");
            FingerprintSensorEx.Terminate();
            return false;
        }
        devHandle = h;
        dbHandle = FingerprintSensorEx.DBInit();
        if (dbHandle == 0) {
            logger.error("No se pudo inicializar la base de templates ZKTeco");
            close();
            return false;
        }
        // Parameters 1 and 2 are decoded as width and height; a failed read gives 0, which
        // capturar replaces with its defaults.
        width = entero(parametro(1));
        height = entero(parametro(2));
        byte[] s = parametro(1103);
        // The bytes read for code 1103 become the hardware id; trim also strips any trailing NUL
        // padding, since it removes every character up to U+0020.
        serial = s != null ? new String(s, StandardCharsets.UTF_8).trim() : null;
        return true;
    }

    private byte[] parametro(int codigo) {
        byte[] valor = new byte[256];
        // In/out length: the buffer capacity on entry and the number of bytes written on return,
        // which the copy is cut to.
        int[] largo = { valor.length };
        if (FingerprintSensorEx.GetParameters(devHandle, codigo, valor, largo) != 0)
            return null;
        return Arrays.copyOf(valor, largo[0]);
    }

    // Entero little-endian de 4 bytes.
    private static int entero(byte[] b) {
        if (b == null || b.length < 4)
            return 0;
        // Example: bytes 0x00 0x01 0x00 0x00 give 256.
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    @Override
    public String getName() {
        return "ZKTeco";
    }

    @Override
    public String getHardwareId() {
        return serial;
    }

    /** Manejador del dispositivo; 0 cuando esta cerrado. */
    public long getDeviceHandle() {
        return devHandle;
    }

    public long getDBHandle() {
        return dbHandle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public synchronized void startCapture(ActionListener listener) {
        if (captureThread != null && captureThread.isAlive()) {
            logger.warn("La captura ZKTeco ya esta en curso");
            return;
        }
        // The handle is copied so the thread keeps polling the device that was open when capture
        // started.
        final long h = devHandle;
        running = true;
        captureThread = new Thread(() -> capturar(h, listener), "captura-zkteco");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    private void capturar(long h, ActionListener listener) {
        // The defaults 256 x 360 apply when open could not read the size; the image buffer is
        // allocated once from these values.
        int w = width > 0 ? width : 256;
        int alto = height > 0 ? height : 360;
        byte[] img = new byte[w * alto];
        byte[] template = new byte[LARGO_TEMPLATE];
        int[] largo = new int[1];
        while (running) {
            // Reset every round because the call overwrites it with the length of the template it
            // wrote.
            largo[0] = LARGO_TEMPLATE;
            int ret = FingerprintSensorEx.AcquireFingerprint(h, img, template, largo);
            if (!running)
                break;
            if (ret == 0) {
                // Both buffers are reused by the next call, so the event gets a trimmed copy of
                // the template and a clone of the image.
                publicar(listener, new FingerprintEvent(this, Arrays.copyOf(template, largo[0]), img.clone(), w, alto));
            } else if (ret != SIN_DEDO) {
                logger.error("Error de captura ZKTeco: " + ret);
                publicar(listener, new FingerprintEvent(this, "Error del lector ZKTeco (" + ret + ")"));
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        running = false;
    }

    private static void publicar(ActionListener listener, FingerprintEvent evt) {
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.actionPerformed(evt));
    }

    /** Detiene el hilo de captura y cierra el dispositivo (el manejador vuelve a 0). */
    @Override
    public synchronized void stopReader() {
        running = false;
        Thread t = captureThread;
        captureThread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                // Waits at most one second and skips a self-join; the device is closed afterwards
                // whether or not the thread has finished.
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        close();
    }

    private void close() {
        if (dbHandle != 0)
            FingerprintSensorEx.DBFree(dbHandle);
        // Terminate is paired with an open device and both handles end at 0, so a second close
        // does nothing.
        if (devHandle != 0) {
            FingerprintSensorEx.CloseDevice(devHandle);
            FingerprintSensorEx.Terminate();
        }
        dbHandle = 0;
        devHandle = 0;
    }

    /** Puntaje 0..100 del SDK; sobre 60 es el mismo dedo. */
    @Override
    public int match(byte[] captured, byte[] stored) {
        if (captured == null || stored == null)
            return 0;
        // Negative results from DBMatch are clamped to 0.
        return Math.max(0, FingerprintSensorEx.DBMatch(dbHandle, captured, stored));
    }
}
