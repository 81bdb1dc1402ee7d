/*
 * Helpers the kiosk tests use to act on screen and at the sensor from the test thread. buscar
 * walks component trees, ventana finds showing windows by title, and esperar polls a condition for
 * up to 30 s. The sensor is a folder named by its serial, whose path goes into the
 * digitalpersona.sensor system property; soltar puts a finger there by moving a generated image
 * into it. Clicks that open further windows are queued with invokeLater so the test thread stays
 * free to poll for them.
 */
package cl.selravik.fingerprints;

import cl.selravik.fingerprints.ui.ConfirmDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** What the tests do on screen and at the stand-in sensor, as a user would. */
public class Pantalla {

    /** The first component of that type below c that passes p, or null. */
    public static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> p) {
        // The search is depth-first in component order, and a matching container is returned
        // before its children are searched.
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo) && p.test(tipo.cast(hijo)))
                return tipo.cast(hijo);
            if (hijo instanceof Container) {
                T t = buscar((Container) hijo, tipo, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The showing dialog or frame with that title, or null. */
    public static Window ventana(String titulo) {
        // Only showing windows count, so a disposed or hidden window reads as null, which lets
        // tests wait for one to close.
        for (Window w : Window.getWindows())
            if (w.isShowing() && (w instanceof Dialog && titulo.equals(((Dialog) w).getTitle())
                    || w instanceof Frame && titulo.equals(((Frame) w).getTitle())))
                return w;
        return null;
    }

    public static void esperar(String que, Callable<Boolean> condicion) throws Exception {
        // The condition runs on the calling thread every 100 ms, and an exception from it ends the
        // wait at once.
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("timed out waiting for " + que);
            Thread.sleep(100);
        }
    }

    /** Types the RUT in the kiosk and presses Ingresar; returns the key dialog that opens. */
    public static JDialog ingresarRut(Container kiosco, String rut) throws Exception {
        // JPasswordField is a JTextField, hence the exclusion that reaches the RUT field. The text
        // is set with invokeAndWait so it is in place before the click is queued.
        SwingUtilities.invokeAndWait(() -> buscar(kiosco, JTextField.class, c -> !(c instanceof JPasswordField))
                .setText(rut));
        SwingUtilities.invokeLater(() -> buscar(kiosco, AbstractButton.class, b -> "Ingresar".equals(b.getText()))
                .doClick());
        esperar("the key dialog", () -> ventana("Ingreso por clave") != null);
        return (JDialog) ventana("Ingreso por clave");
    }

    public static void clave(JDialog dialogo, String clave) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            buscar(dialogo, JPasswordField.class, c -> true).setText(clave);
            buscar(dialogo, AbstractButton.class, b -> "Confirmar".equals(b.getText())).doClick();
        });
    }

    /** Answers the showing ConfirmDialog (such as "¿otro dedo?") with the button of that text. */
    public static void responder(String boton) throws Exception {
        // A one-slot array lets the lambda pass the found button out; the last showing
        // ConfirmDialog with that button wins.
        AbstractButton[] b = new AbstractButton[1];
        esperar("the question", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof ConfirmDialog && w.isShowing())
                    b[0] = buscar(w, AbstractButton.class, x -> boton.equals(x.getText()));
            return b[0] != null;
        });
        SwingUtilities.invokeLater(b[0]::doClick);
    }

    /** Presses the button of the JOptionPane message that shows, once one does. */
    public static void aceptarAviso() throws Exception {
        AbstractButton[] ok = new AbstractButton[1];
        esperar("a message", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && buscar((JDialog) w, JOptionPane.class, p -> true) != null)
                    ok[0] = buscar((JDialog) w, AbstractButton.class, b -> true);
            return ok[0] != null;
        });
        SwingUtilities.invokeLater(ok[0]::doClick);
    }

    /**
     * Plugs in a DigitalPersona stand-in reader with that serial: a new folder, kept after the test
     * (removing it while a program runs unplugs the reader).
     */
    public static Path conectarLector(String serial) throws Exception {
        // The serial is the name of a folder inside a new temp folder. The property is JVM-wide,
        // so each call replaces the previous reader.
        Path sensor = Files.createDirectories(Files.createTempDirectory("sensor").resolve(serial));
        System.setProperty("digitalpersona.sensor", sensor.toString());
        return sensor;
    }

    /**
     * Puts a finger on the stand-in sensor: an image of gray blocks drawn from the seed (same seed,
     * same finger), moved into the sensor folder whole; fingers are taken in the order given.
     */
    public static void soltar(Path sensor, int semilla) throws Exception {
        // The image is 160 by 160 pixels, split into an 8 by 8 grid of 20-pixel blocks, each with
        // one gray level from 0 to 255 drawn from Random(semilla).
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_BYTE_GRAY);
        Random r = new Random(semilla);
        for (int by = 0; by < 8; by++)
            for (int bx = 0; bx < 8; bx++) {
                int gris = r.nextInt(256);
                for (int y = by * 20; y < by * 20 + 20; y++)
                    for (int x = bx * 20; x < bx * 20 + 20; x++)
                        img.getRaster().setSample(x, y, 0, gris);
            }
        // Written first next to the sensor folder, outside it, then moved in under a name made
        // unique by nanoTime.
        Path tmp = sensor.resolveSibling("dedo.png");
        ImageIO.write(img, "png", tmp.toFile());
        Files.move(tmp, sensor.resolve("dedo-" + System.nanoTime() + ".png"));
        Thread.sleep(20);
    }
}
