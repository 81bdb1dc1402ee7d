/*
 * Runs the DigitalPersona enrollment dialog end to end: a folder named by the
 * digitalpersona.sensor property is the reader seen through UareUGlobal, and ApiStandIn serves the
 * API. @BeforeAll picks one active user with a valid email who has no finger 6. Each test sets how
 * the dialog gets its user, opens Enrollment.Run on the Swing thread, drops seeded fingers into
 * the folder, answers the dialog and waits for it to close, then counts the user's fingerprints at
 * the API. The user and server state are shared, so every test compares against the count read at
 * its own start.
 */
package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enrolamiento DigitalPersona de punta a punta: la pantalla real con el lector simulado (una
 * carpeta donde se dejan imágenes) y la API simulada (stubs/api/server.py).
 */
class EnrollmentTest {

    private static ApiStandIn standIn;
    private static File sensor;
    private static CommonApi api;
    private static Reader reader;
    private static User user;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        sensor = tmp.resolve("DP-ENROL-01").toFile();
        assertTrue(sensor.mkdirs());
        // The property must be set before GetReaderCollection so the folder shows up as a reader;
        // the first reader found is used.
        System.setProperty("digitalpersona.sensor", sensor.getPath());

        standIn = new ApiStandIn(tmp).start();
        api = new CommonApi(null);

        ReaderCollection lectores = UareUGlobal.GetReaderCollection();
        lectores.GetReaders();
        reader = lectores.get(0);

