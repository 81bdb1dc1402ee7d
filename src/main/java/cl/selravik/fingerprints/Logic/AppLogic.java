/*
 * Keeps the kiosk's offline state as AES/GCM-encrypted JSON files and sends HTML emails through
 * CommonApi. Every file goes through escribir and leer, which wrap generateEncryptedFile and
 * decodeEncryptedFile. While online, backups of users, fingerprints and the store are written.
 * Offline, they are loaded back into the caller's maps and into App's contingency statics. Pending
 * marks and emails are read, changed and rewritten under one lock per file, and a separate lock
 * per queue keeps two send runs apart. Sending happens outside the file lock, and the file is
 * re-read before the sent items are removed.
 */
package cl.selravik.fingerprints.Logic;

import cl.selravik.fingerprints.App;
import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.Attendance;
import cl.selravik.fingerprints.Model.Client;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.Store;
import cl.selravik.fingerprints.Model.Timezone;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;
import cl.selravik.fingerprints.Utils;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capa operativa del kiosco: respaldos locales cifrados, marcas y correos pendientes del modo
 * contingencia, comprobantes y correos de autorizacion.
 *
 * Todos los archivos viven en userDir y tienen el mismo formato: IV aleatorio de 12 bytes y luego
 * el contenido cifrado con AES/GCM (incluye la etiqueta de 16 bytes). El contenido es JSON (Gson).
 */
public class AppLogic {

    private static final Logger logger = LoggerFactory.getLogger(AppLogic.class);

    /**
     * Each name is appended directly to userDir, so renaming a constant leaves files already on
     * disk unread.
     */
    private static final String ARCHIVO_USUARIOS = "respaldo_usuarios.dat";
    private static final String ARCHIVO_HUELLAS = "respaldo_huellas.dat";
    private static final String ARCHIVO_TIENDA = "respaldo_tienda.dat";
    private static final String ARCHIVO_MARCAS_PENDIENTES = "marcas_pendientes.dat";
    private static final String ARCHIVO_CORREOS_PENDIENTES = "correos_pendientes.dat";

    /** Direccion de soporte, la misma que muestra el dialogo Acerca de. */
    private static final String CORREO_SOPORTE = "info@asistencia.example";

    private static final String TRANSFORMACION = "AES/GCM/NoPadding";
    /**
     * These sizes define the file layout, and decodeEncryptedFile splits files by exactly these
     * numbers. Changing either one makes existing files unreadable.
     */
    private static final int LARGO_IV = 12;
    private static final int BITS_TAG = 128;
    /** Texto fijo del que se deriva la clave (SHA-256) de los archivos locales. */
    private static final String SEMILLA_CLAVE = "StaffAttendance|archivos-locales|v1";

    private final CommonApi commonApi;
    private final String userDir;
    /**
     * Gson maps JSON keys to field names, so renaming a model field changes the stored format.
     */
    private final Gson gson = new Gson();

    // Un candado por archivo pendiente; otro evita dos envios simultaneos de la misma cola.
    private final Object lockMarcas = new Object();
    private final Object lockCorreos = new Object();
    /**
     * Send locks are always taken before the file lock of the same queue. Adders take only the
     * file lock, so no two threads wait on these locks in opposite order.
     */
    private final Object lockEnvioMarcas = new Object();
    private final Object lockEnvioCorreos = new Object();

    /** Tienda, cliente y zona horaria del lector, guardados juntos en ARCHIVO_TIENDA. */
    private static class RespaldoTienda {
        /**
         * Gson stores these by field name, so renaming a field stops existing store backups from
         * loading it.
         */
        Store store;
        Client client;
        Timezone timezone;
    }

    /**
     * commonApi serves every network call here (lookups, marks and mail). userDir is used as a
     * plain string prefix, not joined as a path.
     */
    public AppLogic(CommonApi commonApi, String userDir) {
        this.commonApi = commonApi;
        // Igual que LocalActivityLog: userDir debe terminar con separador; null es el directorio actual.
        this.userDir = userDir != null ? userDir : "";
    }

    // =========================================================================
    // FORMATO DE ARCHIVO CIFRADO
    // =========================================================================

