/*
 * Immutable enrolled fingerprint that links a template string to a worker's RUT and a finger
 * number. AppLogic keys its fingerprint map by getFingerprint, so template text must be unique
 * across records.
 */
package cl.selravik.fingerprints.Model;

/**
 * Huella enrolada: template en Base64, RUT del colaborador y dedo (indice de EnrollmentUI.DEDOS).
 */
public class Finger {

    private String fingerprint;
    private int rut;
    private int finger;

    public Finger(String fingerprint, int rut, int finger) {
        this.fingerprint = fingerprint;
        this.rut = rut;
        this.finger = finger;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public int getRut() {
        return rut;
    }

    public int getFinger() {
        return finger;
    }
}
