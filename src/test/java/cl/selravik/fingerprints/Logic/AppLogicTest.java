/*
 * Exercises AppLogic's file and mail paths with ApiStandIn alternately down and up. The server is
 * built once, started only inside a test and stopped after each one, so every test begins offline.
 * Each test gets its own temp folder as userDir, where AppLogic keeps its encrypted files: the
 * pending marks and mails queues and the backups. The helpers read those files back through
 * decodeEncryptedFile to check their JSON. Tests queue work while offline, run the process step,
 * then start the server and run it again to see the queue emptied.
 */
package cl.selravik.fingerprints.Logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.ApiStandIn;
import cl.selravik.fingerprints.App;
import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.Attendance;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AppLogic contra el stand-in de la API (stubs/api/server.py), que se detiene para simular caidas. */
class AppLogicTest {

    // Ids del seed (stubs/api/seed.json).
    private static final String TIENDA = "ST-001";

    private static ApiStandIn standIn;

    @TempDir
    static Path tmp;

    private String userDir;
    private AppLogic logic;

    @BeforeAll
    static void configurar() throws Exception {
        standIn = new ApiStandIn(tmp);
    }

    @BeforeEach
    void crear(@TempDir Path dir) {
        // Ends with a separator because file names are appended to it as plain strings.
        userDir = dir.toString() + File.separator;
        logic = new AppLogic(new CommonApi(null), userDir);
    }

    @AfterEach
    void detener() throws Exception {
        standIn.stop();
    }

    private byte[] decodificar(String nombre) throws Exception {
        try (FileInputStream in = new FileInputStream(userDir + nombre)) {
            return AppLogic.decodeEncryptedFile(in);
        }
    }

