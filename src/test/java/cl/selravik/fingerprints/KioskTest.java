package cl.selravik.fingerprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.DpReaderImpl;
import cl.selravik.fingerprints.Logic.AppLogic;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.FingerprintEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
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
    private static JFrame kiosco;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        api = new ApiStandIn(tmp).start();
        // The sensor folder outlives the test: removing it while the kiosk runs unplugs the reader.
        sensor = Files.createDirectories(Files.createTempDirectory("kiosk").resolve("DP-0001"));
        System.setProperty("digitalpersona.sensor", sensor.toString());

        DpReaderImpl dp = new DpReaderImpl();
        assertTrue(dp.open());
        BlockingQueue<FingerprintEvent> eventos = new LinkedBlockingQueue<>();
        dp.startCapture(e -> eventos.add((FingerprintEvent) e));
        soltar(1);
        FingerprintEvent ev = eventos.poll(10, TimeUnit.SECONDS);
        dp.stopReader();
        new CommonApi(null).push(new Finger(Base64.getEncoder().encodeToString(ev.getTemplate()), 12345678, 6),
                "finger");

        App.main(new String[0]);
        esperar("the kiosk window", () -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().startsWith("Staff Attendance v"))
                    kiosco = (JFrame) f;
            return kiosco != null;
        });
    }

    @AfterAll
    static void terminar() throws Exception {
        api.stop();
    }

    @Test
    @Order(1)
    void iniciaEnLineaConRespaldosYDatosDeLaTienda() throws Exception {
        assertEquals("Staff Attendance v" + Utils.getVersion(), kiosco.getTitle());
        assertNotNull(buscar(kiosco, JLabel.class, l -> "EN LÍNEA".equals(l.getText())));
        esperar("the footer", () -> buscar(kiosco, JLabel.class, l -> " | Tienda: Tienda Providencia".equals(l.getText())) != null);
        assertTrue(new AppLogic(null, App.getPath()).verificarArchivosRespaldo());
    }

    @Test
    @Order(2)
    void marcaConHuellaYEnviaComprobante() throws Exception {
        soltar(1);
        esperar("the fingerprint mark", () -> marca(12345678, "fingerprint") != null);
        assertEquals(1, marca(12345678, "fingerprint").getInt("authorized"));
        esperar("the receipt", () -> api.outbox().stream().anyMatch(m -> m.getString("to").equals("ana@example.cl")
                && m.getString("subject").startsWith("Comprobante de marca")));
    }

    @Test
    @Order(3)
    void huellaDesconocidaQuedaEnElLog() throws Exception {
        soltar(2);
        esperar("the unknown fingerprint log", () -> {
            JSONArray logs = api.state().optJSONArray("log_attendance_error");
            return logs != null && logs.toString().contains("HUELLA DESCONOCIDA");
        });
    }

    @Test
    @Order(4)
    void marcaConRutYClaveSinAutorizarYPideConfirmarla() throws Exception {
        SwingUtilities.invokeAndWait(() -> buscar(kiosco, JTextField.class, c -> !(c instanceof JPasswordField))
                .setText("11111111"));
        SwingUtilities.invokeLater(() -> buscar(kiosco, AbstractButton.class, b -> "Ingresar".equals(b.getText())).doClick());
        esperar("the key dialog", () -> dialogoClave() != null);
        JDialog dialogo = dialogoClave();

        clave(dialogo, "0000");
        Thread.sleep(500);
        assertTrue(dialogo.isShowing(), "a wrong key keeps the dialog open");
        assertNull(marca(11111111, "password"));

        clave(dialogo, "2222");
        esperar("the key mark", () -> marca(11111111, "password") != null);
        JSONObject m = marca(11111111, "password");
        assertEquals(0, m.getInt("authorized"));
        String token = m.getString("token");
        assertEquals(30, token.length());
        esperar("the authorisation mail", () -> api.outbox().stream().anyMatch(
                c -> c.getString("to").equals("bruno@example.cl") && c.getString("content").contains(token)));
    }

    private static JDialog dialogoClave() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && "Ingreso por clave".equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        return null;
    }

    private static void clave(JDialog dialogo, String clave) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            buscar(dialogo, JPasswordField.class, c -> true).setText(clave);
            buscar(dialogo, AbstractButton.class, b -> "Confirmar".equals(b.getText())).doClick();
        });
    }

    private static JSONObject marca(int rut, String origen) throws Exception {
        JSONArray marcas = api.state().optJSONArray("attendance");
        for (int i = 0; marcas != null && i < marcas.length(); i++) {
            JSONObject m = marcas.getJSONObject(i);
            if (m.getInt("rut") == rut && origen.equals(m.optString("source")))
                return m;
        }
        return null;
    }

    /** A finger: an image of gray blocks drawn from the seed, dropped into the sensor folder. */
    private static void soltar(int dedo) throws Exception {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_BYTE_GRAY);
        Random r = new Random(dedo);
        for (int by = 0; by < 8; by++)
            for (int bx = 0; bx < 8; bx++) {
                int gris = r.nextInt(256);
                for (int y = by * 20; y < by * 20 + 20; y++)
                    for (int x = bx * 20; x < bx * 20 + 20; x++)
                        img.getRaster().setSample(x, y, 0, gris);
            }
        Path tmp = sensor.resolveSibling("dedo.png");
        ImageIO.write(img, "png", tmp.toFile());
        Files.move(tmp, sensor.resolve("dedo-" + System.nanoTime() + ".png"));
    }

    private static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> p) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo) && hijo.isShowing() && p.test(tipo.cast(hijo)))
                return tipo.cast(hijo);
            if (hijo instanceof Container) {
                T t = buscar((Container) hijo, tipo, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    private static void esperar(String que, Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("timed out waiting for " + que);
            Thread.sleep(200);
        }
    }
}
