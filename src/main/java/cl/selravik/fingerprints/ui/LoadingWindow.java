package cl.selravik.fingerprints.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

//Ventana de espera genérica (sin barra de título),
//con el logo arriba y un mensaje que cambia según la tarea en curso.
//Singleton: una sola ventana a la vez; mostrar() la crea y actualizar() la
//modifica desde cualquier hilo (la interfaz se modifica en el hilo SWING).
public class LoadingWindow extends JWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Read and written only on the Swing thread, because every public method goes through
	 * invokeLater. Calls made from one thread therefore take effect in the order they were made.
	 */
	private static LoadingWindow abierta;

	private final JLabel lblMensaje;

	private LoadingWindow(Window padre, String mensaje) {

		super(padre);

		JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.6f);
		raiz.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(UiKit.LINE_STRONG, 1),
				new EmptyBorder(22, 26, 22, 26)));

		JPanel cuerpo = new JPanel();
		cuerpo.setOpaque(false);
		cuerpo.setLayout(new BoxLayout(cuerpo, BoxLayout.Y_AXIS));

		ImageIcon logo = UiKit.icon("/img/staffattendance.png", 110, 66); // logo del jar; null si falta
		if (logo != null) {
			JLabel lblLogo = new JLabel(logo);
			lblLogo.setAlignmentX(Component.CENTER_ALIGNMENT);
			cuerpo.add(lblLogo);
			cuerpo.add(Box.createVerticalStrut(12));
		}

		lblMensaje = UiKit.label(mensaje, Font.PLAIN, 13, UiKit.INK_SOFT);
		lblMensaje.setAlignmentX(Component.CENTER_ALIGNMENT);
		cuerpo.add(lblMensaje);

		cuerpo.add(Box.createVerticalStrut(12));

		JProgressBar barra = new JProgressBar();
		barra.setIndeterminate(true);
		barra.setPreferredSize(new Dimension(260, 8));
		barra.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
		barra.setForeground(UiKit.BRAND);
		barra.setBackground(UiKit.LINE);
		barra.setBorderPainted(false);
		barra.setAlignmentX(Component.CENTER_ALIGNMENT);
		cuerpo.add(barra);

		raiz.add(cuerpo, BorderLayout.CENTER);
		setContentPane(raiz);
		pack();
		setLocationRelativeTo(padre);
	}

	/** Abre (o reemplaza) la ventana de carga con el mensaje dado. Sin intervención del usuario. */
	public static void mostrar(Window padre, String mensaje) {
		SwingUtilities.invokeLater(() -> {
			// Any window already open is closed first, so at most one is visible at a time.
			cerrarInterno();
			abierta = new LoadingWindow(padre, mensaje);
			abierta.setVisible(true);
		});
	}

	/** Cambia el texto de la ventana abierta (no hace nada si no hay ventana). */
	public static void actualizar(String mensaje) {
		SwingUtilities.invokeLater(() -> {
			if (abierta != null) abierta.lblMensaje.setText(mensaje);
		});
	}

	/** Cierra la ventana de carga si está abierta. */
	public static void cerrar() {
		SwingUtilities.invokeLater(LoadingWindow::cerrarInterno);
	}

	private static void cerrarInterno() {
		if (abierta != null) {
			abierta.setVisible(false);
			abierta.dispose();
			// Clearing the reference makes later actualizar and cerrar calls do nothing until
			// mostrar runs again.
			abierta = null;
		}
	}
}
