/*
 * Loads the bundled application.properties once at class load and lets Java system properties
 * override each key. Every config getter goes through config, so a missing key yields an empty
 * string instead of null. gmtTiendaToGMT shifts an instant into store wall-clock time kept as a
 * GMT value. getDigitoVerificador and rutFormateado compute and print RUT check digits.
 */
package cl.selravik.fingerprints;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Configuracion de la aplicacion (application.properties dentro del jar) y funciones comunes.
 * Una propiedad de sistema Java con la misma clave reemplaza el valor del archivo; asi se apunta
 * la aplicacion a otro servidor sin tocar el jar.
 */
public class Utils {

    private static final Properties CONFIG = new Properties();

    static {
        // A missing resource leaves the properties empty, and a load error is printed, not thrown.
        // The class still initializes, and each key resolves to empty unless it is set as a system
        // property.
        try (InputStream in = Utils.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                CONFIG.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String config(String clave) {
        // Looks in the system properties first, then the file, then falls back to empty text. For
        // example, -Dstaffattendance.api.url on the command line wins over the bundled value.
        return System.getProperty(clave, CONFIG.getProperty(clave, ""));
    }

    public String getURL() {
        return config("staffattendance.api.url");
    }

    public String getAuthEndpoint() {
        return config("staffattendance.auth.endpoint");
    }

    public String getAuthClientId() {
        return config("staffattendance.auth.clientId");
    }

    public String getAuthClientSecret() {
        return config("staffattendance.auth.clientSecret");
    }

    public static String getVersion() {
        return config("staffattendance.version");
    }

    public static String getUrlAyuda() {
        return config("staffattendance.help.url");
    }

    public static String getUrlManifiestoUpdate() {
        return config("staffattendance.update.manifest");
    }

    /**
     * Hora de la tienda escrita como GMT: suma al instante el desfase de la zona en ese momento.
     */
    public static long gmtTiendaToGMT(long millis, TimeZone tz) {
        // TimeZone.getOffset includes daylight saving at that instant. For a zone at UTC-3, the
        // result is millis - 10800000.
        return millis + tz.getOffset(millis);
    }

    /** Digito verificador del RUT (modulo 11): "K" para 10 y "0" para 11. */
    public static String getDigitoVerificador(int rut) {
        int suma = 0;
        int factor = 2;
        // Walks the digits from the right with factors 2 through 7, then starts again at 2.
        // Example: 6 gives suma 12, 12 % 11 = 1 and dv 10, so "K". For 0 or a negative RUT the
        // loop never runs, dv is 11 and the result is "0".
        for (int r = rut; r > 0; r /= 10) {
            suma += (r % 10) * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int dv = 11 - (suma % 11);
        return dv == 10 ? "K" : dv == 11 ? "0" : String.valueOf(dv);
    }

    /** RUT con puntos y digito verificador, p. ej. 12345678 da "12.345.678-5". */
    public static String rutFormateado(int rut) {
        // %,d with Locale.ROOT groups thousands with commas, which are then turned into dots. For
        // example, 6 gives "6-K".
        return String.format(Locale.ROOT, "%,d", rut).replace(",", ".") + "-" + getDigitoVerificador(rut);
    }

    public static boolean correoValido(String correo) {
        return correo != null && correo.trim().matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    }
}