    private static SecretKeySpec clave() throws GeneralSecurityException {
        // The key is the 32-byte SHA-256 digest of the constant seed, which makes it AES-256 and
        // the same on every run. Files written earlier stay readable as long as the seed text is
        // unchanged.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(SEMILLA_CLAVE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /** Cifra todo el contenido de input y lo escribe en destino (lo reemplaza si existe). */
    public static void generateEncryptedFile(InputStream input, File destino)
            throws IOException, GeneralSecurityException {
        // Reads the whole stream into memory, and the caller keeps ownership of input and must
        // close it.
        byte[] datos = input.readAllBytes();
        byte[] iv = new byte[LARGO_IV];
        // A new random IV on each write keeps every key and IV pair unique, which GCM requires
        // because the key never changes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMACION);
        cipher.init(Cipher.ENCRYPT_MODE, clave(), new GCMParameterSpec(BITS_TAG, iv));
        // Encrypting before opening destino means a cipher failure leaves the existing file
        // untouched. The output is the plaintext plus 16 tag bytes, so a 100-byte JSON becomes a
        // 128-byte file once the IV is added.
        byte[] cifrado = cipher.doFinal(datos);
        try (OutputStream out = new FileOutputStream(destino)) {
            out.write(iv);
            out.write(cifrado);
        }
    }

    /**
     * Descifra un archivo escrito por generateEncryptedFile. Un archivo truncado, dañado o de otro
     * formato lanza una excepcion (GCM verifica la etiqueta); nunca devuelve datos a medias.
     */
    public static byte[] decodeEncryptedFile(InputStream input) throws IOException, GeneralSecurityException {
        byte[] todo = input.readAllBytes();
        // A valid file holds at least the 12-byte IV and the 16-byte tag, 28 bytes in all, even
        // for empty content. Anything shorter fails here with a clear message instead of inside
        // the cipher.
        if (todo.length < LARGO_IV + BITS_TAG / 8)
            throw new IOException("Archivo cifrado incompleto (" + todo.length + " bytes)");
        Cipher cipher = Cipher.getInstance(TRANSFORMACION);
        // The IV is read from the first 12 bytes of the buffer. The rest, ciphertext plus tag, is
        // decrypted and authenticated in one doFinal call.
        cipher.init(Cipher.DECRYPT_MODE, clave(), new GCMParameterSpec(BITS_TAG, todo, 0, LARGO_IV));
        return cipher.doFinal(todo, LARGO_IV, todo.length - LARGO_IV);
    }

    private File archivo(String nombre) {
        // The name is concatenated onto userDir with no separator added.
        return new File(userDir + nombre);
    }

    private void escribir(String nombre, Object contenido) throws IOException, GeneralSecurityException {
        // Writes UTF-8 JSON and replaces the whole file. There is no append, so callers rewrite
        // the full list each time.
        byte[] json = gson.toJson(contenido).getBytes(StandardCharsets.UTF_8);
        generateEncryptedFile(new ByteArrayInputStream(json), archivo(nombre));
    }

    /** Contenido descifrado del archivo; null si no existe. Lanza si no se puede descifrar. */
    private String leer(String nombre) throws IOException, GeneralSecurityException {
        File f = archivo(nombre);
        // A missing file is the normal first-run case and returns null instead of throwing, and
        // callers treat null as no data.
        if (!f.exists())
            return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new String(decodeEncryptedFile(in), StandardCharsets.UTF_8);
        }
    }

    // =========================================================================
    // RESPALDOS LOCALES
    // =========================================================================

