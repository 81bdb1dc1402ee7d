/*
 * Holds one attendance mark: a rut, optional name and origin, an epoch-millisecond time in GMT and
 * a type that is ENTRADA or SALIDA. It is a mutable bean filled through the setters or the full
 * constructor. Every formatting helper renders fecha in the GMT zone, so the displayed hour is
 * whatever clock the stored millis already encode.
 */
package cl.selravik.fingerprints.Model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityEntry {

    /**
     * Since int fields start at 0, an entry built with the no-argument constructor counts as
     * ENTRADA until setTipo is called.
     */
    public static final int ENTRADA = 0;
    public static final int SALIDA = 1;

    private int rut;
    private String nombre;
    /** Epoch en milisegundos, en GMT. */
    private long fecha;
    /** ENTRADA (0) o SALIDA (1). */
    private int tipo;
    private String origen;

    public ActivityEntry() {
    }

    public ActivityEntry(int rut, String nombre, long fecha, int tipo, String origen) {
        this.rut = rut;
        this.nombre = nombre;
        this.fecha = fecha;
        this.tipo = tipo;
        this.origen = origen;
    }

    public int getRut() {
        return rut;
    }

    public void setRut(int rut) {
        this.rut = rut;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    /**
     * Any tipo other than 0 reads as an exit, here and in etiquetaTipo, not only the value SALIDA.
     */
    public boolean esEntrada() {
        return tipo == ENTRADA;
    }

    public String etiquetaTipo() {
        return esEntrada() ? "ENTRADA" : "SALIDA";
    }

    /** Hora legible en GMT. */
    public String hora() {
        return formatear("HH:mm:ss");
    }

    /** Fecha corta dd/MM en GMT. */
    public String fechaCorta() {
        return formatear("dd/MM");
    }

    /** Fecha legible para pantalla: dd/MM si es del año en curso, dd/MM/yy si no. */
    public String fechaVisible() {
        SimpleDateFormat anio = new SimpleDateFormat("yyyy");
        anio.setTimeZone(TimeZone.getTimeZone("GMT"));
        String anioMarca = anio.format(new Date(fecha));
        // The current year is taken from the system clock but formatted in GMT, so both sides of
        // the comparison use the same zone.
        String anioActual = anio.format(new Date(System.currentTimeMillis()));
        return anioMarca.equals(anioActual) ? formatear("dd/MM") : formatear("dd/MM/yy");
    }

    private String formatear(String patron) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared, as
        // that class is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(patron);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(fecha));
    }

    /** True si la marca corresponde al mismo día calendario en GMT que otra fecha GMT. */
    public boolean mismoDia(long otraFechaGmtTienda) {
        // Both instants are formatted as yyyyMMdd strings in GMT and compared. Marks at 23:59:59
        // and at 00:00:01 the next GMT day are therefore different days.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(fecha)).equals(f.format(new Date(otraFechaGmtTienda)));
    }
}
