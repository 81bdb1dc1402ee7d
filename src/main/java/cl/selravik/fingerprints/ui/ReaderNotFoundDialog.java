/*
 * Shows a modal notice with the serial number of a reader that the server does not link to any
 * store, and lets the user copy it, leave, or ask the server again. The static mostrar builds the
 * dialog on the event thread. It then blocks in setVisible until the dialog is disposed and reads
 * the registrado flag. Copiar puts the field text on the system clipboard. Salir clears the flag
 * and disposes. Reintentar runs the Reintento callback on a worker thread, then on the event
 * thread either sets the flag and disposes, or writes a failure message to the status line.
 */
package cl.selravik.fingerprints.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Aviso con el número de serie cuando el lector conectado no está registrado para
 * ninguna tienda. El número se exhibe con botón para copiar.
 */
public class ReaderNotFoundDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Cómo volver a preguntarle al servidor si el lector ya quedó registrado. */
	public interface Reintento {
		/** {@code true} si al consultar de nuevo el servidor ya reconoce el lector. */
		boolean volverAConsultar();
	}

	/**
	 * May be null; in that case every retry reports the reader as still unregistered.
	 */
	private final Reintento reintento;
	/**
	 * Single status line shared by the copy and retry handlers through estado, so each new message
	 * replaces the previous one.
	 */
	private final JLabel lblEstado;

	/** True si, tras consultar de nuevo, el lector quedó registrado. */
	private boolean registrado = false;

	/**
	 * Private, so instances come only from mostrar, which reads registrado once the modal wait
	 * ends.
	 */
	private ReaderNotFoundDialog(Window padre, String numeroSerie, String tipoLector,
			Reintento reintento) {
		// Application modality is what makes setVisible(true) in mostrar block until dispose is
		// called.
		super(padre, "Lector no registrado", Dialog.ModalityType.APPLICATION_MODAL);
		this.reintento = reintento;
		// Closing with the window button disposes without touching registrado, so mostrar returns
		// false as with Salir.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.35f);
		raiz.setBorder(new EmptyBorder(22, 26, 18, 26));

		JPanel cuerpo = new JPanel();
		cuerpo.setOpaque(false);
		cuerpo.setLayout(new BoxLayout(cuerpo, BoxLayout.Y_AXIS));

		JLabel titulo = UiKit.label("Este lector aún no está registrado",
				Font.BOLD, 17, UiKit.INK);
		titulo.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel detalle = new JLabel(UiKit.html(
				"El lector conectado no está asociado a ninguna tienda en Staff "
				+ "Attendance, así que todavía no puede registrar marcas.", 360));
		detalle.setFont(UiKit.regular(13));
		detalle.setForeground(UiKit.INK_SOFT);
		detalle.setAlignmentX(Component.LEFT_ALIGNMENT);

		// A null or blank reader type gives the bare label; a type of " USB " adds " (USB)" after
		// trimming.
		JLabel lblSerie = UiKit.label("Número de serie del lector"
				+ ((tipoLector == null || tipoLector.trim().isEmpty()) ? "" : " (" + tipoLector.trim() + ")"),
				Font.PLAIN, 12, UiKit.INK_SOFT);
		lblSerie.setAlignmentX(Component.LEFT_ALIGNMENT);

		// El número de serie, en campo de solo lectura para poder seleccionarlo.
		JTextField campoSerie = UiKit.campoTexto(24, null);
		// A null serial shows an empty field, and copying then places an empty string on the
		// clipboard.
		campoSerie.setText(numeroSerie == null ? "" : numeroSerie);
		campoSerie.setEditable(false);
		campoSerie.setFont(UiKit.bold(15));
		campoSerie.setForeground(UiKit.INK);
		campoSerie.setAlignmentX(Component.LEFT_ALIGNMENT);
		campoSerie.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiKit.ALTO_CAMPO));

		JLabel instrucciones = new JLabel(UiKit.htmlRico(
				"Entregue este número de serie a su supervisor o a soporte para "
				+ "que lo registre en la plataforma web y lo asocie a esta tienda. "
				+ "Cuando esté listo, presione <b>Reintentar</b>.", 360));
		instrucciones.setFont(UiKit.regular(12));
		instrucciones.setForeground(UiKit.MUTED);
		instrucciones.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Línea de estado para los avisos de copiar y reintentar.
		lblEstado = UiKit.label(" ", Font.PLAIN, 12, UiKit.MUTED);
		lblEstado.setAlignmentX(Component.LEFT_ALIGNMENT);

		cuerpo.add(titulo);
		cuerpo.add(Box.createVerticalStrut(8));
		cuerpo.add(detalle);
		cuerpo.add(Box.createVerticalStrut(16));
		cuerpo.add(lblSerie);
		cuerpo.add(Box.createVerticalStrut(5));
		cuerpo.add(campoSerie);
		cuerpo.add(Box.createVerticalStrut(12));
		cuerpo.add(instrucciones);
		cuerpo.add(Box.createVerticalStrut(8));
		cuerpo.add(lblEstado);
		raiz.add(cuerpo, BorderLayout.CENTER);

		// Pie: copiar, salir y reintentar.
		JPanel pie = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		pie.setOpaque(false);
		pie.setBorder(new EmptyBorder(18, 0, 0, 0));

		UiKit.ModernButton btnCopiar = new UiKit.ModernButton("Copiar número de serie",
				UiKit.INK_SOFT, Color.WHITE).secundario();
		btnCopiar.setPreferredSize(new Dimension(btnCopiar.getPreferredSize().width, 38));
		btnCopiar.addActionListener(e -> {
			// Clipboard access can throw, for example when no system clipboard is available; the
			// catch turns that into a hint to copy by hand.
			try {
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new StringSelection(campoSerie.getText()), null);
				campoSerie.selectAll();
				btnCopiar.setText("Copiado");
				estado("Número de serie copiado al portapapeles.", UiKit.SUCCESS);
			} catch (Exception ex) {
				estado("No se pudo copiar. Selecciónelo y use Ctrl+C.", UiKit.DANGER);
			}
		});

		UiKit.ModernButton btnSalir = new UiKit.ModernButton("Salir",
				UiKit.INK_SOFT, Color.WHITE).secundario();
		btnSalir.setPreferredSize(new Dimension(110, 38));
		btnSalir.addActionListener(e -> {
			registrado = false;
			dispose();
		});

		// "Reintentar" le vuelve a preguntar al servidor en un hilo aparte para no
		// congelar el hilo de eventos mientras espera la respuesta.
		UiKit.ModernButton btnReintentar = new UiKit.ModernButton("Reintentar",
				UiKit.BRAND, Color.WHITE);
		btnReintentar.setPreferredSize(new Dimension(140, 38));
		btnReintentar.addActionListener(e -> {
			btnReintentar.setEnabled(false);
			btnReintentar.setText("Consultando...");
			estado("Consultando al servidor...", UiKit.MUTED);
			// The callback may wait on the server, so it runs off the event thread; the button
			// stays disabled meanwhile to avoid overlapping queries.
			new Thread(() -> {
				boolean ok = false;
				try {
					// A missing callback or one that throws both count as not found.
					ok = (this.reintento != null) && this.reintento.volverAConsultar();
				} catch (Exception ex) {
					ok = false;
				}
				// Copies the result into an effectively final local so the invokeLater lambda can
				// capture it.
				boolean encontrado = ok;
				SwingUtilities.invokeLater(() -> {
					btnReintentar.setEnabled(true);
					btnReintentar.setText("Reintentar");
					if (encontrado) {
						registrado = true;
						// Disposing ends the modal wait in mostrar, which then returns true.
						dispose();
					} else {
						estado("El lector sigue sin estar registrado.", UiKit.DANGER);
					}
				});
			}, "reintentar-lector").start();
		});

		pie.add(btnCopiar);
		pie.add(btnSalir);
		pie.add(btnReintentar);
		raiz.add(pie, BorderLayout.SOUTH);

		setContentPane(raiz);
		setResizable(false);
		pack();
		// Widens the packed dialog to at least 470 pixels and keeps its height; a packed width of
		// 430 becomes 470, while 520 stays.
		setSize(new Dimension(Math.max(470, getWidth()), getHeight()));
		UiKit.ajustarAPantalla(this);
		// Pressing Enter triggers Reintentar.
		getRootPane().setDefaultButton(btnReintentar);
	}

	private void estado(String mensaje, Color color) {
		lblEstado.setForeground(color);
		lblEstado.setText(mensaje);
	}

	/** Muestra el aviso de forma modal; devuelve true si el lector quedó registrado. */
	public static boolean mostrar(Window padre, String numeroSerie, String tipoLector,
			Reintento reintento) {
		// One-element array lets the lambda hand the result back, since captured locals must be
		// effectively final.
		final boolean[] salida = new boolean[1];
		Runnable tarea = () -> {
			ReaderNotFoundDialog d = new ReaderNotFoundDialog(padre, numeroSerie,
					tipoLector, reintento);
			d.setVisible(true);
			// Runs only after setVisible returns, which happens after dispose because the dialog
			// is modal.
			salida[0] = d.registrado;
		};
		try {
			// invokeAndWait throws when called from the event thread, so that case runs the task
			// directly.
			if (SwingUtilities.isEventDispatchThread()) tarea.run();
			else SwingUtilities.invokeAndWait(tarea);
		} catch (Exception e) {
			// An interrupted wait or an exception during the task is reported as not registered.
			return false;
		}
		return salida[0];
	}
}
