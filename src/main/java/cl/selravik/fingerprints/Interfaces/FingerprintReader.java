/*
 * Common contract of the DigitalPersona and ZKTeco drivers: open a device, startCapture with a
 * listener, stopReader to end capture, and match to score two templates.
 */
package cl.selravik.fingerprints.Interfaces;

import java.awt.event.ActionListener;

/**
 * Contrato comun de los lectores de huella (DigitalPersona y ZKTeco). Los eventos de captura
 * (FingerprintEvent) llegan al listener en el hilo de Swing.
 */
public interface FingerprintReader {

	/** Abre el primer lector disponible; false si no hay ninguno. */
	boolean open();

	String getName();

	/** Numero de serie del lector. */
	String getHardwareId();

	void startCapture(ActionListener listener);

	void stopReader();

	/** Puntaje 0..100 entre dos templates; sobre 60 es el mismo dedo. */
	int match(byte[] captured, byte[] stored);
}
