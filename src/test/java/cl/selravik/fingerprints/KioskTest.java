/*
 * Drives one kiosk, started once through App.main, from the screen as a user would, and checks the
 * results in the API state and outbox that ApiStandIn holds. Before the kiosk starts, the enrolled
 * fingerprint is made by capturing the seed-1 image with a separate DpReaderImpl and pushing its
 * template for RUT 12345678, so later seed-1 drops match it. The tests share the frame, the sensor
 * folder and the server state, and they run in @Order sequence. The tray test leaves the window
 * visible for the menu tests after it, attendance counts are taken before each new drop, and the
 * mandatory-update test runs last because it leaves marks blocked.
 */
package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.conectarLector;
import static cl.selravik.fingerprints.Pantalla.clave;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ingresarRut;
import static cl.selravik.fingerprints.Pantalla.soltar;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.DpReaderImpl;
import cl.selravik.fingerprints.Logic.AppLogic;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.FingerprintEvent;

import java.awt.Container;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kiosk started through App.main, as a user starts it, against the API stand-in and a
 * DigitalPersona stand-in sensor where Ana (12345678) has finger 1 enrolled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KioskTest {

    private static ApiStandIn api;
    private static Path sensor;
    /**
     * Set once the titled window shows; every test and menu() read labels and menus from this
     * frame.
     */
    private static JFrame kiosco;
    /**
     * The moment the kiosk window was found; the mandatory-update test waits until 16 s past it.
     */
    private static long arranque;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        api = new ApiStandIn(tmp).start();
        sensor = conectarLector("DP-0001");

        DpReaderImpl dp = new DpReaderImpl();
        // Opening must succeed, or there is no template to enrol.
        assertTrue(dp.open());
        BlockingQueue<FingerprintEvent> eventos = new LinkedBlockingQueue<>();
        // Capture events come in through a listener, so they go into a queue that the test thread
        // waits on for up to 10 s.
        dp.startCapture(e -> eventos.add((FingerprintEvent) e));
        soltar(sensor, 1);
        FingerprintEvent ev = eventos.poll(10, TimeUnit.SECONDS);
        // The capture is stopped before App.main starts the kiosk on the same sensor folder.
        dp.stopReader();
        // The template is Base64-encoded and pushed under "finger" as finger 6 of RUT 12345678, so
        // it is on the server before the kiosk loads its data.
        new CommonApi(null).push(new Finger(Base64.getEncoder().encodeToString(ev.getTemplate()), 12345678, 6),
                "finger");

        App.main(new String[0]);
        String titulo = "Staff Attendance v" + Utils.getVersion();
        // The window is found by its title, which includes the running version.
        esperar("the kiosk window", () -> ventana(titulo) != null);
        kiosco = (JFrame) ventana(titulo);
        arranque = System.currentTimeMillis();
    }

    @AfterAll
    static void terminar() throws Exception {
        api.stop();
    }

    @Test
    @Order(1)
    void iniciaEnLineaConRespaldosYDatosDeLaTienda() throws Exception {
        // The online label is asserted at once, while the store footer is polled for.
        assertNotNull(buscar(kiosco, JLabel.class, l -> "EN LÍNEA".equals(l.getText())));
        esperar("the footer", () -> buscar(kiosco, JLabel.class, l -> " | Tienda: Tienda Providencia".equals(l.getText())) != null);
        // A true result means the backup files the kiosk wrote under App.getPath() are present and
        // readable; the AppLogic here gets a null api and is used only for this check.
        assertTrue(new AppLogic(null, App.getPath()).verificarArchivosRespaldo());
    }

    @Test
    @Order(2)
    void marcaConHuellaYEnviaComprobante() throws Exception {
        // Seed 1 gives the same image as the one enrolled in iniciar, so it must produce an
        // authorized mark with source "fingerprint" and a receipt mail whose subject begins
        // "Comprobante de marca".
        soltar(sensor, 1);
        esperar("the fingerprint mark", () -> marca(12345678, "fingerprint") != null);
        assertEquals(1, marca(12345678, "fingerprint").getInt("authorized"));
        esperar("the receipt", () -> api.outbox().stream().anyMatch(m -> m.getString("to").equals("ana@example.cl")
                && m.getString("subject").startsWith("Comprobante de marca")));
    }

    @Test
    @Order(3)
    void huellaDesconocidaQuedaEnElLog() throws Exception {
        // Seed 2 was never enrolled; optJSONArray gives null until the first error is logged,
        // hence the null check.
        soltar(sensor, 2);
        esperar("the unknown fingerprint log", () -> {
            JSONArray logs = api.state().optJSONArray("log_attendance_error");
            return logs != null && logs.toString().contains("HUELLA DESCONOCIDA");
        });
    }

    @Test
    @Order(4)
    void marcaConRutYClaveSinAutorizarYPideConfirmarla() throws Exception {
        JDialog dialogo = ingresarRut(kiosco, "11111111");
        clave(dialogo, "0000");
        // A wrong key leaves no change to wait for, so the test sleeps half a second before
        // checking that the dialog is still open and no mark exists.
        Thread.sleep(500);
        assertTrue(dialogo.isShowing(), "a wrong key keeps the dialog open");
        assertNull(marca(11111111, "password"));

        // Key 2222 for RUT 11111111 must yield a mark with authorized 0 and a 30-character token.
        // The mail sent to that RUT's address must carry the same token.
        clave(dialogo, "2222");
        esperar("the key mark", () -> marca(11111111, "password") != null);
        JSONObject m = marca(11111111, "password");
        assertEquals(0, m.getInt("authorized"));
        String token = m.getString("token");
        assertEquals(30, token.length());
        esperar("the authorisation mail", () -> api.outbox().stream().anyMatch(
                c -> c.getString("to").equals("bruno@example.cl") && c.getString("content").contains(token)));
    }

    @Test
    @Order(5)
    void centroDeAyudaMuestraLosTemasDelManual() throws Exception {
        // buscar with an always-true predicate takes the first JList, which must list four topics
        // with "Marcar con la huella" first.
        SwingUtilities.invokeLater(() -> menu("Centro de ayuda").doClick());
        esperar("the help window", () -> ventana("Centro de ayuda - Staff Attendance") != null);
        Window ayuda = ventana("Centro de ayuda - Staff Attendance");
        JList<?> temas = buscar((Container) ayuda, JList.class, l -> true);
        assertEquals(4, temas.getModel().getSize());
        assertEquals("Marcar con la huella", temas.getModel().getElementAt(0).toString());
        SwingUtilities.invokeAndWait(ayuda::dispose);
    }

    @Test
    @Order(6)
    void buscarActualizacionesSegunElManifiesto() throws Exception {
        Path manifiesto = api.dir.resolve("manifest.json");
        // The manifest gives the running version, so the check must report that the app is up to
        // date.
        Files.writeString(manifiesto, "{\"version\":\"" + Utils.getVersion() + "\"}");
        SwingUtilities.invokeLater(() -> menu("Buscar actualizaciones").doClick());
        esperar("the up-to-date message", () -> ventana("Buscar actualizaciones") != null);
        assertNotNull(buscar((Container) ventana("Buscar actualizaciones"), JLabel.class,
                l -> l.getText().endsWith("está actualizado.")));
        SwingUtilities.invokeAndWait(ventana("Buscar actualizaciones")::dispose);

        // A higher version with a jar url and a 64-character sha256 must open the update dialog,
        // which the test disposes without answering.
        Files.writeString(manifiesto, "{\"version\":\"99.0.0\",\"jar\":{\"url\":"
                + "\"https://descargas.appupdates.example/sa.jar\",\"sha256\":\"" + "ab".repeat(32) + "\"}}");
        SwingUtilities.invokeLater(() -> menu("Buscar actualizaciones").doClick());
        esperar("the update dialog", () -> ventana("Actualizar Staff Attendance") != null);
        SwingUtilities.invokeAndWait(ventana("Actualizar Staff Attendance")::dispose);
    }

    @Test
    @Order(7)
    void cerrarLaVentanaLaDejaEnLaBandeja() throws Exception {
        // Closing hides the frame instead of ending the program and adds exactly one tray icon.
        // The icon's first menu item is fired by calling its listener directly on the event thread
        // with a hand-made ActionEvent. After the frame reopens, the icon must be gone.
        SwingUtilities.invokeAndWait(() -> kiosco.dispatchEvent(new WindowEvent(kiosco, WindowEvent.WINDOW_CLOSING)));
        assertFalse(kiosco.isVisible());
        TrayIcon[] iconos = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, iconos.length);
        MenuItem abrir = iconos[0].getPopupMenu().getItem(0);
        assertEquals("Abrir Panel Principal", abrir.getLabel());
        SwingUtilities.invokeAndWait(() -> abrir.getActionListeners()[0]
                .actionPerformed(new ActionEvent(abrir, ActionEvent.ACTION_PERFORMED, "")));
        assertTrue(kiosco.isVisible());
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    @Order(8)
    void enrolaDesdeElKioscoYElDedoNuevoMarca() throws Exception {
        // Key 1234 opens the DigitalPersona enrollment window, and four drops of seed 3 give four
        // captures of one new finger.
        SwingUtilities.invokeLater(() -> menu("Enrolar huella").doClick());
        esperar("the enrollment key dialog", () -> ventana("Clave de enrolamiento") != null);
        Container dialogo = (Container) ventana("Clave de enrolamiento");
        SwingUtilities.invokeAndWait(() -> {
            buscar(dialogo, JPasswordField.class, c -> true).setText("1234");
            buscar(dialogo, AbstractButton.class, b -> "Continuar".equals(b.getText())).doClick();
        });
        esperar("the enrollment window", () -> ventana("Enrolamiento DigitalPersona") != null);
        for (int i = 0; i < 4; i++)
            soltar(sensor, 3);
        esperar("the another finger question", () -> ventana("Huella registrada") != null);
        Container pregunta = (Container) ventana("Huella registrada");
        // Answering "No, terminar" closes enrollment, and the new finger must be stored on the
        // server as finger 7.
        SwingUtilities.invokeLater(() -> buscar(pregunta, AbstractButton.class,
                b -> "No, terminar".equals(b.getText())).doClick());
        esperar("the enrollment window to close", () -> ventana("Enrolamiento DigitalPersona") == null);
        assertTrue(api.state().getJSONArray("fingerprints").toString().contains("\"finger\":7"));

        // The count is taken before the drop, so the wait is for a mark newer than any earlier
        // one; the last entry must belong to RUT 12345678.
        int marcas = api.state().getJSONArray("attendance").length();
        soltar(sensor, 3);
        esperar("a mark with the new finger", () -> api.state().getJSONArray("attendance").length() > marcas);
        JSONArray todas = api.state().getJSONArray("attendance");
        assertEquals(12345678, todas.getJSONObject(todas.length() - 1).getInt("rut"));
    }

    @Test
    @Order(9)
    void acercaDeEnviaUnComentarioASoporte() throws Exception {
        SwingUtilities.invokeLater(() -> menu("Acerca de...").doClick());
        esperar("the about dialog", () -> ventana("Acerca de Staff Attendance") != null);
        Window acerca = ventana("Acerca de Staff Attendance");
        assertNotNull(buscar(acerca, JLabel.class, l -> "DP-0001".equals(l.getText())));
        SwingUtilities.invokeAndWait(() -> {
            buscar(acerca, JTextArea.class, c -> true).setText("Sugerencia de prueba");
            buscar(acerca, AbstractButton.class, b -> "Enviar comentario".equals(b.getText())).doClick();
        });
        // The typed comment must reach the support address inside the mail content.
        esperar("the comment mail", () -> api.outbox().stream().anyMatch(m -> m.getString("to")
                .equals("info@asistencia.example") && m.getString("content").contains("Sugerencia de prueba")));
        SwingUtilities.invokeAndWait(acerca::dispose);
    }

    @Test
    @Order(10)
    void informaAlServidorQueElLectorEstaConectado() throws Exception {
        // Polls until the DP-0001 record has a lastPing, since optLong gives 0 while it is
        // missing. Only then must connected be true and lastVersion equal the running version.
        esperar("the reader ping", () -> {
            JSONArray lectores = api.state().getJSONArray("readers");
            for (int i = 0; i < lectores.length(); i++) {
                JSONObject l = lectores.getJSONObject(i);
                if (l.getString("_id").equals("DP-0001") && l.optLong("lastPing") > 0)
                    return l.getBoolean("connected") && Utils.getVersion().equals(l.optString("lastVersion"));
            }
            return false;
        });
    }

    @Test
    @Order(11)
    void buscarActualizacionesBajoLaMinimaBloqueaLasMarcas() throws Exception {
        // The periodic check runs 15 s after the timers start, before the window shows; past it,
        // only the menu's check can block.
        Thread.sleep(Math.max(0, arranque + 16000 - System.currentTimeMillis()));
        Files.writeString(api.dir.resolve("manifest.json"), "{\"version\":\"99.0.0\",\"minima\":\"99.0.0\",\"jar\":{\"url\":"
                + "\"https://descargas.appupdates.example/sa.jar\",\"sha256\":\"" + "ab".repeat(32) + "\"}}");
        // A minima above the running version must show the mandatory update dialog, which is left
        // open.
        SwingUtilities.invokeLater(() -> menu("Buscar actualizaciones").doClick());
        esperar("the mandatory update dialog", () -> ventana("Actualización obligatoria") != null);
        int marcas = api.state().getJSONArray("attendance").length();
        // Seed 1 made a mark in the fingerprint test, but here the attendance count must stay the
        // same after 6 s.
        soltar(sensor, 1);
        Thread.sleep(6000);
        assertEquals(marcas, api.state().getJSONArray("attendance").length());
    }

    /**
     * Scans every menu of the bar by item text and fails the test with an AssertionError when no
     * item matches.
     */
    private static JMenuItem menu(String texto) {
        JMenuBar barra = kiosco.getJMenuBar();
        for (int i = 0; i < barra.getMenuCount(); i++)
            for (int j = 0; j < barra.getMenu(i).getItemCount(); j++)
                if (texto.equals(barra.getMenu(i).getItem(j).getText()))
                    return barra.getMenu(i).getItem(j);
        throw new AssertionError("no menu item " + texto);
    }

    /**
     * Returns the first attendance entry with that RUT and source, or null. It also returns null
     * while the server has no attendance array yet, which lets esperar poll on it.
     */
    private static JSONObject marca(int rut, String origen) throws Exception {
        JSONArray marcas = api.state().optJSONArray("attendance");
        for (int i = 0; marcas != null && i < marcas.length(); i++) {
            JSONObject m = marcas.getJSONObject(i);
            if (m.getInt("rut") == rut && origen.equals(m.optString("source")))
                return m;
        }
        return null;
    }
}
