/*
 * Starts the real enrollment station through EnrollmentApp.main once for the class, with
 * ApiStandIn running and reader DP-0001 connected through Pantalla.conectarLector, and finds its
 * window by the versioned title. The test types RUTs into the text field and clicks Buscar on the
 * Swing thread, then waits for the label each case yields: a bad format, an unknown RUT, a
 * collaborator of another client, and one of the reader's own client, for whom the enroll button
 * becomes enabled.
 */
package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.conectarLector;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The enrollment station started through its main, on the DigitalPersona reader DP-0001 of client CL-001. */
class EnrollmentAppTest {

    private static ApiStandIn api;
    private static JFrame estacion;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        // The server and its URL properties must be ready before main runs, since the station
        // shows the reader's client name from the API.
        api = new ApiStandIn(tmp).start();
        conectarLector("DP-0001");
        EnrollmentApp.main(new String[0]);
        String titulo = "Staff Attendance - Enrolamiento Centralizado v" + Utils.getVersion();
        // The window appears some time after main returns, so the lookup is polled.
        esperar("the enrollment station", () -> ventana(titulo) != null);
        estacion = (JFrame) ventana(titulo);
    }

    @AfterAll
    static void terminar() throws Exception {
        api.stop();
    }

    @Test
    void buscaPorRutSoloColaboradoresDelClienteDelLector() throws Exception {
        assertNotNull(texto("Lector conectado: DigitalPersona | ID: DP-0001 | Cliente: Comercial Andes SpA"));
        AbstractButton enrolar = buscar(estacion, AbstractButton.class,
                b -> "Abrir Panel de Enrolamiento".equals(b.getText()));

        buscarRut("12.345.678-K");
        esperar("the invalid RUT message", () -> texto("RUT inválido. Ingrese solo números.") != null);
        buscarRut("99999999");
        esperar("the not found message", () -> texto("Colaborador no encontrado.") != null);
        buscarRut("33333333");
        esperar("the other client message", () -> texto("Colaborador: Diego Muñoz") != null);
        assertTrue(buscar(estacion, JLabel.class, l -> l.getText().contains("pertenece a otro cliente")) != null);
        // The button must still be disabled when the collaborator belongs to another client.
        assertFalse(enrolar.isEnabled());

        buscarRut("11111111");
        esperar("the collaborator", () -> texto("Colaborador: Bruno Soto") != null);
        assertNotNull(texto("Tienda Asignada: Tienda Providencia"));
        // Enabling the button can come after the labels change, so it is waited for rather than
        // read once.
        esperar("the enroll button", enrolar::isEnabled);
    }

    private static void buscarRut(String rut) throws Exception {
        // invokeAndWait runs the typing and the click on the Swing thread and returns only after
        // both, before the waits start polling.
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first JTextField that buscar finds in the window.
            buscar(estacion, JTextField.class, c -> true).setText(rut);
            buscar(estacion, AbstractButton.class, b -> "Buscar".equals(b.getText())).doClick();
        });
    }

    private static JLabel texto(String texto) {
        return buscar(estacion, JLabel.class, l -> texto.equals(l.getText()));
    }
}
