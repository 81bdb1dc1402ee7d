/*
 * Checks the kiosk's path for a reader serial the server has no record of. With ApiStandIn running
 * and a sensor folder named DP-0777 plugged in, App.main must show the "Lector no registrado"
 * dialog carrying that serial. The test then creates the reader record on the server for store
 * ST-001 and presses Reintentar. It expects the kiosk window to open with the footer naming that
 * store, so the retry reads the reader from the server again.
 */
package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.conectarLector;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cl.selravik.fingerprints.BD.CommonApi;

import java.awt.Container;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kiosk started on a reader the server does not know yet. */
class KioskNewReaderTest {

    private static ApiStandIn api;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        api = new ApiStandIn(tmp).start();
        // The serial is the folder name, and the sensor has to be plugged in before App.main runs
        // in the test.
        conectarLector("DP-0777");
    }

    @AfterAll
    static void terminar() throws Exception {
        api.stop();
    }

    @Test
    void lectorNoRegistradoSigueAlReintentarCuandoYaEstaRegistrado() throws Exception {
        App.main(new String[0]);
        esperar("the unregistered reader dialog", () -> ventana("Lector no registrado") != null);
        Container dialogo = (Container) ventana("Lector no registrado");
        assertNotNull(buscar(dialogo, JTextField.class, c -> "DP-0777".equals(c.getText())));

        // Registered meanwhile on the web platform, in store ST-001.
        new CommonApi(null).add(new JSONObject().put("_id", "DP-0777").put("idStore", "ST-001").toMap(), "reader",
                "DP-0777");
        // The click is only queued, so the test thread goes on polling with esperar instead of
        // waiting for the button's handler to finish.
        SwingUtilities.invokeLater(
                () -> buscar(dialogo, AbstractButton.class, b -> "Reintentar".equals(b.getText())).doClick());
        esperar("the kiosk window", () -> ventana("Staff Attendance v" + Utils.getVersion()) != null);
        Container kiosco = (Container) ventana("Staff Attendance v" + Utils.getVersion());
        esperar("the reader's store", () -> buscar(kiosco, JLabel.class,
                l -> " | Tienda: Tienda Providencia".equals(l.getText())) != null);
    }
}
