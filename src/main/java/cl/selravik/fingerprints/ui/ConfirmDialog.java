package cl.selravik.fingerprints.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Diálogo de confirmación con la misma línea visual de la app.
 * Soporta Escape para "No" y Enter para la acción por defecto.
 */
public class ConfirmDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * This starts as false, so closing the window from its title bar also counts as "No".
	 */
	private boolean respuestaSi = false;

	private ConfirmDialog(Window padre, String titulo, String mensaje, String textoSi, String textoNo,
			boolean noPorDefecto) {
		super(padre, titulo, Dialog.ModalityType.APPLICATION_MODAL);
		JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.30f);
		raiz.setBorder(new EmptyBorder(22, 24, 18, 24));

		JPanel cuerpo = new JPanel();
		cuerpo.setOpaque(false);
		cuerpo.setLayout(new BoxLayout(cuerpo, BoxLayout.Y_AXIS));
		JLabel lblTitulo = UiKit.label(titulo, Font.BOLD, 17, UiKit.INK);
		lblTitulo.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel lblMensaje = new JLabel(UiKit.html(mensaje, 330));
		lblMensaje.setFont(UiKit.regular(13));
		lblMensaje.setForeground(UiKit.INK_SOFT);
		lblMensaje.setAlignmentX(Component.LEFT_ALIGNMENT);
		cuerpo.add(lblTitulo);
		cuerpo.add(Box.createVerticalStrut(10));
		cuerpo.add(lblMensaje);
		raiz.add(cuerpo, BorderLayout.CENTER);

		JPanel pie = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		pie.setOpaque(false);
		pie.setBorder(new EmptyBorder(18, 0, 0, 0));

		// El botón por defecto lleva el color principal; el otro se muestra como
		// secundario.
		UiKit.ModernButton btnSi = new UiKit.ModernButton(textoSi, noPorDefecto ? UiKit.INK_SOFT : UiKit.BRAND,
				Color.WHITE);
		if (noPorDefecto)
			btnSi.secundario();
		// Only the height is forced to 38; the width still comes from the button text.
		btnSi.setPreferredSize(new Dimension(btnSi.getPreferredSize().width, 38));
		btnSi.addActionListener(e -> {
			respuestaSi = true;
			dispose();
		});
		UiKit.ModernButton btnNo = new UiKit.ModernButton(textoNo, noPorDefecto ? UiKit.BRAND : UiKit.INK_SOFT,
				Color.WHITE);
		if (!noPorDefecto)
			btnNo.secundario();
		btnNo.setPreferredSize(new Dimension(btnNo.getPreferredSize().width, 38));
		btnNo.addActionListener(e -> {
			respuestaSi = false;
			dispose();
		});
		pie.add(btnSi);
		pie.add(btnNo);
		raiz.add(pie, BorderLayout.SOUTH);

		setContentPane(raiz);

		setResizable(false);
		pack();
		// The width never drops below 430, even when the title and message are short.
		setSize(new Dimension(Math.max(430, getWidth()), getHeight()));
		UiKit.ajustarAPantalla(this);

		// Acciones de teclado y foco inicial.
		getRootPane().setDefaultButton(noPorDefecto ? btnNo : btnSi);
		// Escape closes the dialog with a "No" answer in both modes.
		getRootPane().registerKeyboardAction(e -> {
			respuestaSi = false;
			dispose();
		}, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Focus is requested later because the buttons are not showing yet while the constructor
		// runs. The request takes effect once the modal dialog is displayed.
		SwingUtilities.invokeLater(() -> {
			if (noPorDefecto)
				btnNo.requestFocusInWindow();
			else
				btnSi.requestFocusInWindow();
		});
	}

	/**
	 * Pregunta en la que el botón "No" es el principal y el que queda por defecto.
	 * Devuelve true solo si se elige "Sí".
	 */
	public static boolean preguntarNoPorDefecto(Window padre, String titulo, String mensaje, String textoSi,
			String textoNo) {
		ConfirmDialog d = new ConfirmDialog(padre, titulo, mensaje, textoSi, textoNo, true);
		d.setVisible(true);
		// The field is read after setVisible returns, which happens only once the modal dialog has
		// been disposed.
		return d.respuestaSi;
	}

	/**
	 * Aviso con los botones "Entendido" (por defecto) y "Cerrar"; no devuelve
	 * la respuesta.
	 */
	public static void avisar(Window padre, String titulo, String mensaje) {
		// Both buttons just close the dialog, and the answer is discarded.
		ConfirmDialog d = new ConfirmDialog(padre, titulo, mensaje, "Entendido", "Cerrar", false);
		d.setVisible(true);
	}
}
