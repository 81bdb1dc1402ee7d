/*
 * Store timezone record that exposes only gmt, while _id has no getter.
 */
package cl.selravik.fingerprints.Model;

/**
 * Zona horaria de una tienda; gmt es un ID de java.util.TimeZone (p. ej. America/Santiago).
 */
public class Timezone {

    private String _id;
    private String gmt;

    public String getGmt() {
        return gmt;
    }
}
