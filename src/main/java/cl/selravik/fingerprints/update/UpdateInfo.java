package cl.selravik.fingerprints.update;

import java.text.DecimalFormat;

public class UpdateInfo {
    public String version = "";
    public String notas = "";
    /** Marca la actualizacion como obligatoria; se fuerza cuando la version instalada bloquea. */
    public boolean obligatoria = false;
    /**
     * "minima": version minima exigida por el manifiesto.
     * Si la version instalada es MENOR que esta, la aplicacion se bloquea.
     * Vacio significa que nunca se bloquea.
     */
    public String minima = "";
    /** Se llena despues de comparar, no viene del manifiesto. */
    public boolean bloquea = false;

    /** Parche: solo el jar. */
    public Artefacto jar;
    /** Instalador completo. */
    public Artefacto instalador;

    public static class Artefacto {
        public String url = "";
        public String sha256 = "";
        public long size = 0;
        public String argumentos = "/SILENT /SUPPRESSMSGBOXES /NORESTART";

        /**
         * File name taken after the last '/' of the url, with any query string removed. For
         * example, ".../setup.exe?x=1" gives "setup.exe". An empty or failing name falls back to a
         * fixed name.
         */
        public String nombreArchivo() {
            try {
                String limpia = url.split("\\?")[0];
                String nombre = limpia.substring(limpia.lastIndexOf('/') + 1);
                return nombre.isEmpty() ? "StaffAttendance_update" : nombre;
            } catch (Exception e) {
                return "StaffAttendance_update";
            }
        }

        public String tamanoLegible() {
            // Counts whole megabytes, rounded down by integer division, so 5,500,000 bytes shows
            // as "5 MB". An unknown or zero size shows as an empty text.
            if (size <= 0) return "";
            return new DecimalFormat("#,##0").format(size / (1024 * 1024)) + " MB";
        }
    }

    /**
     * An artefact counts only if it has a non-empty url. leerArtefacto has already dropped any
     * artefact that failed the domain or hash checks.
     */
    public boolean tieneParche() {
        return jar != null && jar.url != null && !jar.url.isEmpty();
    }

    public boolean tieneInstalador() {
        return instalador != null && instalador.url != null && !instalador.url.isEmpty();
    }

    @Override
    public String toString() {
        return "UpdateInfo[" + version
                + (tieneParche() ? " jar" : "")
                + (tieneInstalador() ? " setup" : "") + "]";
    }
}
