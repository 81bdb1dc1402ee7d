// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

import cl.selravik.stubs.sdk.FolderSensor;

/** Motor de huellas: extraccion, comparacion y enrolamiento. */
public class Engine {

    /** Disimilitud maxima; PROBABILITY_ONE / 100000 es el umbral habitual de "mismo dedo". */
    public static final int PROBABILITY_ONE = 0x7fffffff;

    // Capturas que pide CreateEnrollmentFmd.
    private static final int CAPTURAS_ENROLAMIENTO = 4;

    private static final int UMBRAL = PROBABILITY_ONE / 100000;

    /** Entrega cada captura del enrolamiento; devolver null cancela el enrolamiento. */
    public interface EnrollmentCallback {
        PreEnrollmentFmd GetFmd(Fmd.Format format);
    }

    /** Una captura para el enrolamiento. */
    public static class PreEnrollmentFmd {
        public Fmd fmd;
        public int view_index;

        public PreEnrollmentFmd() {
        }

        public PreEnrollmentFmd(Fmd fmd, int viewIndex) {
            this.fmd = fmd;
            this.view_index = viewIndex;
        }
    }

    Engine() {
    }

    /** Extrae el template de la primera vista de la imagen. */
    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        if (fid == null || fid.getViews().length == 0)
            throw new UareUException("Imagen vacia");
        Fid.View v = fid.getViews()[0];
        byte[] px = v.getImageData();
        if (px.length < v.getWidth() * v.getHeight() || v.getWidth() <= 0 || v.getHeight() <= 0)
            throw new UareUException("Imagen incompleta");
        return Fmd.desdeCaracteristicas(FolderSensor.features(px, v.getWidth(), v.getHeight()), format);
    }

    /**
     * Disimilitud entre dos templates: PROBABILITY_ONE / 100000 * (1 - r) / 0.2 (r = correlacion),
     * con tope PROBABILITY_ONE. 0 es identico; sobre PROBABILITY_ONE / 100000 es otro dedo.
     */
    public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
        if (fmd1 == null || fmd2 == null)
            throw new UareUException("Template nulo");
        double r = FolderSensor.pearson(fmd1.datos(), Fmd.CABECERA, fmd2.datos(), Fmd.CABECERA);
        return (int) Math.min(PROBABILITY_ONE, Math.round(UMBRAL * (1 - r) / 0.2));
    }

    /**
     * Pide 4 capturas al callback y devuelve su promedio. Cada captura se
     * compara con la primera apenas llega: si no coincide se lanza UareUException en ese momento,
     * asi quien llama sabe que la ultima captura que entrego es la rechazada (el mensaje dice cual).
     * Si el callback devuelve null (o un PreEnrollmentFmd sin fmd) se cancela y se devuelve null.
     */
    public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) throws UareUException {
        byte[][] capturas = new byte[CAPTURAS_ENROLAMIENTO][];
        for (int i = 0; i < CAPTURAS_ENROLAMIENTO; i++) {
            PreEnrollmentFmd pre = callback.GetFmd(format);
            if (pre == null || pre.fmd == null)
                return null;
            if (i > 0 && Compare(pre.fmd, 0, new Fmd(capturas[0], format), 0) > UMBRAL)
                throw new UareUException("La captura " + (i + 1) + " de " + CAPTURAS_ENROLAMIENTO
                        + " no coincide con la primera");
            capturas[i] = pre.fmd.datos();
        }
        return Fmd.desdeCaracteristicas(FolderSensor.average(Fmd.CABECERA, capturas), format);
    }
}