    /**
     * A missing file counts as an empty queue, so size 0 holds whether the queue was emptied or
     * never written.
     */
    private JsonArray pendientes(String nombre) throws Exception {
        if (!new File(userDir + nombre).exists())
            return new JsonArray();
        return JsonParser.parseString(new String(decodificar(nombre), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static User usuario(int rut, String nombre, String email) {
        // With no email, the key is left out of the JSON entirely, so the User gets no email
        // value.
        String mail = email == null ? "" : ",\"email\":\"" + email + "\"";
        // Built through Gson so the fields are filled as they would be from JSON data; every user
        // is active and in TIENDA.
        return new Gson().fromJson("{\"rut\":" + rut + ",\"name\":\"" + nombre + "\",\"idStore\":\"" + TIENDA
                + "\",\"active\":true" + mail + "}", User.class);
    }

    private static Attendance marca(int rut) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Santiago"));
        // A mark at the current Santiago time for the given RUT, with type 0, client CL-001 and
        // TIENDA as both stores.
        return new Attendance(rut, cal, 0, "CL-001", TIENDA, TIENDA);
    }

    @Test
    void cifradoIdaYVueltaYArchivoDanado() throws Exception {
        byte[] datos = "[{\"rut\":12345678,\"name\":\"Marca de prueba\"}]".getBytes(StandardCharsets.UTF_8);
        File f = new File(userDir + "prueba.dat");
        AppLogic.generateEncryptedFile(new ByteArrayInputStream(datos), f);

        byte[] crudo = Files.readAllBytes(f.toPath());
        // ISO_8859_1 maps every byte to one char, so the plain text would be found if it had been
        // stored as is.
        assertFalse(new String(crudo, StandardCharsets.ISO_8859_1).contains("Marca de prueba"));
        try (FileInputStream in = new FileInputStream(f)) {
            assertArrayEquals(datos, AppLogic.decodeEncryptedFile(in));
        }
        // Dos cifrados del mismo contenido difieren (IV aleatorio).
        File g = new File(userDir + "prueba2.dat");
        AppLogic.generateEncryptedFile(new ByteArrayInputStream(datos), g);
        assertFalse(Arrays.equals(crudo, Files.readAllBytes(g.toPath())));

        // Truncado, con un byte cambiado o vacio: lanza, y App lo ve como arreglo vacio.
        byte[] truncado = Arrays.copyOf(crudo, crudo.length - 5);
        byte[] cambiado = crudo.clone();
        cambiado[cambiado.length / 2] ^= 0x40;
        // The bad inputs are five bytes short, one bit flipped mid-file by XOR with 0x40, empty,
        // and eight bytes long; AppLogic must throw on each, while App returns a zero-length
        // array.
        for (byte[] malo : new byte[][] { truncado, cambiado, new byte[0], new byte[8] }) {
            assertThrows(Exception.class, () -> AppLogic.decodeEncryptedFile(new ByteArrayInputStream(malo)));
            assertEquals(0, App.decodeEncryptedFile(new ByteArrayInputStream(malo)).length);
        }
    }

    @Test
    void respaldoYRestauracion() throws Exception {
        // The fresh folder has no backup files yet.
        assertFalse(logic.verificarArchivosRespaldo());
        // The server is up only while the backups are written and is stopped before restoring, so
        // cargarDatosDesdeBackup can draw only on the files.
        standIn.start();

        UserList usuarios = new UserList();
        usuarios.set("12345678", usuario(12345678, "Ana Pérez", "ana@example.cl"));
        usuarios.set("999999", usuario(999999, "Luis Soto", null));
        LinkedHashMap<String, Finger> huellas = new LinkedHashMap<>();
        huellas.put("QUJDRA==", new Finger("QUJDRA==", 12345678, 1));
        huellas.put("RUZHSA==", new Finger("RUZHSA==", 999999, 6));
        logic.realizarBackupsLocales(usuarios, huellas, TIENDA);
        standIn.stop();

        assertTrue(logic.verificarArchivosRespaldo());
        // These statics are cleared so the assertions below show that the restore sets them.
        App.storeContingencia = null;
        App.clientContingencia = null;
        App.timezoneContingencia = null;

        UserList u2 = new UserList();
        LinkedHashMap<String, Finger> h2 = new LinkedHashMap<>();
        // A new AppLogic over the same folder reads what the first one wrote.
        new AppLogic(new CommonApi(null), userDir).cargarDatosDesdeBackup(u2, h2);

        assertEquals(2, u2.getAll().size());
        assertEquals("Ana Pérez", u2.get("12345678").getName());
        assertEquals("ana@example.cl", u2.get("12345678").getEmail());
        assertEquals(999999, u2.get("999999").getRut());
        assertEquals(2, h2.size());
        assertEquals(6, h2.get("RUZHSA==").getFinger());
        assertEquals(12345678, h2.get("QUJDRA==").getRut());

        assertNotNull(App.storeContingencia);
        assertEquals(TIENDA, App.storeContingencia.get_id());
        assertNotNull(App.clientContingencia);
        // The restored store and client must be linked through the same idClient.
        assertEquals(App.storeContingencia.getIdClient(), App.clientContingencia.getIdClient());
        assertNotNull(App.timezoneContingencia);
        assertNotNull(TimeZone.getTimeZone(App.timezoneContingencia.getGmt()));

        // Un respaldo dañado ya no sirve para la contingencia.
        File f = new File(userDir + "respaldo_huellas.dat");
        byte[] b = Files.readAllBytes(f.toPath());
        // Flipping the lowest bit of the last byte is enough to make the check fail.
        b[b.length - 1] ^= 1;
        Files.write(f.toPath(), b);
        assertFalse(logic.verificarArchivosRespaldo());
    }

    @Test
    void marcasPendientesSeConservanHastaEnviarse() throws Exception {
        Attendance m1 = marca(12345678);
        Attendance m2 = marca(999999);
        logic.agregaMarcaContingencia(m1);
        logic.agregaMarcaContingencia(m2);
        assertEquals(2, pendientes("marcas_pendientes.dat").size());

        // Servidor caido: nada recibe "success" y ambas quedan.
        logic.procesarMarcasContingencia();
        // Both marks remain in their queued order, with the same idAttendance and crc they were
        // queued with.
        JsonArray quedan = pendientes("marcas_pendientes.dat");
        assertEquals(2, quedan.size());
        assertEquals(m1.getIdAttendance(), quedan.get(0).getAsJsonObject().get("idAttendance").getAsString());
        assertEquals(m2.getCRC(), quedan.get(1).getAsJsonObject().get("crc").getAsLong());

        standIn.start();
        // With the server up, the queue ends empty and the server state holds both idAttendance
        // values.
        logic.procesarMarcasContingencia();
        assertEquals(0, pendientes("marcas_pendientes.dat").size());
        String estado = standIn.state().toString();
        assertTrue(estado.contains(m1.getIdAttendance()));
        assertTrue(estado.contains(m2.getIdAttendance()));

        // Marca con clave: el correo de autorizacion va al mail del RUT en la API, con el token.
        Attendance m3 = marca(11111111);
        m3.setToken("TOKEN0123456789");
        // Sent online at once, so nothing is queued for mails.
        logic.enviarMailAutorizacionMarcaManual(m3, "false");
        String outbox = standIn.outbox().toString();
        assertTrue(outbox.contains("bruno@example.cl") && outbox.contains("TOKEN0123456789"));
        assertEquals(0, pendientes("correos_pendientes.dat").size());
    }

    @Test
    void comprobanteEncoladoCuandoFallaYEnviadoDespues() throws Exception {
        // 2024-03-15 08:30:05 de la tienda, escrita como GMT.
        Date fecha = new Date(1710491405000L);
        // With the server down, the receipt for the user with an email is queued, while the user
        // without one adds nothing, so the queue holds one entry.
        logic.enviarComprobanteRegistroMarca(usuario(12345678, "Ana Pérez", "ana@example.cl"), 0, fecha, 4242L);
        logic.enviarComprobanteRegistroMarca(usuario(999999, "Luis Soto", null), 1, fecha, 1L);

        JsonArray cola = pendientes("correos_pendientes.dat");
        assertEquals(1, cola.size());
        String para = cola.get(0).getAsJsonObject().get("to").getAsString();
        String html = cola.get(0).getAsJsonObject().get("html_body").getAsString();
        assertEquals("ana@example.cl", para);
        assertNotNull(cola.get(0).getAsJsonObject().get("subject"));
        // The HTML must carry the name, the RUT formatted with its check digit, ENTRADA for type
        // 0, the date and time of fecha as written, and the number passed last.
        for (String s : new String[] { "Ana Pérez", "12.345.678-5", "ENTRADA", "15/03/2024", "08:30:05", "4242" })
            assertTrue(html.contains(s), s);

        // Sigue caido: el correo se conserva.
        logic.procesarEmailsContingencia();
        assertEquals(1, pendientes("correos_pendientes.dat").size());

        standIn.start();
        // After the start, the queued mail is sent and removed from the file.
        logic.procesarEmailsContingencia();
        assertEquals(0, pendientes("correos_pendientes.dat").size());
        String outbox = standIn.outbox().toString();
        assertTrue(outbox.contains("ana@example.cl"));
        assertTrue(outbox.contains("4242"));

        // En linea: el envio directo no encola y el comentario de soporte responde true.
        logic.enviarComprobanteRegistroMarca(usuario(12345678, "Ana Pérez", "ana@example.cl"), 1, fecha, 7L);
        assertEquals(0, pendientes("correos_pendientes.dat").size());
        assertTrue(logic.enviarComentarioSoporte("Todo bien", "Staff Attendance 3.2.0"));
        assertTrue(standIn.outbox().toString().contains("info@asistencia.example"));
    }
}
