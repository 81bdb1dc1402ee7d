/*
 * Builds an attendance mark with a random id, the store's wall-clock time stored as a GMT value,
 * and a CRC32 of its fields taken at construction. Token, source, authorization and active state
 * are set later through setters and are not part of the CRC, so changing them never alters getCRC.
 */
package cl.selravik.fingerprints.Model;

import cl.selravik.fingerprints.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Marca de asistencia. date es la hora de la tienda escrita como GMT (Utils.gmtTiendaToGMT), y
 * crc es el CRC32 de los datos de la marca, que va en el comprobante del colaborador.
 */
public class Attendance {

    private String idAttendance;
    private int rut;
    private Long date;
    private int type;
    private String idClient;
    private String idStore;
    private String idStoreReader;
    private String source;
    private int authorized;
    private String token;
    private long dateToken;
    private boolean active;
    private long crc;

    public Attendance(int rut, Calendar cal, int type, String idClient, String idStoreUser, String idStoreReader) {
        // A random UUID identifies the mark, and the pending-mark queue removes sent entries by
        // this id.
        this.idAttendance = UUID.randomUUID().toString();
        this.rut = rut;
        // Adds the calendar zone's offset at that instant, so the stored long reads as store local
        // time when formatted in GMT.
        this.date = Utils.gmtTiendaToGMT(cal.getTimeInMillis(), cal.getTimeZone());
        this.type = type;
        this.idClient = idClient;
        this.idStore = idStoreUser;
        this.idStoreReader = idStoreReader;
        CRC32 crc32 = new CRC32();
        // The CRC covers these fields in this order, joined by "|". Changing the order or the text
        // format gives a different CRC for the same mark.
        crc32.update((idAttendance + "|" + rut + "|" + date + "|" + type + "|" + idClient + "|" + idStore + "|"
                + idStoreReader).getBytes(StandardCharsets.UTF_8));
        this.crc = crc32.getValue();
    }

    public String getIdAttendance() {
        return idAttendance;
    }

    public Long getDate() {
        return date;
    }

    public int getRut() {
        return rut;
    }

    public int getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public long getCRC() {
        return crc;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setAuthorized(int authorized) {
        this.authorized = authorized;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDateToken(long dateToken) {
        this.dateToken = dateToken;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
