// Stand-in for the DigitalPersona U.are.U SDK (a sensor is a folder; see the README).
package com.digitalpersona.uareu;

/** Error del lector o del motor de huellas. */
public class UareUException extends Exception {

    private static final long serialVersionUID = 1L;

    public UareUException(String message) {
        super(message);
    }
}