        // Un colaborador activo con correo válido y sin el dedo 6 (el que ofrece la pantalla)
        for (cl.selravik.fingerprints.Model.Reader r : api.getAllReaders()) {
            for (User u : api.getActiveUsersByStore(r.getIdStore())) {
                if (user == null && Utils.correoValido(u.getEmail()) && dedo(u.getRut(), 6).isEmpty())
                    user = u;
            }
        }
        assertNotNull(user, "la semilla de la API no tiene un colaborador activo con correo");
    }

    @AfterAll
    static void terminar() throws Exception {
        Enrollment.setTargetUser(null);
        System.clearProperty("digitalpersona.sensor");
        if (standIn != null)
            standIn.stop();
    }

    @Test
    void guardaUnDedoNuevoYReemplazaUnDedoExistente() throws Exception {
        int rut = user.getRut();
        int antes = api.getFingerprintsByRut(rut).size();

        // Como en EnrollmentApp: colaborador fijado, datos desde la API
        Enrollment.setTargetUser(user);
        JDialog dlg = abrir();
        // Four drops of the same seed give four captures of one finger; answering "No, terminar"
        // declines enrolling another.
        soltar(1, 1, 1, 1);
        Pantalla.responder("No, terminar");
        cerrada(dlg);
        // Exactly one more fingerprint, and exactly one finger 6, whose template is kept to
        // compare after the replacement.
        assertEquals(antes + 1, api.getFingerprintsByRut(rut).size(), "se agrega un dedo");
        List<Finger> seis = dedo(rut, 6);
        assertEquals(1, seis.size());
        String anterior = seis.get(0).getFingerprint();

        // Como en App: precarga desde memoria con huellas desactualizadas; la pantalla ofrece
        // otra vez el dedo 6, que en la API ya existe y se reemplaza
        Enrollment.setTargetUser(null);
        UserList usuarios = new UserList();
        usuarios.set(String.valueOf(rut), user);
        Enrollment.precargar(api, user.getIdStore(), usuarios, new LinkedHashMap<>());
        dlg = abrir();
        soltar(2, 2, 2, 2);
        Pantalla.responder("No, terminar");
        cerrada(dlg);
        seis = dedo(rut, 6);
        // Seed 2 differs from seed 1, so the replaced template must differ while the total stays
        // the same.
        assertEquals(1, seis.size(), "el dedo se reemplaza, no se duplica");
        assertNotEquals(anterior, seis.get(0).getFingerprint());
        assertEquals(antes + 1, api.getFingerprintsByRut(rut).size());
    }

    @Test
    void rechazaLaCapturaDeOtroDedoYEmpiezaDeNuevo() throws Exception {
        int rut = user.getRut();
        int antes = api.getFingerprintsByRut(rut).size();
        Enrollment.setTargetUser(user);
        JDialog dlg = abrir();

        // Seeds 3 and 4 are different fingers, so the dialog warns and restarts at capture 1
        // without saving anything.
        soltar(3, 4); // la segunda captura es de otro dedo
        esperar("el aviso de otro dedo", () -> hay(dlg, JLabel.class,
                l -> l.getText() != null && l.getText().contains("Use el mismo dedo")));
        assertTrue(hay(dlg, JLabel.class, l -> "Captura 1 · ahora".equals(l.getText())), "capturas reiniciadas");
        assertEquals(antes, api.getFingerprintsByRut(rut).size());

        // After the restart, four drops of one seed complete the enrollment normally.
        soltar(5, 5, 5, 5);
        Pantalla.responder("No, terminar");
        cerrada(dlg);
        assertEquals(antes + 1, api.getFingerprintsByRut(rut).size());
    }

    @Test
    void noDaPorEnroladoUnDedoQueLaApiNoGuardo() throws Exception {
        int rut = user.getRut();
        int antes = api.getFingerprintsByRut(rut).size();
        Enrollment.setTargetUser(user);
        JDialog dlg = abrir();
        // Stopping the server after the dialog opens makes the save fail; finally restarts it so
        // later tests have a server even if the wait fails.
        standIn.stop();
        try {
            soltar(7, 7, 7, 7);
            esperar("el aviso de huella no guardada", () -> hay(dlg, JLabel.class,
                    l -> l.getText() != null && l.getText().contains("No se pudo guardar la huella")));
        } finally {
            standIn.start();
        }
        Pantalla.aceptarAviso();
        // Dismisses the notice, then closes the dialog as a user would, through a WINDOW_CLOSING
        // event posted on the Swing thread.
        SwingUtilities.invokeLater(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
        cerrada(dlg);
        // A failed save must leave the count unchanged.
        assertEquals(antes, api.getFingerprintsByRut(rut).size());
    }

    // ─────────────── Ayudas ───────────────

    private static List<Finger> dedo(int rut, int dedo) {
        return api.getFingerprintsByRut(rut).stream().filter(f -> f.getFinger() == dedo).collect(Collectors.toList());
    }

    /** Abre Enrollment.Run (modal) en el hilo Swing y devuelve su ventana. */
    private static JDialog abrir() throws Exception {
        // Run is modal, so it is posted with invokeLater instead of being called here, where it
        // would block until the dialog closes.
        SwingUtilities.invokeLater(() -> Enrollment.Run(reader, api));
        esperar("la ventana de enrolamiento", () -> ventana("Enrolamiento DigitalPersona") != null);
        return (JDialog) ventana("Enrolamiento DigitalPersona");
    }

    /** La ventana se cerró y el lector quedó cerrado para que quien llama lo vuelva a abrir. */
    private static void cerrada(JDialog dlg) throws Exception {
        esperar("el cierre de la ventana", () -> !dlg.isDisplayable());
        // After the dialog closes the reader must be closed, so a capture on it must throw.
        assertThrows(UareUException.class,
                () -> reader.Capture(Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT, 500, 0));
    }

    /** Deja en el sensor un dedo por cada semilla (misma semilla, mismo dedo), en orden. */
    private static void soltar(int... semillas) throws Exception {
        for (int semilla : semillas)
            Pantalla.soltar(sensor.toPath(), semilla);
    }

    private static <T extends Component> boolean hay(Container raiz, Class<T> tipo, Predicate<T> filtro) {
        // A latch and a one-element array carry the result back from the Swing thread; if the
        // search has not run within 5 seconds, the default false is returned.
        CountDownLatch listo = new CountDownLatch(1);
        boolean[] r = new boolean[1];
        SwingUtilities.invokeLater(() -> {
            r[0] = buscar(raiz, tipo, filtro) != null;
            listo.countDown();
        });
        try {
            listo.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return r[0];
    }
}
