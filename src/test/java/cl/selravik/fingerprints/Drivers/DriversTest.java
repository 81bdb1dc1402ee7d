/*
 * Drives DpReaderImpl and ZkReaderImpl through one shared routine against folder sensors: a system
 * property names a temp directory for each driver, and Pantalla.soltar drops a finger image into
 * it. Events from startCapture go into a queue that siguiente polls, and the listener records
 * whether any event arrived off the Swing event thread. ejercitar covers capture, matching, stop
 * and reopen, and disconnection; each test then checks its vendor's template format.
 */
package cl.selravik.fingerprints.Drivers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cl.selravik.fingerprints.Interfaces.FingerprintReader;
import cl.selravik.fingerprints.Pantalla;
import cl.selravik.fingerprints.Model.FingerprintEvent;

/** Los dos drivers contra el SDK de carpeta: captura, comparacion, reapertura y desconexion. */
class DriversTest {

    @TempDir
    Path tmp;

    private final BlockingQueue<FingerprintEvent> eventos = new LinkedBlockingQueue<>();
    private volatile boolean fueraDelEdt;

    @AfterEach
    void limpiar() {
        // Clearing the properties keeps a later test from pointing a driver at a deleted folder.
        System.clearProperty("digitalpersona.sensor");
        System.clearProperty("zkteco.sensor");
    }

    @Test
    void digitalPersona() throws Exception {
        File dir = sensor("digitalpersona.sensor", "DP-0001");
        DpReaderImpl dp = new DpReaderImpl();
        FingerprintEvent a1 = ejercitar(dp, dir, 357, 392);
        // App lee el largo declarado en los bytes 8..11 (big-endian).
        byte[] t = a1.getTemplate();
        // The four bytes are joined big-endian; bytes 00 00 01 F4 give 500, which must equal the
        // template length.
        int declarado = ((t[8] & 0xFF) << 24) | ((t[9] & 0xFF) << 16) | ((t[10] & 0xFF) << 8) | (t[11] & 0xFF);
        assertEquals(t.length, declarado);
        assertEquals("FMR", new String(t, 0, 3));
    }

    @Test
    void zkteco() throws Exception {
        File dir = sensor("zkteco.sensor", "ZK-0001");
        ZkReaderImpl zk = new ZkReaderImpl();
        FingerprintEvent a1 = ejercitar(zk, dir, 300, 400);
        byte[] t = a1.getTemplate();
        // The ZK template must fit in 2048 bytes and must not start with the FMR header the
        // DigitalPersona one has.
        assertTrue(t.length <= 2048);
        assertFalse(t[0] == 'F' && t[1] == 'M' && t[2] == 'R');
    }

    private File sensor(String propiedad, String serial) {
        File dir = tmp.resolve(serial).toFile();
        // The folder must be created fresh; its name is the hardware id the driver has to report.
        assertTrue(dir.mkdir());
        System.setProperty(propiedad, dir.getPath());
        return dir;
    }

    /** Recorre el driver y devuelve la primera captura del dedo A. */
    private FingerprintEvent ejercitar(FingerprintReader r, File dir, int w, int h) throws Exception {
        assertTrue(r.open());
        assertEquals(dir.getName(), r.getHardwareId());
        // Runs on whatever thread the driver fires on, so the flag is volatile and checked at the
        // end of ejercitar.
        ActionListener oyente = e -> {
            if (!SwingUtilities.isEventDispatchThread())
                fueraDelEdt = true;
            eventos.add((FingerprintEvent) e);
        };
        r.startCapture(oyente);

        // Two captures of finger 1 and one of finger 2; a match score above 60 counts as the same
        // finger, 60 or less as another.
        FingerprintEvent a1 = capturar(dir, 1);
        assertEquals(FingerprintEvent.CAPTURE_SUCCESS, a1.getActionCommand());
        assertEquals(w, a1.getWidth());
        assertEquals(h, a1.getHeight());
        // The image holds one byte per pixel, so its length is width times height.
        assertEquals(w * h, a1.getImage().length);
        FingerprintEvent a2 = capturar(dir, 1);
        FingerprintEvent b = capturar(dir, 2);

        assertTrue(r.match(a2.getTemplate(), a1.getTemplate()) > 60, "mismo dedo");
        assertTrue(r.match(b.getTemplate(), a1.getTemplate()) <= 60, "otro dedo");

        // Detenido no captura; al reabrir toma el dedo que quedo en la carpeta.
        r.stopReader();
        // With the reader stopped, a dropped finger must yield no event within 600 ms; reopening
        // must then pick up that finger.
        Pantalla.soltar(dir.toPath(), 2);
        assertNull(eventos.poll(600, TimeUnit.MILLISECONDS));
        assertTrue(r.open());
        r.startCapture(oyente);
        FingerprintEvent b2 = siguiente();
        assertEquals(FingerprintEvent.CAPTURE_SUCCESS, b2.getActionCommand());
        assertTrue(r.match(b2.getTemplate(), b.getTemplate()) > 60);

        // Desconectar el lector (borrar la carpeta) llega como evento de error.
        assertTrue(dir.delete());
        assertEquals(FingerprintEvent.CAPTURE_ERROR, siguiente().getActionCommand());
        r.stopReader();
        assertFalse(fueraDelEdt, "eventos fuera del hilo de Swing");
        return a1;
    }

    private FingerprintEvent capturar(File dir, int dedo) throws Exception {
        Pantalla.soltar(dir.toPath(), dedo);
        return siguiente();
    }

    private FingerprintEvent siguiente() throws InterruptedException {
        // Waits at most 5 seconds per event, and fails the test rather than returning null.
        FingerprintEvent e = eventos.poll(5, TimeUnit.SECONDS);
        assertNotNull(e, "no llego el evento");
        return e;
    }
}
