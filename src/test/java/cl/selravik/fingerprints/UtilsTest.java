/*
 * Checks Utils helpers and two models. It covers RUT check digits and formatting, the shift from
 * GMT to Santiago store time on both sides of the daylight change, email validation, how
 * Attendance stores its time and identity, and User password checks.
 */
package cl.selravik.fingerprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.selravik.fingerprints.Model.Attendance;
import cl.selravik.fingerprints.Model.User;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class UtilsTest {

    private static final TimeZone SANTIAGO = TimeZone.getTimeZone("America/Santiago");

    @Test
    void digitoVerificadorYFormatoDelRut() {
        // The expected digits follow the modulo-11 rule. For 12345678, the digits from the right
        // times 2,3,4,5,6,7,2,3 sum to 138; 138 mod 11 is 6, and 11-6 gives 5. For 999999 the sum
        // is 243 with remainder 1, and 11-1=10 shows as K. For 10000004 the sum 11 leaves
        // remainder 0, and 11 shows as 0.
        assertEquals("5", Utils.getDigitoVerificador(12345678));
        assertEquals("0", Utils.getDigitoVerificador(10000004));
        assertEquals("12.345.678-5", Utils.rutFormateado(12345678));
        assertEquals("999.999-K", Utils.rutFormateado(999999));
        assertEquals(Utils.rutFormateado(12345678), App.getRutFormateadoCompleto(12345678));
    }

    @Test
    void horaDeTiendaComoGmtAmbosLadosDelCambioDeHora() {
        // Enero: horario de verano (GMT-3); julio: invierno (GMT-4).
        long verano = 1705320000000L; // 2024-01-15 12:00 GMT
        long invierno = 1721044800000L; // 2024-07-15 12:00 GMT
        // The result is the input moved back by Santiago's offset at that instant: 10,800,000 ms
        // in the first case and 14,400,000 ms in the second.
        assertEquals(verano - 3 * 3600_000L, Utils.gmtTiendaToGMT(verano, SANTIAGO));
        assertEquals(invierno - 4 * 3600_000L, Utils.gmtTiendaToGMT(invierno, SANTIAGO));
    }

    @Test
    void correoValido() {
        assertTrue(Utils.correoValido("ana.perez@empresa.cl"));
        // Surrounding spaces are accepted, while a domain without a dot, a space in place of @,
        // the empty string and null are rejected.
        assertTrue(Utils.correoValido(" ana@empresa.cl "));
        assertFalse(Utils.correoValido(""));
        assertFalse(Utils.correoValido("ana@empresa"));
        assertFalse(Utils.correoValido("ana empresa.cl"));
        assertFalse(Utils.correoValido(null));
    }

    @Test
    void marcaGuardaLaHoraDeTiendaYUnCrcPropio() {
        Calendar cal = Calendar.getInstance(SANTIAGO);
        cal.set(2024, Calendar.JANUARY, 15, 9, 30, 0);
        Attendance a = new Attendance(12345678, cal, 0, "c1", "s1", "s1");
        Attendance b = new Attendance(12345678, cal, 0, "c1", "s1", "s1");

        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Formatted in GMT, the date reads the 09:30 set in Santiago, so the stored Date holds
        // store wall time written as GMT.
        assertEquals("2024-01-15 09:30", gmt.format(a.getDate()));

        // Identical inputs still give different ids and CRCs, and Gson writes both under crc and
        // idAttendance.
        assertNotEquals(a.getIdAttendance(), b.getIdAttendance());
        assertNotEquals(a.getCRC(), b.getCRC());
        JsonObject json = new Gson().toJsonTree(a).getAsJsonObject();
        assertEquals(a.getCRC(), json.get("crc").getAsLong());
        assertEquals(a.getIdAttendance(), json.get("idAttendance").getAsString());
    }

    @Test
    void verificaPasswordSoloConLaClaveGuardada() {
        User conClave = new Gson().fromJson("{\"rut\":1,\"password\":\"1111\"}", User.class);
        User sinClave = new Gson().fromJson("{\"rut\":2}", User.class);
        assertTrue(conClave.verificaPassword("1111"));
        assertFalse(conClave.verificaPassword("1112"));
        // A user without a stored password is rejected for both the empty string and null.
        assertFalse(sinClave.verificaPassword(""));
        assertFalse(sinClave.verificaPassword(null));
    }
}
