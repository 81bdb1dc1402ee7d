// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

import java.io.File;
import java.util.ArrayList;

import cl.selravik.stubs.sdk.FolderSensor;

/** Lectores conectados: la carpeta de -Ddigitalpersona.sensor, si existe. */
public class ReaderCollection extends ArrayList<Reader> {

    private static final long serialVersionUID = 1L;

    static final String PROPIEDAD = "digitalpersona.sensor";

    ReaderCollection() {
    }

    /** Vuelve a buscar los lectores conectados. */
    public void GetReaders() throws UareUException {
        clear();
        File dir = FolderSensor.folder(PROPIEDAD);
        if (FolderSensor.connected(dir))
            add(new Reader(dir));
    }
}