    /**
     * Respalda usuarios, huellas y la tienda del lector con su cliente y zona horaria. Lo que no
     * se pudo obtener (lista nula, tienda no encontrada) deja el respaldo anterior intacto.
     */
    public void realizarBackupsLocales(UserList userList, LinkedHashMap<String, Finger> fingerprintList,
            String idStore) {
        // A failure in any step ends the whole backup, so files later in the order (fingerprints,
        // then store) keep their previous content. Errors are only logged.
        try {
            if (userList != null)
                escribir(ARCHIVO_USUARIOS, new ArrayList<>(userList.getAll().values()));
            if (fingerprintList != null)
                escribir(ARCHIVO_HUELLAS, new ArrayList<>(fingerprintList.values()));

            // This is a network lookup. The client and timezone lookups below use the store's ids,
            // and their results are stored as returned, even when null.
            Store store = commonApi.getLocal(idStore);
            if (store != null) {
                RespaldoTienda tienda = new RespaldoTienda();
                tienda.store = store;
                tienda.client = commonApi.getCliente(store.getIdClient());
                tienda.timezone = commonApi.getTimezone(store.getIdTimezone());
                escribir(ARCHIVO_TIENDA, tienda);
            } else {
                logger.warn("Respaldo: no se obtuvo la tienda " + idStore + ", se conserva el respaldo anterior");
            }
            logger.info("Respaldos locales actualizados en " + userDir);
        } catch (Exception e) {
            logger.error("No se pudieron escribir los respaldos locales: " + e);
        }
    }

