/*
 * Shows a modal warning with a fixed title from any thread, so a caller outside the Swing thread
 * blocks until the dialog closes.
 */
package cl.selravik.fingerprints;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Avisos modales. Se puede llamar desde cualquier hilo: fuera del hilo de Swing espera a que el
 * usuario cierre el aviso.
 */
public class MessageBox {

    public static void Warning(String mensaje) {
        Runnable aviso = () -> JOptionPane.showMessageDialog(null, mensaje, "Staff Attendance",
                JOptionPane.WARNING_MESSAGE);
        // invokeAndWait cannot be called from the event dispatch thread, so on that thread the
        // dialog runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            aviso.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(aviso);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
