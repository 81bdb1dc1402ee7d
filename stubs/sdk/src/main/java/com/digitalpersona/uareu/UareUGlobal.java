// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

/** Punto de entrada: lectores, motor de comparacion e importador de templates. */
public final class UareUGlobal {

    private static final Engine ENGINE = new Engine();
    private static final Importer IMPORTER = new Importer();

    private UareUGlobal() {
    }

    /** Coleccion vacia; GetReaders() la llena con los lectores conectados. */
    public static ReaderCollection GetReaderCollection() throws UareUException {
        return new ReaderCollection();
    }

    public static Engine GetEngine() {
        return ENGINE;
    }

    public static Importer GetImporter() {
        return IMPORTER;
    }
}