    /** true si los tres respaldos existen y se pueden descifrar. */
    public boolean verificarArchivosRespaldo() {
        // Only the three backup files are checked, and pending marks and emails are not required.
        for (String nombre : new String[] { ARCHIVO_USUARIOS, ARCHIVO_HUELLAS, ARCHIVO_TIENDA }) {
            try {
                String contenido = leer(nombre);
                // Only checks that decryption succeeds and yields text. The JSON itself is not
                // parsed here.
                if (contenido == null || contenido.isEmpty()) {
                    logger.warn("Respaldo ausente: " + nombre);
                    return false;
                }
            } catch (Exception e) {
                logger.error("Respaldo ilegible " + nombre + ": " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * Llena userList (por RUT en texto) y fingerprintList (por template) desde los respaldos, y
     * deja la tienda, el cliente y la zona horaria en los estaticos de contingencia de App.
     */
    public void cargarDatosDesdeBackup(UserList userList, LinkedHashMap<String, Finger> fingerprintList) {
        try {
            String json = leer(ARCHIVO_USUARIOS);
            if (json != null && userList != null) {
                // Keys follow UserList's convention of the RUT as text, so 12345678 becomes
                // "12345678". Entries are added on top of what the maps already hold, without
                // clearing them first.
                for (User u : gson.fromJson(json, User[].class))
                    userList.set(String.valueOf(u.getRut()), u);
            }
            json = leer(ARCHIVO_HUELLAS);
            if (json != null && fingerprintList != null) {
                // Keyed by template, so two records with the same template collapse into the last
                // one read.
                for (Finger f : gson.fromJson(json, Finger[].class))
                    fingerprintList.put(f.getFingerprint(), f);
            }
            json = leer(ARCHIVO_TIENDA);
            if (json != null) {
                // When the store file exists, all three statics are replaced together. Parts that
                // were null when backed up are set to null.
                RespaldoTienda tienda = gson.fromJson(json, RespaldoTienda.class);
                App.storeContingencia = tienda.store;
                App.clientContingencia = tienda.client;
                App.timezoneContingencia = tienda.timezone;
            }
            logger.info("Datos cargados desde respaldo: " + (userList != null ? userList.getAll().size() : 0)
                    + " usuarios, " + (fingerprintList != null ? fingerprintList.size() : 0) + " huellas");
        } catch (Exception e) {
            // An exception stops loading partway, and whatever was already put into the maps stays
            // there.
            logger.error("No se pudieron cargar los respaldos locales: " + e);
        }
    }

    // =========================================================================
    // MARCAS PENDIENTES (CONTINGENCIA)
    // =========================================================================

    /** Marcas pendientes; un archivo ilegible se registra en el log y se lee como vacio. */
    private List<Attendance> leerMarcas() {
        try {
            String json = leer(ARCHIVO_MARCAS_PENDIENTES);
            // A missing or empty file gives an empty list. The ArrayList wrapper makes the result
            // modifiable, since Arrays.asList is fixed-size.
            if (json != null && !json.isEmpty())
                return new ArrayList<>(Arrays.asList(gson.fromJson(json, Attendance[].class)));
        } catch (Exception e) {
            logger.error("Archivo de marcas pendientes ilegible: " + e);
        }
        // Because an unreadable file reads as empty, the next successful write replaces it with
        // only the new content.
        return new ArrayList<>();
    }

    public void agregaMarcaContingencia(Attendance marca) {
        if (marca == null)
            return;
        synchronized (lockMarcas) {
            try {
                // Reads, changes and rewrites the whole file under lockMarcas, so two concurrent
                // adds cannot drop each other's mark.
                List<Attendance> marcas = leerMarcas();
                marcas.add(marca);
                escribir(ARCHIVO_MARCAS_PENDIENTES, marcas);
                logger.info("Marca en contingencia guardada: " + marca.getIdAttendance() + " (pendientes: "
                        + marcas.size() + ")");
            } catch (Exception e) {
                logger.error("No se pudo guardar la marca en contingencia " + marca.getIdAttendance() + ": " + e);
            }
        }
    }

    private List<Attendance> copiaMarcas() {
        synchronized (lockMarcas) {
            // Takes the snapshot under the file lock, so it never reads while an add is rewriting
            // the file.
            return leerMarcas();
        }
    }

    /**
     * Envia cada marca pendiente y deja en el archivo solo las que no recibieron "success". El
     * envio ocurre fuera del candado del archivo: una marca agregada mientras tanto se conserva.
     */
    public void procesarMarcasContingencia() {
        synchronized (lockEnvioMarcas) {
            // Only one send run happens at a time. A second run waits and then reads the file
            // already trimmed by the first.
            List<Attendance> pendientes = copiaMarcas();
            if (pendientes.isEmpty())
                return;
            Set<String> enviadas = new HashSet<>();
            for (Attendance m : pendientes) {
                // Network calls run without lockMarcas, so new marks can still be saved while
                // sending. Only the exact string "success" counts as sent.
                String resultado = commonApi.add(m, "attendance", m.getIdAttendance());
                if ("success".equals(resultado))
                    enviadas.add(m.getIdAttendance());
                else
                    logger.warn("Marca pendiente no enviada " + m.getIdAttendance() + ": '" + resultado + "'");
            }
            synchronized (lockMarcas) {
                try {
                    // Re-reads the file instead of using the snapshot and removes marks by id, so
                    // marks added during sending survive. Example: the file holds A and B, C is
                    // added meanwhile, A succeeds and B fails; the file is rewritten as B, C.
                    List<Attendance> actuales = leerMarcas();
                    actuales.removeIf(m -> enviadas.contains(m.getIdAttendance()));
                    escribir(ARCHIVO_MARCAS_PENDIENTES, actuales);
                    logger.info("Marcas de contingencia enviadas: " + enviadas.size() + ", pendientes: "
                            + actuales.size());
                } catch (Exception e) {
                    logger.error("No se pudo actualizar el archivo de marcas pendientes: " + e);
                }
            }
        }
    }

    // =========================================================================
    // CORREOS PENDIENTES
    // =========================================================================

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> leerCorreos() {
        try {
            String json = leer(ARCHIVO_CORREOS_PENDIENTES);
            if (json != null && !json.isEmpty()) {
                List<Map<String, String>> correos = new ArrayList<>();
                // Raw Map array, so each value comes back as whatever JSON type was stored. That
                // is always text, since correo only puts strings.
                for (Map<String, String> c : gson.fromJson(json, Map[].class))
                    correos.add(c);
                return correos;
            }
        } catch (Exception e) {
            logger.error("Archivo de correos pendientes ilegible: " + e);
        }
        return new ArrayList<>();
    }

    private void agregaCorreoPendiente(Map<String, String> correo) {
        synchronized (lockCorreos) {
            try {
                // Same read, change and rewrite under lockCorreos as for marks. Each entry keeps
                // its subject, html_body and to keys.
                List<Map<String, String>> correos = leerCorreos();
                correos.add(correo);
                escribir(ARCHIVO_CORREOS_PENDIENTES, correos);
                logger.info("Correo pendiente guardado para " + correo.get("to") + " (pendientes: " + correos.size()
                        + ")");
            } catch (Exception e) {
                logger.error("No se pudo guardar el correo pendiente: " + e);
            }
        }
    }

    private List<Map<String, String>> copiaCorreos() {
        synchronized (lockCorreos) {
            return leerCorreos();
        }
    }

    /** Reenvia los correos pendientes y conserva los que vuelven a fallar. */
    public void procesarEmailsContingencia() {
        synchronized (lockEnvioCorreos) {
            // Follows the same pattern as procesarMarcasContingencia: snapshot, send outside the
            // file lock, then re-read. Status 200 is the only success.
            List<Map<String, String>> pendientes = copiaCorreos();
            if (pendientes.isEmpty())
                return;
            List<Map<String, String>> enviados = new ArrayList<>();
            for (Map<String, String> correo : pendientes) {
                if (enviar(correo) == 200)
                    enviados.add(correo);
            }
            synchronized (lockCorreos) {
                try {
                    List<Map<String, String>> actuales = leerCorreos();
                    // remove quita una sola aparicion: dos correos iguales encolados cuentan por separado.
                    for (Map<String, String> c : enviados)
                        actuales.remove(c);
                    escribir(ARCHIVO_CORREOS_PENDIENTES, actuales);
                    logger.info("Correos pendientes enviados: " + enviados.size() + ", pendientes: " + actuales.size());
                } catch (Exception e) {
                    logger.error("No se pudo actualizar el archivo de correos pendientes: " + e);
                }
            }
        }
    }

    /** En un inicio en linea, envia en segundo plano lo que quedo pendiente de la contingencia. */
    public void iniciarSincronizacionContingencia() {
        // Marks are sent before emails in the same thread. As a daemon thread it does not keep the
        // JVM alive at exit, and items not yet removed stay in the files.
        Thread t = new Thread(() -> {
            procesarMarcasContingencia();
            procesarEmailsContingencia();
        }, "sincronizacion-contingencia");
        t.setDaemon(true);
        t.start();
    }

    // =========================================================================
    // CORREOS
    // =========================================================================

    private static Map<String, String> correo(String asunto, String html, String para) {
        // Insertion-ordered map holding the three keys that both sendMail and the pending queue
        // use. This same map is what gets queued on failure.
        Map<String, String> c = new LinkedHashMap<>();
        c.put("subject", asunto);
        c.put("html_body", html);
        c.put("to", para);
        return c;
    }

    /** Status HTTP del envio; -1 sin conexion. */
    private int enviar(Map<String, String> correo) {
        // Converts the map to a JSONObject with the same keys.
        return commonApi.sendMail(new JSONObject(correo));
    }

    /** Envia el correo; si la API no responde 200 queda en correos pendientes. */
    private void enviarOEncolar(Map<String, String> correo) {
        int status = enviar(correo);
        // Any status other than 200, including -1 for no connection, queues the email for
        // procesarEmailsContingencia.
        if (status != 200) {
            logger.warn("Correo a " + correo.get("to") + " no enviado (status " + status + "), queda pendiente");
            agregaCorreoPendiente(correo);
        }
    }

    /** Fecha u hora de una fecha "hora de tienda escrita como GMT". */
    private static String formatoGmt(Date fecha, String patron) {
        SimpleDateFormat f = new SimpleDateFormat(patron);
        // Formatting in GMT undoes the shift added by Utils.gmtTiendaToGMT and shows the store's
        // wall-clock time. Example: 12:00 UTC in a UTC-3 store is stored as 09:00 GMT and prints
        // as 09:00:00.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(fecha);
    }

    private static String escapar(String texto) {
        if (texto == null)
            return "";
        // & must be replaced first, or the & of the entities added after it would be escaped
        // again. For example, "a<b" becomes "a&lt;b", and null becomes empty text.
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean tieneCorreo(User u) {
        return u != null && u.getEmail() != null && !u.getEmail().trim().isEmpty();
    }

    private static String fila(String etiqueta, String valor) {
        // Only the value is escaped. The label goes in as it is, so labels must be fixed text.
        return "<tr><td style='padding:4px 12px 4px 0'><b>" + etiqueta + "</b></td><td>" + escapar(valor)
                + "</td></tr>";
    }

    /** Filas comunes a los correos de una marca: colaborador, tipo, fecha y hora. */
    private static String filasMarca(String nombre, int rut, String tipo, Date fecha) {
        return fila("Nombre", nombre) + fila("RUT", Utils.rutFormateado(rut)) + fila("Tipo", tipo)
                + fila("Fecha", formatoGmt(fecha, "dd/MM/yyyy")) + fila("Hora", formatoGmt(fecha, "HH:mm:ss"));
    }

    /** Comprobante de la marca para el colaborador; sin correo registrado no se envia nada. */
    public void enviarComprobanteRegistroMarca(User usuario, int sentido, Date fecha, long crc) {
        // A null date also skips sending, although the log message mentions only the missing
        // email.
        if (!tieneCorreo(usuario) || fecha == null) {
            logger.info("Comprobante no enviado: colaborador sin correo");
            return;
        }
        // Type 0 is ENTRADA, and any other value is SALIDA.
        String tipo = sentido == 0 ? "ENTRADA" : "SALIDA";
        String html = "<html><body style='font-family:Arial,sans-serif'>"
                + "<h2>Comprobante de marca de asistencia</h2>"
                + "<p>Se registró la siguiente marca:</p><table>"
                + filasMarca(usuario.getName(), usuario.getRut(), tipo, fecha)
                + fila("Código de verificación (CRC)", String.valueOf(crc))
                + "</table><p>Staff Attendance</p></body></html>";
        // The address is trimmed because tieneCorreo accepts addresses with surrounding spaces.
        enviarOEncolar(correo("Comprobante de marca: " + tipo + " " + formatoGmt(fecha, "dd/MM/yyyy HH:mm"), html,
                usuario.getEmail().trim()));
    }

    /**
     * Pide al colaborador (buscado por RUT en la API) confirmar la marca hecha con RUT y clave.
     */
    public void enviarMailAutorizacionMarcaManual(Attendance marca, String horaPC) {
        if (marca == null)
            return;
        // Network lookup by RUT. A null result counts as no email.
        User usuario = commonApi.getUsuarioRut(marca.getRut());
        if (!tieneCorreo(usuario)) {
            logger.info("Correo de autorizacion no enviado: el RUT " + marca.getRut() + " no tiene correo");
            return;
        }
        // A null date prints as the epoch, 01/01/1970, instead of failing.
        Date fecha = new Date(marca.getDate() != null ? marca.getDate().longValue() : 0L);
        String tipo = marca.getType() == 0 ? "ENTRADA" : "SALIDA";
        String html = "<html><body style='font-family:Arial,sans-serif'>"
                + "<h2>Confirmación de marca con clave</h2>"
                + "<p>Se registró una marca con su RUT y clave, sin huella. Por favor confirme que usted "
                + "la realizó; hasta entonces queda sin autorizar.</p><table>"
                + filasMarca(usuario.getName(), marca.getRut(), tipo, fecha)
                + fila("Token de autorización", marca.getToken())
                + fila("Hora PC", horaPC)
                + "</table><p>Si usted no hizo esta marca, avise a su empleador.</p>"
                + "<p>Staff Attendance</p></body></html>";
        enviarOEncolar(correo("Confirme su marca de " + tipo + " " + formatoGmt(fecha, "dd/MM/yyyy HH:mm"), html,
                usuario.getEmail().trim()));
    }

    /** Comentario del dialogo Acerca de para soporte; true si la API respondio 200. No se encola. */
    public boolean enviarComentarioSoporte(String comentario, String diagnostico) {
        // Line breaks become <br> after escaping, so the inserted tags are not escaped themselves.
        // The diagnostic keeps its line breaks inside pre.
        String html = "<html><body style='font-family:Arial,sans-serif'>"
                + "<h2>Comentario desde Staff Attendance</h2>"
                + "<p>" + escapar(comentario).replace("\n", "<br>") + "</p>"
                + "<h3>Diagnóstico</h3><pre>" + escapar(diagnostico) + "</pre></body></html>";
        // Sent once and never queued. The caller learns the outcome only from the returned
        // boolean.
        return enviar(correo("Comentario de soporte - Staff Attendance", html, CORREO_SOPORTE)) == 200;
    }
}
