/*
 * Starts the kiosk through App.main while the API is down. @BeforeAll first uses a live server to
 * write the local backups an online start would leave, built from the active users of store
 * ST-001, then stops it. The test answers Si to the offline question, checks the contingency chip
 * and the store footer read from the backups, and registers a mark by RUT and key. It then
 * restarts the server and waits until the queued mark reaches its state and the restart message
 * appears.
 */
package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.conectarLector;
import static cl.selravik.fingerprints.Pantalla.clave;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ingresarRut;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Logic.AppLogic;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kiosk started while the server is down, from the backups of an earlier online start. */
class KioskContingencyTest {

    private static ApiStandIn api;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        api = new ApiStandIn(tmp).start();
        conectarLector("DP-0001");
        // The backups an online start of this kiosk leaves next to the jar.
        CommonApi commonApi = new CommonApi(null);
        UserList usuarios = new UserList();
        for (User u : commonApi.getActiveUsersByStore("ST-001"))
            usuarios.set(String.valueOf(u.getRut()), u);
        // The backups go to App.getPath(), where App.main reads them; the second map is left
        // empty.
        new AppLogic(commonApi, App.getPath()).realizarBackupsLocales(usuarios, new LinkedHashMap<>(), "ST-001");
        // Stopping the server here makes App.main find no connection.
        api.stop();
    }

    @AfterAll
    static void terminar() throws Exception {
        // Ends the server the test started again; on an already stopped process stop returns at
        // once.
        api.stop();
    }

    @Test
    void marcaEnContingenciaYLaEnviaCuandoVuelveLaConexion() throws Exception {
        App.main(new String[0]);
        esperar("the contingency question", () -> ventana("Sin conexión") != null);
        Container pregunta = (Container) ventana("Sin conexión");
        // The click is posted rather than waited on, so a modal question cannot block the test
        // thread.
        SwingUtilities.invokeLater(() -> buscar(pregunta, AbstractButton.class, b -> "Si".equals(b.getText())).doClick());

        String titulo = "Staff Attendance v" + Utils.getVersion();
        esperar("the kiosk window", () -> ventana(titulo) != null);
        Container kiosco = (Container) ventana(titulo);
        esperar("the contingency chip", () -> buscar(kiosco, JLabel.class, l -> "CONTINGENCIA".equals(l.getText())) != null);
        esperar("the footer from the backups", () -> buscar(kiosco, JLabel.class,
                l -> " | Tienda: Tienda Providencia".equals(l.getText())) != null);

        // Enters the RUT on the kiosk and then the key on the screen that follows.
        clave(ingresarRut(kiosco, "12345678"), "1111");
        esperar("the mark on screen", () -> buscar(kiosco, JLabel.class,
                l -> l.getText().contains("REGISTRADA")) != null);

        api.start();
        // The mark is sent only after the server is back, so the test polls the state file until
        // the attendance array holds exactly one entry.
        esperar("the queued mark at the server", () -> {
            JSONArray marcas = api.state().optJSONArray("attendance");
            return marcas != null && marcas.length() == 1;
        });
        assertEquals(12345678, api.state().getJSONArray("attendance").getJSONObject(0).getInt("rut"));
        // Searches every showing window, since the message is not looked for in the kiosk window
        // alone.
        esperar("the restart message", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && buscar(w, JLabel.class,
                        l -> "Conexión detectada. Reinicie la aplicación.".equals(l.getText())) != null)
                    return true;
            return false;
        });
    }
}
