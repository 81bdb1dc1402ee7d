package cl.selravik.fingerprints.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Busca actualizaciones del sistema contra un manifiesto.
 *
 * El manifiesto publica un "jar" (parche) y, opcionalmente, un
 * "instalador" completo. El parche se aplica con un .bat que reemplaza
 * el jar instalado cuando la app se cierra.
 *
 * Dos reglas:
 *  - version instalada menor a la publicada: avisa y deja actualizar.
 *  - version instalada menor a la "minima" exigida por el manifiesto:
 *    ademas marca la actualizacion como bloqueante.
 */
public class UpdateService {

    private static final Logger logger = LoggerFactory.getLogger(UpdateService.class);
    // Solo se aceptan parches y descargas desde este dominio.
    private static final String DOMINIO_PERMITIDO = ".appupdates.example";
    private static final int TIMEOUT_MS = 20000;

    private final String urlManifiesto;
    private final String versionInstalada;

    public UpdateService(String urlManifiesto, String versionInstalada) {
        this.urlManifiesto = urlManifiesto;
        this.versionInstalada = versionInstalada;
    }

    /**
     * Consulta el manifiesto. Devuelve info si hay version nueva, o si la
     * instalada es menor a la minima (en ese caso la app se bloquea).
     */
    public UpdateInfo buscarActualizacion() {
        // With no manifest configured, update checks are off and this always returns null.
        if (urlManifiesto == null || urlManifiesto.trim().isEmpty()) return null;
        try {
            // A network or JSON failure ends in the catch below, and a non-200 answer makes
            // leerManifiesto return null: either way null is returned, so a broken manifest never
            // blocks the app.
            UpdateInfo info = leerManifiesto();
            if (info == null) return null;
            // Bloqueo por version minima: manda sobre todo lo demas.
            info.bloquea = !info.minima.isEmpty()
                    && compararVersiones(info.minima, versionInstalada) > 0;
            // A blocking result is returned even when the published version is not newer than the
            // installed one.
            if (info.bloquea) info.obligatoria = true; // ni postergar, aunque la version publicada sea igual o menor
            // Sin version nueva ni bloqueo: al dia.
            if (!info.bloquea && compararVersiones(info.version, versionInstalada) <= 0) {
                logger.info("Update: instalada " + versionInstalada
                        + ", publicada " + info.version + " -> al dia");
                return null;
            }
            if (info.bloquea) {
                logger.info("Update: la version instalada " + versionInstalada
                        + " es menor a la minima exigida " + info.minima
                        + " -> se bloquea la aplicacion");
            }
            // La version nueva necesita un artefacto usable para ser ofrecida.
            if (!info.tieneParche() && !info.tieneInstalador()) {
                logger.error("Update: la version " + info.version
                        + " no publica ningun archivo utilizable");
                return null;
            }
            logger.info("Update: hay version nueva " + info.version
                    + " (instalada " + versionInstalada + ")");
            return info;
        } catch (Exception e) {
            logger.info("Update: no se pudo consultar el manifiesto: " + e.toString());
            return null;
        }
    }

