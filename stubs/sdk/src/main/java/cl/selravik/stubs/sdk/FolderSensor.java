// Stand-in for the fingerprint readers' SDKs (DigitalPersona, ZKTeco): the code both stand-ins share.
package cl.selravik.stubs.sdk;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

/**
 * Un sensor es una carpeta (nombrada por una propiedad del sistema): esta conectado mientras la
 * carpeta existe, su numero de serie es el nombre de la carpeta y un dedo es un archivo de imagen
 * dejado en ella. Las caracteristicas de una huella son la imagen reducida a 16x16 grises.
 */
public final class FolderSensor {

    /** Cantidad de caracteristicas de un template (16 x 16). */
    public static final int FEATURES = 256;

    private static final int LADO = 16;
    // Un archivo recien escrito espera un momento, para no leerlo a medio copiar.
    private static final long ASENTAR_MS = 100;

    private FolderSensor() {
    }

    /** La carpeta del sensor, o null si la propiedad no esta definida. */
    public static File folder(String property) {
        String p = System.getProperty(property);
        return p == null || p.isBlank() ? null : new File(p).getAbsoluteFile();
    }

    public static boolean connected(File dir) {
        return dir != null && dir.isDirectory();
    }

    /**
     * Toma el archivo mas antiguo (por fecha de modificacion y luego nombre), lo borra y devuelve
     * sus pixeles grises de 8 bits en w x h; null si no hay dedo. Un archivo que no es imagen se
     * borra y se salta. Los archivos ocultos (".algo") se ignoran.
     */
    public static byte[] take(File dir, int w, int h) {
        long limite = System.currentTimeMillis() - ASENTAR_MS;
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && f.lastModified() <= limite);
        if (files == null)
            return null;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File f : files) {
            BufferedImage img;
            try {
                img = ImageIO.read(f);
            } catch (IOException e) {
                img = null;
            }
            if (!f.delete())
                continue;
            if (img != null)
                return gray(img, w, h);
            System.err.println("Sensor " + dir.getName() + ": " + f.getName() + " no es una imagen, se descarta");
        }
        return null;
    }

    private static byte[] gray(BufferedImage src, int w, int h) {
        BufferedImage g = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2 = g.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(src, 0, 0, w, h, null);
        g2.dispose();
        return ((DataBufferByte) g.getRaster().getDataBuffer()).getData();
    }

    /** La imagen gris w x h reducida a 16x16 (promedio de cada celda). */
    public static byte[] features(byte[] gray, int w, int h) {
        byte[] out = new byte[FEATURES];
        for (int cy = 0; cy < LADO; cy++) {
            for (int cx = 0; cx < LADO; cx++) {
                int x0 = cx * w / LADO, x1 = Math.max(x0 + 1, (cx + 1) * w / LADO);
                int y0 = cy * h / LADO, y1 = Math.max(y0 + 1, (cy + 1) * h / LADO);
                long suma = 0;
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++)
                        suma += gray[y * w + x] & 0xFF;
                out[cy * LADO + cx] = (byte) Math.round((double) suma / ((x1 - x0) * (y1 - y0)));
            }
        }
        return out;
    }

    /** Correlacion de Pearson de las caracteristicas que empiezan en offA y offB; 0 si una es plana. */
    public static double pearson(byte[] a, int offA, byte[] b, int offB) {
        double sa = 0, sb = 0;
        for (int i = 0; i < FEATURES; i++) {
            sa += a[offA + i] & 0xFF;
            sb += b[offB + i] & 0xFF;
        }
        double ma = sa / FEATURES, mb = sb / FEATURES, cov = 0, va = 0, vb = 0;
        for (int i = 0; i < FEATURES; i++) {
            double da = (a[offA + i] & 0xFF) - ma, db = (b[offB + i] & 0xFF) - mb;
            cov += da * db;
            va += da * da;
            vb += db * db;
        }
        return va == 0 || vb == 0 ? 0 : cov / Math.sqrt(va * vb);
    }

    /** Promedio de las caracteristicas de varios templates, todas desde el mismo offset. */
    public static byte[] average(int off, byte[]... templates) {
        byte[] out = new byte[FEATURES];
        for (int i = 0; i < FEATURES; i++) {
            int suma = 0;
            for (byte[] t : templates)
                suma += t[off + i] & 0xFF;
            out[i] = (byte) Math.round((double) suma / templates.length);
        }
        return out;
    }
}
