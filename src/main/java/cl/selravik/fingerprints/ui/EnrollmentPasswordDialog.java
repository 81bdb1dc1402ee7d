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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

//Ventana de ingreso de la clave de enrolamiento. Evita que
//cualquier operador altere huellas sin conocer la clave definida para el cliente.
//La validación la hace un Validador provisto por quien abre el diálogo.
public class EnrollmentPasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	//Intentos permitidos por apertura del diálogo.
	public static final int INTENTOS = 3;

	//Validador provisto por quien abre el diálogo. Recibe el intento y devuelve el
	//"estado" crudo del servidor (ok | sin_clave_configurada | cliente_no_existe |
	//sin_conexion | no_disponible; cualquier otro se toma como clave incorrecta).
	public interface Validador {
		String validar(String intento);
	}

	private final Validador validador;
	private final JPasswordField campo;
	private final JLabel lblError;
	private final UiKit.ModernButton btnEntrar;
	/**
	 * Counts only incorrect-password answers for this opening of the dialog. Connection errors
	 * leave it unchanged.
	 */
	private int intentosUsados = 0;
	private boolean autorizado = false;

	private EnrollmentPasswordDialog(Window padre, String nombreCliente, Validador validador) {

		super(padre, "Clave de enrolamiento", Dialog.ModalityType.APPLICATION_MODAL);
		this.validador = validador;

		JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.35f);
		raiz.setBorder(new EmptyBorder(22, 24, 20, 24));

		JPanel cuerpo = new JPanel();
		cuerpo.setOpaque(false);
		cuerpo.setLayout(new BoxLayout(cuerpo, BoxLayout.Y_AXIS));

		JLabel titulo = UiKit.label("Clave de enrolamiento", Font.BOLD, 18, UiKit.INK);
		titulo.setAlignmentX(Component.LEFT_ALIGNMENT);

		String quien = (nombreCliente == null || nombreCliente.trim().isEmpty())
				? "este cliente" : nombreCliente.trim();
		JLabel detalle = new JLabel(UiKit.html("Para enrolar huellas de " + quien
				+ " ingrese la clave de enrolamiento. La define el administrador en el"
				+ " mantenedor de clientes.", 330));
		detalle.setFont(UiKit.regular(12));
		detalle.setForeground(UiKit.INK_SOFT);
		detalle.setAlignmentX(Component.LEFT_ALIGNMENT);

		campo = UiKit.campoClave(20, "Clave de enrolamiento");
		campo.setAlignmentX(Component.LEFT_ALIGNMENT);
		campo.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiKit.ALTO_CAMPO));

		lblError = UiKit.label(" ", Font.PLAIN, 12, UiKit.DANGER);
		lblError.setAlignmentX(Component.LEFT_ALIGNMENT);

		cuerpo.add(titulo);
		cuerpo.add(Box.createVerticalStrut(8));
		cuerpo.add(detalle);
		cuerpo.add(Box.createVerticalStrut(16));
		cuerpo.add(campo);
		cuerpo.add(Box.createVerticalStrut(8));
		cuerpo.add(lblError);

		raiz.add(cuerpo, BorderLayout.CENTER);

		// Acciones.
		JPanel pie = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		pie.setOpaque(false);
		pie.setBorder(new EmptyBorder(16, 0, 0, 0));
		UiKit.ModernButton btnCancelar = new UiKit.ModernButton("Cancelar", UiKit.INK_SOFT, Color.WHITE).secundario();
		btnCancelar.setPreferredSize(new Dimension(120, 38));
		btnCancelar.addActionListener(e -> dispose());

		btnEntrar = new UiKit.ModernButton("Continuar", UiKit.BRAND, Color.WHITE);
		btnEntrar.setPreferredSize(new Dimension(130, 38));
		btnEntrar.addActionListener(e -> intentar());

		// Enter en el campo = continuar; no hace nada mientras el botón está deshabilitado.
		campo.addActionListener(e -> btnEntrar.doClick());

		pie.add(btnCancelar);
		pie.add(btnEntrar);
		raiz.add(pie, BorderLayout.SOUTH);

		setContentPane(raiz);
		setResizable(false);
		pack();
		setSize(new Dimension(430, getHeight()));
		UiKit.ajustarAPantalla(this);
		SwingUtilities.invokeLater(() -> campo.requestFocusInWindow());
	}

	// Muestra el diálogo y devuelve true si el operador entregó la clave correcta.
	public static boolean pedir(Window padre, String nombreCliente, Validador validador) {

		EnrollmentPasswordDialog d = new EnrollmentPasswordDialog(padre, nombreCliente, validador);
		d.setVisible(true);
		// setVisible blocks until the dialog is disposed because it is application-modal, so
		// autorizado is final here. Cancel or closing the window leaves it false.
		return d.autorizado;
	}

	private void intentar() {

		String clave = new String(campo.getPassword());

		// Blank or whitespace-only input is rejected here without asking the server or counting an
		// attempt. Non-blank input is sent untrimmed.
		if (clave.trim().isEmpty()) {

			error("Escriba la clave de enrolamiento.");
			return;
		}

		// Consulta de red: se deshabilita la acción y se avisa, sin congelar la UI.
		btnEntrar.setEnabled(false);
		btnEntrar.setText("Validando...");
		lblError.setForeground(UiKit.MUTED);
		lblError.setText("Consultando al servidor...");

		new Thread(() -> {

			String resultado;

			try {
				// The server call runs on its own thread so a slow answer does not freeze the
				// dialog. The result is applied back on the Swing thread below.
				resultado = validador.validar(clave);
			} catch (Exception e) {
				resultado = "sin_conexion";
			}

			// Any exception, and a null result, is treated as a connection failure, and that never
			// uses up an attempt.
			final String r = (resultado == null) ? "sin_conexion" : resultado;

			SwingUtilities.invokeLater(() -> {

				btnEntrar.setEnabled(true);
				btnEntrar.setText("Continuar");

				if ("ok".equals(r)) {
					autorizado = true;
					dispose();
					return;
				}

				// Every answer other than ok clears the field, so the next try starts empty.
				campo.setText("");
				campo.requestFocusInWindow();

				if ("sin_clave_configurada".equals(r)) {

					error("Este cliente todavía no tiene clave de enrolamiento. Configúrela en el mantenedor"
							+ " de clientes de la plataforma web.");
					btnEntrar.setEnabled(false); // sin clave configurada no hay reintento posible.
					return;
				}

				if ("cliente_no_existe".equals(r)) {

					error("No se pudo identificar el cliente de este lector.");
					// As with a missing password, an unknown client cannot be fixed by retrying,
					// so the button stays disabled.
					btnEntrar.setEnabled(false);
					return;
				}

				if ("sin_conexion".equals(r) || "no_disponible".equals(r)) {

					error("No se pudo validar la clave con el servidor. Revise la conexión.");
					return;
				}

				// Cualquier otro estado se toma como clave incorrecta.
				intentosUsados++;

				// Only wrong-password answers reach this point and count. With INTENTOS at 3, the
				// first and second failures report 2 and 1 remaining, and the third disables the
				// button.
				if (intentosUsados >= INTENTOS) {

					error("Clave incorrecta. Se agotaron los intentos.");
					btnEntrar.setEnabled(false);
					// Closing is delayed 1.6 seconds so the operator can read the final message.
					// setRepeats(false) makes it fire once.
					javax.swing.Timer t = new javax.swing.Timer(1600, ev -> dispose());
					t.setRepeats(false);
					t.start();

				} else {

					error("Clave incorrecta. Le quedan " + (INTENTOS - intentosUsados)
							+ ((INTENTOS - intentosUsados) == 1 ? " intento." : " intentos."));
				}
			});

		}, "validar-clave-enrolamiento").start();
	}

	private void error(String mensaje) {

		UiKit.marcarCampoInvalido(campo, true);
		lblError.setForeground(UiKit.DANGER);
		lblError.setText(UiKit.html(mensaje, 330));
		// Repacking lets a longer wrapped message add height. The width is then reset to 430 so it
		// never changes.
		pack();
		setSize(new Dimension(430, getHeight()));
		UiKit.ajustarAPantalla(this);
	}
}
