/*
 * Wraps the first connected DigitalPersona reader. open picks the reader and opens it, and
 * startCapture starts a daemon thread that loops on Capture. Each good image becomes an ANSI 378
 * template, which is posted as a FingerprintEvent on the Swing thread. stopReader clears the
 * shared volatile flag running, cancels the pending capture, waits for the thread and closes the
 * device. match imports both templates, compares them through the engine and rescales the
 * dissimilarity to a 0..100 score, caching the imported stored templates across all instances.
 */
package cl.selravik.fingerprints.Drivers;

import java.awt.event.ActionListener;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import cl.selravik.fingerprints.Interfaces.FingerprintReader;
import cl.selravik.fingerprints.Model.FingerprintEvent;

/**
 * Lector DigitalPersona (U.are.U). La captura corre en su propio hilo y los eventos llegan al
 * listener en el hilo de Swing.
 */
public class DpReaderImpl implements FingerprintReader {

    private static final Logger logger = LoggerFactory.getLogger(DpReaderImpl.class);

    // Templates de la base ya importados, por su contenido en Base64.
    private static final Map<String, Fmd> dbCache = new ConcurrentHashMap<>();

    // Umbral habitual de DigitalPersona: con esta disimilitud el puntaje queda en 60.
    private static final int UMBRAL_DP = Engine.PROBABILITY_ONE / 100000;

    private Reader reader;
    private Thread captureThread;
    /**
     * Written by the caller's thread in startCapture and stopReader and read by the capture
     * thread, hence volatile.
     */
    private volatile boolean running;

    /** Abre el primer lector conectado, cerrando antes el que se tenia. */
    @Override
    public synchronized boolean open() {
        // Stops any running capture and closes the previous device before searching, so a reopen
        // never leaves a thread reading the old reader.
        stopReader();
        reader = null;
        try {
            ReaderCollection readers = UareUGlobal.GetReaderCollection();
            readers.GetReaders();
            if (readers.isEmpty())
                return false;
            Reader r = readers.get(0);
            r.Open(Reader.Priority.COOPERATIVE);
            // Assigned only after Open succeeds, so on any failure the field stays null and
            // getHardwareId returns null.
            reader = r;
            return true;
        } catch (UareUException e) {
            logger.error("No se pudo abrir el lector DigitalPersona: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getName() {
        return "DigitalPersona";
    }

    @Override
    public String getHardwareId() {
        return reader != null ? reader.GetDescription().serial_number : null;
    }

    /** El lector nativo (App y EnrollmentApp lo piden por reflexion para el enrolamiento). */
    public Reader getReader() {
        return reader;
    }

    /** Vacia el cache de templates importados (cuando se recargan las huellas). */
    public static void clearDbCache() {
        dbCache.clear();
    }

    @Override
    public synchronized void startCapture(ActionListener listener) {
        // A second call while the thread is alive is ignored, and only the first listener keeps
        // receiving events.
        if (captureThread != null && captureThread.isAlive()) {
            logger.warn("La captura DigitalPersona ya esta en curso");
            return;
        }
        // Copied to a local so the thread keeps its reader if open later replaces the field; a
        // null reader makes the thread publish an error event instead.
        final Reader r = reader;
        running = true;
        captureThread = new Thread(() -> capturar(r, listener), "captura-digitalpersona");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    private void capturar(Reader r, ActionListener listener) {
        try {
            if (r == null)
                throw new UareUException("Lector no abierto");
            int resolucion = r.GetCapabilities().resolutions[0];
            Engine engine = UareUGlobal.GetEngine();
            while (running) {
                Reader.CaptureResult cr = r.Capture(Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT,
                        resolucion, -1);
                // running is checked again after the blocking call, so a capture finished while
                // stopReader runs is dropped; CANCELED comes from stopReader's CancelCapture.
                if (!running || cr == null || cr.quality == Reader.CaptureQuality.CANCELED)
                    break;
                if (cr.quality != Reader.CaptureQuality.GOOD || cr.image == null)
                    continue; // sin dedo o mala calidad: se sigue esperando
                Fmd fmd = engine.CreateFmd(cr.image, Fmd.Format.ANSI_378_2004);
                publicar(listener, new FingerprintEvent(this, fmd.getData(), cr.image.getViews()[0].getImageData(),
                        cr.image.getViews()[0].getWidth(), cr.image.getViews()[0].getHeight()));
            }
        } catch (UareUException e) {
            // Errors raised after stopReader cleared running come from the shutdown and are
            // dropped; earlier ones are logged, sent as one error event and end the loop.
            if (running) {
                logger.error("Error de captura DigitalPersona: " + e.getMessage());
                publicar(listener, new FingerprintEvent(this, e.getMessage()));
            }
        }
        running = false;
    }

    private static void publicar(ActionListener listener, FingerprintEvent evt) {
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.actionPerformed(evt));
    }

    /** Cancela la captura, espera el hilo y cierra el lector (getReader() lo sigue entregando). */
    @Override
    public synchronized void stopReader() {
        running = false;
        Thread t = captureThread;
        captureThread = null;
        // Se cancela varias veces por si el hilo aun no entraba a Capture.
        for (int i = 0; t != null && t.isAlive() && t != Thread.currentThread() && i < 10; i++) {
            try {
                if (reader != null)
                    reader.CancelCapture();
                t.join(200);
            } catch (UareUException e) {
                logger.warn("Error cancelando la captura: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (reader != null) {
            try {
                // The field keeps the closed reader, which getReader still returns; open clears it
                // before searching again.
                reader.Close();
            } catch (UareUException e) {
                logger.warn("Error cerrando el lector DigitalPersona: " + e.getMessage());
            }
        }
    }

    /** Puntaje 0..100: max(0, 100 - 40 * disimilitud / umbral DP); sobre 60 es el mismo dedo. */
    @Override
    public int match(byte[] captured, byte[] stored) {
        if (captured == null || stored == null)
            return 0;
        try {
            Fmd capturado = UareUGlobal.GetImporter().ImportFmd(captured, Fmd.Format.ANSI_378_2004,
                    Fmd.Format.ANSI_378_2004);
            // Only the stored side is cached; the captured template is imported on every call.
            String clave = Base64.getEncoder().encodeToString(stored);
            Fmd guardado = dbCache.get(clave);
            if (guardado == null) {
                guardado = UareUGlobal.GetImporter().ImportFmd(stored, Fmd.Format.ANSI_378_2004,
                        Fmd.Format.ANSI_378_2004);
                dbCache.put(clave, guardado);
            }
            long d = UareUGlobal.GetEngine().Compare(capturado, 0, guardado, 0);
            // d is a long, so 40 * d cannot overflow int arithmetic; negative results are clamped
            // to 0.
            return (int) Math.max(0, 100 - 40 * d / UMBRAL_DP);
        } catch (UareUException e) {
            // A failed import or compare is logged at debug level and scored 0, so one unreadable
            // template does not abort a search.
            logger.debug("Template no comparable: " + e.getMessage());
            return 0;
        }
    }
}
