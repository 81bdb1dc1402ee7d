// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

/** Convierte bytes guardados en un Fmd. */
public class Importer {

    Importer() {
    }

    /** Valida la cabecera y el largo declarado; los bytes sobrantes al final se ignoran. */
    public Fmd ImportFmd(byte[] data, Fmd.Format format, Fmd.Format targetFormat) throws UareUException {
        if (data == null || data.length < Fmd.LARGO || data[0] != 'F' || data[1] != 'M' || data[2] != 'R' || data[3] != 0)
            throw new UareUException("Template invalido");
        int declarado = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
        if (declarado != Fmd.LARGO)
            throw new UareUException("Largo de template invalido: " + declarado);
        byte[] copia = new byte[Fmd.LARGO];
        System.arraycopy(data, 0, copia, 0, Fmd.LARGO);
        // Ignores format and converts nothing; the real ImportFmd converts from format to
        // targetFormat.
        return new Fmd(copia, targetFormat);
    }
}
