// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

import cl.selravik.stubs.sdk.FolderSensor;

/**
 * Template de huella: "FMR\0", " 20\0", el largo total en 4 bytes big-endian y las 256
 * caracteristicas.
 */
public class Fmd {

    public enum Format {
        ANSI_378_2004
    }

    static final int CABECERA = 12;
    static final int LARGO = CABECERA + FolderSensor.FEATURES;

    private final byte[] data;
    private final Format format;

    Fmd(byte[] data, Format format) {
        this.data = data;
        this.format = format;
    }

    /** Arma el template a partir de las caracteristicas. */
    static Fmd desdeCaracteristicas(byte[] features, Format format) {
        byte[] d = new byte[LARGO];
        System.arraycopy(new byte[] { 'F', 'M', 'R', 0, ' ', '2', '0', 0 }, 0, d, 0, 8);
        d[8] = (byte) (LARGO >>> 24);
        d[9] = (byte) (LARGO >>> 16);
        d[10] = (byte) (LARGO >>> 8);
        d[11] = (byte) LARGO;
        System.arraycopy(features, 0, d, CABECERA, FolderSensor.FEATURES);
        return new Fmd(d, format);
    }

    public byte[] getData() {
        return data.clone();
    }

    public Format getFormat() {
        return format;
    }

    /** El arreglo interno (sin copiar), para el motor. */
    byte[] datos() {
        return data;
    }
}