    /**
     * Returns null when the response is not HTTP 200 or when the manifest has no "version".
     */
    private UpdateInfo leerManifiesto() throws Exception {
        // Cache-buster por minuto para no quedarse con un manifiesto cacheado.
        String url = urlManifiesto + (urlManifiesto.contains("?") ? "&" : "?")
                + "t=" + (System.currentTimeMillis() / 60000);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("User-Agent", "StaffAttendance/" + versionInstalada);
        int codigo = con.getResponseCode();
        if (codigo != 200) {
            logger.info("Update: el manifiesto respondio HTTP " + codigo);
            return null;
        }
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) leido.write(buf, 0, n);
        }
        JSONObject j = new JSONObject(leido.toString(StandardCharsets.UTF_8));

        UpdateInfo info = new UpdateInfo();
        info.version = j.optString("version", "");
        // Each field accepts a Spanish key first and then an English alias as the fallback.
        info.notas = j.optString("notas", j.optString("notes", ""));
        info.obligatoria = j.optBoolean("obligatoria", j.optBoolean("mandatory", false));
        info.minima = j.optString("minima", j.optString("min_version", "")).trim();
        info.jar = leerArtefacto(j.optJSONObject("jar"));
        // Lookup order for the installer is "instalador", then "installer", then the flat
        // top-level "url" fields below. The first valid one wins.
        info.instalador = leerArtefacto(j.optJSONObject("instalador"));
        if (info.instalador == null) {
            info.instalador = leerArtefacto(j.optJSONObject("installer"));
        }
        // Compatibilidad con el manifiesto de una sola url.
        if (info.instalador == null && !j.optString("url", "").isEmpty()) {
            // Repacks the flat fields into an object so they pass the same url, domain and hash
            // checks as nested artefacts.
            JSONObject plano = new JSONObject();
            plano.put("url", j.optString("url"));
            plano.put("sha256", j.optString("sha256", ""));
            plano.put("size", j.optLong("size", 0));
            plano.put("argumentos", j.optString("argumentos", j.optString("silentArgs", "")));
            info.instalador = leerArtefacto(plano);
        }
        if (info.version.isEmpty()) return null;
        return info;
    }

    /**
     * Lee un artefacto del manifiesto y lo valida: sin url o sha256,
     * con url de otro dominio, se ignora entero.
     */
    private UpdateInfo.Artefacto leerArtefacto(JSONObject j) {
        // Returns null, dropping the whole artefact, if the url is empty, the url is outside the
        // allowed domain, or the sha256 is not 64 hex characters after lowercasing.
        if (j == null) return null;
        String url = j.optString("url", "").trim();
        String sha = j.optString("sha256", "").trim().toLowerCase();
        if (url.isEmpty()) return null;
        if (!urlConfiable(url)) {
            logger.error("Update: URL fuera del dominio permitido, se ignora: " + url);
            return null;
        }
        if (!sha256Valido(sha)) {
            logger.error("Update: artefacto sin sha256 valido, se ignora: " + url);
            return null;
        }
        UpdateInfo.Artefacto a = new UpdateInfo.Artefacto();
        a.url = url;
        a.sha256 = sha;
        a.size = j.optLong("size", 0);
        String args = j.optString("argumentos", j.optString("silentArgs", "")).trim();
        // Los argumentos terminan en un .bat: no se aceptan caracteres especiales de cmd.
        if (!args.isEmpty() && args.matches("(?s).*[&|<>^%\\r\\n].*")) {
            logger.error("Update: argumentos del instalador no permitidos, se usan los de siempre");
            args = "";
        }
        if (!args.isEmpty()) a.argumentos = args;
        return a;
    }

    /**
     * Compara versiones con forma X.Y.Z.
     * Devuelve -1 si a < b, 0 si son iguales y 1 si a > b.
     */
    public static int compararVersiones(String a, String b) {
        // Non-digit and non-dot characters are stripped and missing parts count as 0. So "v1.2"
        // equals "1.2.0", and "1.10" is greater than "1.9".
        String[] pa = normalizar(a);
        String[] pb = normalizar(b);
        int largo = Math.max(pa.length, pb.length);
        for (int i = 0; i < largo; i++) {
            int va = i < pa.length ? parse(pa[i]) : 0;
            int vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static String[] normalizar(String v) {
        // A null version compares as 0. An empty string splits into [""] and parses as 0 too.
        if (v == null) return new String[0];
        return v.trim().replaceAll("[^0-9.]", "").split("\\.");
    }

    /**
     * Any part that cannot be parsed, such as an empty part from "1..2" or an overflowing number,
     * counts as 0.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Solo se acepta https en cualquier subdominio del dominio permitido. */
    public static boolean urlConfiable(String url) {
        try {
            if (url == null) return false;
            URL u = new URL(url);
            if (!"https".equalsIgnoreCase(u.getProtocol())) return false;
            // The host must end with the leading-dot suffix, so "x.appupdates.example" passes. The
            // bare "appupdates.example" does not pass.
            return u.getHost().toLowerCase().endsWith(DOMINIO_PERMITIDO);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sha256Valido(String sha) {
        // Expects lowercase hex. leerArtefacto lowercases the hash before calling this check.
        return sha != null && sha.matches("[0-9a-f]{64}");
    }

    // --- Ubicacion del jar instalado y del lanzador -------------------------
    //
    // El jar instalado vive en una subcarpeta de la raiz y el lanzador
    // (StaffAttendance.exe) en la raiz. Se calcula desde donde corre la app
    // y se valida que exista.

    /** Jar que ejecuta el proceso si corre instalado, o null si corre con el classpath suelto (IDE). */
    public static File jarInstalado() {
        try {
            // Points to the jar file when the app runs packaged, and to a classes directory when
            // it runs from an IDE. The directory fails the isFile check.
            File f = new File(UpdateService.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) return f;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Ejecutable lanzador para reabrir la app tras el reemplazo, o null si no se ubica. */
    public static File lanzador() {
        try {
            // ProcessHandle muestra el ejecutable real que nos abrio: si es el
            // .exe, vale directo. Si es java/javaw, hay que deducir la carpeta.
            String cmd = ProcessHandle.current().info().command().orElse("");
            if (cmd.toLowerCase().endsWith(".exe")) {
                File f = new File(cmd);
                // java.exe and javaw.exe are rejected because reopening the app needs the
                // launcher, not the bare JVM.
                if (f.exists() && !f.getName().equalsIgnoreCase("java.exe")
                        && !f.getName().equalsIgnoreCase("javaw.exe")) return f;
            }
            File jar = jarInstalado();
            if (jar == null) return null;
            File appDir = jar.getParentFile();          // carpeta del jar
            // Assumes the layout <raiz>/<subfolder>/app.jar, with the launcher in <raiz>.
            File raiz = appDir.getParentFile();         // <raiz>
            File exe = new File(raiz, "StaffAttendance.exe");
            return exe.exists() ? exe : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean esWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Hay con que aplicar el parche por .bat en este equipo? */
    public boolean puedeParchear(UpdateInfo info) {
        return esWindows() && info != null && info.tieneParche()
                && jarInstalado() != null && lanzador() != null;
    }

    /** Texto claro del motivo cuando no se puede parchear (para el error al usuario). */
    public String diagnosticoParche(UpdateInfo info) {
        // Checks the same conditions as puedeParchear, and returns null exactly when
        // puedeParchear would be true.
        if (info == null || !info.tieneParche()) return "Esta versión no publicó el archivo de actualización rápida.";
        if (!esWindows()) return "La actualización automática solo aplica a la versión de Windows.";
        if (jarInstalado() == null) return "Esta copia se está ejecutando sin instalar (desde el entorno de desarrollo), así que no puede reemplazarse sola. Ejecute la aplicación instalada.";
        if (lanzador() == null) return "No se encontró el ejecutable de la aplicación instalada para volver a abrirla.";
        return null;
    }

    // --- Descarga verificada por hash --------------------------------------

    public interface ProgresoDescarga {
        void avance(long leidos, long total);
        boolean cancelado();
    }

    /**
     * Descarga el artefacto a un archivo TEMPORAL y lo acepta solo si su
     * SHA-256 coincide con el del manifiesto. Si no coincide, se descarta
     * (nunca se instala algo no verificado).
     */
    public File descargar(UpdateInfo.Artefacto artefacto, ProgresoDescarga progreso) throws Exception {
        if (artefacto == null) throw new Exception("No hay archivo para descargar");
        // These checks repeat the manifest validation, because artefacto is a public mutable
        // object that could have changed since it was read.
        if (!urlConfiable(artefacto.url))
            throw new Exception("La dirección de descarga no es de appupdates.example");
        if (!sha256Valido(artefacto.sha256))
            throw new Exception("La versión publicada no trae firma sha256");

        File carpeta = new File(System.getProperty("java.io.tmpdir"), "StaffAttendanceUpdate");
        if (!carpeta.exists() && !carpeta.mkdirs())
            throw new Exception("No se pudo crear la carpeta temporal de descarga");
        File destino = new File(carpeta, artefacto.nombreArchivo());
        // Data is written to "<name>.part", and only a hash-verified file is renamed to the final
        // name. A stale partial file from an earlier attempt is deleted first.
        File parcial = new File(carpeta, artefacto.nombreArchivo() + ".part");
        if (parcial.exists()) parcial.delete();

        HttpURLConnection con = (HttpURLConnection) new URL(artefacto.url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        // The read timeout is 60 s instead of 20 s because installers are large and one slow read
        // should not abort the download.
        con.setReadTimeout(60000);
        con.setRequestProperty("User-Agent", "StaffAttendance/" + versionInstalada);
        int codigo = con.getResponseCode();
        if (codigo != 200) throw new Exception("El servidor de descargas respondió HTTP " + codigo);
        long total = con.getContentLengthLong();
        // total is used only for progress. It may end up 0 when neither the server nor the
        // manifest gives a size.
        if (total <= 0) total = artefacto.size;

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long leidos = 0;
        try (InputStream in = con.getInputStream();
             FileOutputStream out = new FileOutputStream(parcial)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation is checked once per 64 KB chunk. The partial file is closed before
                // deleting it so the delete can succeed on Windows.
                if (progreso != null && progreso.cancelado()) {
                    out.close();
                    parcial.delete();
                    throw new Exception("Descarga cancelada");
                }
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                leidos += n;
                if (progreso != null) progreso.avance(leidos, total);
            }
        }
        String hash = aHex(md.digest());
        if (!hash.equalsIgnoreCase(artefacto.sha256)) {
            parcial.delete();
            throw new Exception("El archivo descargado no coincide con la firma publicada. "
                    + "Se descartó por seguridad.");
        }
        // If an old file with the same name cannot be deleted, the download gets a timestamped
        // name instead of failing.
        if (destino.exists() && !destino.delete()) {
            destino = new File(carpeta, System.currentTimeMillis() + "_" + artefacto.nombreArchivo());
        }
        if (!parcial.renameTo(destino)) throw new Exception("No se pudo preparar el archivo descargado");
        logger.info("Update: descarga verificada -> " + destino.getAbsolutePath()
                + " (" + leidos + " bytes)");
        return destino;
    }

    private static String aHex(byte[] datos) {
        StringBuilder sb = new StringBuilder();
        for (byte b : datos) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // --- Aplicar el parche del jar -----------------------------------------

    /**
     * Reemplaza el jar por el descargado con un .bat que reintenta hasta
     * que la app suelte el archivo. El backup del jar anterior queda junto
     * al instalado. Solo prepara y lanza el .bat; el llamador debe cerrar la app.
     */
    public boolean aplicarParcheJar(File nuevoJar, UpdateInfo info) throws Exception {
        File instalado = jarInstalado();
        File exe = lanzador();
        if (instalado == null || exe == null || nuevoJar == null || !nuevoJar.exists()) {
            throw new Exception("No se encontró la instalación que hay que actualizar en este equipo.");
        }
        if (!esWindows()) throw new Exception("La actualización automática solo aplica a Windows.");
        // Se valida el jar antes de lanzar el reemplazo: una descarga
        // incorrecta se rechaza aca, sin tocar la instalacion.
        validarJar(nuevoJar, info != null ? info.version : null);
        try {
            File bat = new File(nuevoJar.getParentFile(), "aplicar_update.bat");
            String log = new File(instalado.getParentFile(), "update_jar.log").getAbsolutePath();
            // Written in windows-1252, and chcp 1252 makes cmd read the lines after it in that code
            // page (not the OEM one), so accented characters in the paths come through.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(bat), "windows-1252"))) {
                pw.println("@echo off");
                pw.println("chcp 1252 >nul");
                pw.println("setlocal");
                pw.println("set ORIGEN=" + nuevoJar.getAbsolutePath());
                pw.println("set DESTINO=" + instalado.getAbsolutePath());
                pw.println("set APP=" + exe.getAbsolutePath());
                pw.println("set LOG=" + log);
                pw.println("echo [%date% %time%] actualizando a  > \"%LOG%\"");
                // Respaldo del jar que funciona, para poder volver atras si falla.
                pw.println("copy /y \"%DESTINO%\" \"%DESTINO%.bak\" >nul 2>&1");
                pw.println("set INTENTOS=0");
                pw.println(":reintentar");
                // ping -n 3 is used as a delay of about 2 seconds. With 20 attempts, the script
                // waits about 40 s for the app to release the jar.
                pw.println("ping -n 3 127.0.0.1 >nul");
                pw.println("copy /y \"%ORIGEN%\" \"%DESTINO%\" >nul 2>&1");
                pw.println("if not errorlevel 1 goto ok");
                pw.println("set /a INTENTOS+=1");
                pw.println("echo intento %INTENTOS% fallido, el archivo sigue en uso >> \"%LOG%\"");
                pw.println("if %INTENTOS% lss 20 goto reintentar");
                pw.println("echo NO se pudo reemplazar el jar; queda la version anterior >> \"%LOG%\"");
                pw.println("goto fin");
                pw.println(":ok");
                pw.println("echo jar reemplazado ok >> \"%LOG%\"");
                // The app is reopened only after a successful copy. On failure the script ends
                // without restarting it.
                pw.println("start \"\" \"%APP%\"");
                pw.println(":fin");
                // The downloaded jar is deleted on both paths, success and failure.
                pw.println("del \"%ORIGEN%\" >nul 2>&1");
                pw.println("endlocal");
            }
            new ProcessBuilder("cmd", "/c", bat.getAbsolutePath()).start();
            logger.info("Update: parche lanzado, se reemplaza " + instalado.getAbsolutePath()
                    + " al cerrar la app");
            return true;
        } catch (Exception e) {
            logger.error("Update: no se pudo preparar el parche: " + e.toString());
            throw new Exception("No se pudo preparar el reemplazo del programa: " + e.getMessage());
        }
    }

    /**
     * Verifica que el jar contenga la aplicacion y que su version sea la
     * anunciada. Es un chequeo de deteccion: no autentica al autor.
     */
    public static void validarJar(File jar, String versionEsperada) throws Exception {
        // Every failure, including the version mismatch below, is rethrown wrapped in a single
        // user-facing message.
        try (ZipFile zip = new ZipFile(jar)) {
            if (zip.getEntry("cl/selravik/fingerprints/App.class") == null)
                throw new Exception("el archivo no contiene la aplicación");
            ZipEntry props = zip.getEntry("application.properties");
            if (props == null) throw new Exception("el archivo no trae application.properties");
            Properties p = new Properties();
            try (InputStream in = zip.getInputStream(props)) { p.load(in); }
            String versionDelJar = p.getProperty("staffattendance.version", "").trim();
            // The version check is skipped when no version is expected. An exact string match is
            // required, so "1.2" is not accepted for "1.2.0".
            if (versionEsperada != null && !versionEsperada.trim().isEmpty()
                    && !versionEsperada.trim().equals(versionDelJar)) {
                throw new Exception("el archivo dice ser la versión " + versionDelJar
                        + " y el servidor anunció la " + versionEsperada);
            }
        } catch (Exception e) {
            throw new Exception("El archivo descargado no es una versión válida de Staff Attendance ("
                    + e.getMessage() + "). No se instaló nada.");
        }
    }

    // --- Instalador completo -----------------------------------------------

    /** Lanza el setup (ya descargado y verificado) mediante un .bat. */
    public boolean ejecutarInstalador(File instalador, UpdateInfo.Artefacto artefacto) {
        try {
            if (instalador == null || !instalador.exists()) return false;
            if (!esWindows()) {
                logger.info("Update: la instalación automática solo aplica a Windows");
                return false;
            }
            File bat = new File(instalador.getParentFile(), "lanzar_update.bat");
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(bat), "windows-1252"))) {
                pw.println("@echo off");
                pw.println("chcp 1252 >nul");
                // argumentos are appended unquoted to the start line. The only filtering of cmd
                // metacharacters happens in leerArtefacto.
                pw.println("start \"\" \"" + instalador.getAbsolutePath() + "\" " + artefacto.argumentos);
            }
            new ProcessBuilder("cmd", "/c", bat.getAbsolutePath()).start();
            logger.info("Update: instalador lanzado (" + artefacto.argumentos + ")");
            return true;
        } catch (Exception e) {
            logger.error("Update: no se pudo lanzar el instalador: " + e.toString());
            return false;
        }
    }

}
