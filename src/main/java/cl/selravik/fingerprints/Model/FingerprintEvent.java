/*
 * Carries a reader's capture result through the standard ActionEvent mechanism, and the action
 * command tells success from error. Listeners should compare getActionCommand with the two
 * constants before reading any fields.
 */
package cl.selravik.fingerprints.Model;

import java.awt.event.ActionEvent;

/**
 * Evento de un lector: "fp_capture_success" con el template, la imagen (gris de 8 bits) y su
 * tamano, o "fp_capture_error" con el mensaje del error.
 */
public class FingerprintEvent extends ActionEvent {

    private static final long serialVersionUID = 1L;

    public static final String CAPTURE_SUCCESS = "fp_capture_success";
    public static final String CAPTURE_ERROR = "fp_capture_error";

    private byte[] template;
    private byte[] image;
    private int width;
    private int height;
    private String errorMessage;

    /**
     * Success event, so errorMessage stays null.
     */
    public FingerprintEvent(Object source, byte[] template, byte[] image, int width, int height) {
        super(source, ActionEvent.ACTION_PERFORMED, CAPTURE_SUCCESS);
        this.template = template;
        this.image = image;
        this.width = width;
        this.height = height;
    }

    /**
     * Error event, so template and image stay null and width and height stay 0.
     */
    public FingerprintEvent(Object source, String errorMessage) {
        super(source, ActionEvent.ACTION_PERFORMED, CAPTURE_ERROR);
        this.errorMessage = errorMessage;
    }

    public byte[] getTemplate() {
        return template;
    }

    public byte[] getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
