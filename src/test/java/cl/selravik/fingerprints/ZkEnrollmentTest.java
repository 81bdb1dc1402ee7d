package cl.selravik.fingerprints;

import static cl.selravik.fingerprints.Pantalla.buscar;
import static cl.selravik.fingerprints.Pantalla.esperar;
import static cl.selravik.fingerprints.Pantalla.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.ZkReaderImpl;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enrolamiento ZKTeco como lo abre EnrollmentApp: colaborador fijado, lector y API simulados. */
class ZkEnrollmentTest {

    private static ApiStandIn standIn;
    private static CommonApi api;
    private static Path sensor;
    private static ZkReaderImpl lector;

    @BeforeAll
    static void iniciar(@TempDir Path tmp) throws Exception {
        sensor = tmp.resolve("ZK-0001");
        // The folder must exist before any capture. The ZKTeco SDK used here counts a sensor as
        // connected only while its folder is a directory, and it reports the folder name as the
        // serial number.
        assertTrue(sensor.toFile().mkdirs());
        System.setProperty("zkteco.sensor", sensor.toString());
        standIn = new ApiStandIn(tmp).start();
        api = new CommonApi(null);
        lector = new ZkReaderImpl();
    }

    @AfterAll
    static void terminar() throws Exception {
        ZkEnrollment.setTargetUser(null);
        System.clearProperty("zkteco.sensor");
        standIn.stop();
    }

    @Test
    void guardaElCorreoEscritoParaUnColaboradorSinCorreo() throws Exception {
        // Elena Vidal no tiene correo: la pantalla lo pide al abrir
        ZkEnrollment.setTargetUser(api.getUsuarioRut(44444444));
        // Queued without waiting, so this thread stays free to find and drive the dialog that Run
        // opens.
        SwingUtilities.invokeLater(() -> ZkEnrollment.Run(lector, api));
        Pantalla.aceptarAviso();
        JDialog dlg = abrir();
        SwingUtilities.invokeAndWait(() -> buscar(dlg, JTextField.class, c -> true).setText("elena@example.cl"));
        // Three drops, the number of captures that DBMerge joins into one template.
        for (int i = 0; i < 3; i++)
            Pantalla.soltar(sensor, 8);
        Pantalla.responder("No, terminar");
        esperar("el cierre", () -> !dlg.isDisplayable());
        JSONObject elena = null;
        for (Object u : standIn.state().getJSONArray("users"))
            if (((JSONObject) u).getInt("rut") == 44444444)
                elena = (JSONObject) u;
        assertEquals("elena@example.cl", elena.getString("email"));
        assertTrue(elena.getBoolean("enrolled"));
        assertEquals(1, api.getFingerprintsByRut(44444444).size());
    }

    @Test
    void cerrarConLaXDejaDeLeerElSensor() throws Exception {
        // No notice is accepted here, so for this user the dialog is expected to open directly.
        ZkEnrollment.setTargetUser(api.getUsuarioRut(12345678));
        SwingUtilities.invokeLater(() -> ZkEnrollment.Run(lector, api));
        JDialog dlg = abrir();
        SwingUtilities.invokeLater(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
        esperar("el cierre", () -> !dlg.isDisplayable());

        Pantalla.soltar(sensor, 9);
        // This is longer than the 100 ms a new file must age before FolderSensor.take accepts it.
        // A reader still polling would have taken and deleted the file by now.
        Thread.sleep(1500);
        File[] dedos = sensor.toFile().listFiles();
        assertEquals(1, dedos.length, "nadie toma el dedo después de cerrar");
        // Removes the unused finger so the shared sensor folder is empty again for the other test.
        assertTrue(dedos[0].delete());
    }

    private static JDialog abrir() throws Exception {
        esperar("la ventana de enrolamiento", () -> ventana("Enrolamiento ZKTeco") != null);
        return (JDialog) ventana("Enrolamiento ZKTeco");
    }
}
