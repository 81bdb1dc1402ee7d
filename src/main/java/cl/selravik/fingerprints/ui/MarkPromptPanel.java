package cl.selravik.fingerprints.ui;

import cl.selravik.fingerprints.Logic.DirectionResolver;
import cl.selravik.fingerprints.Model.ActivityEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Tarjeta central del registro: muestra el sentido <b>propuesto</b> (ENTRADA/SALIDA)
 * y permite cambiarlo o confirmarlo.
 */
public class MarkPromptPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Segundos del contador antes de registrar solo. */
	public static final int SEGUNDOS = 3;

	private final JLabel lblIntro;
	private final UiKit.Chip chipSentido;
	private final JLabel lblMotivo;
	private final UiKit.ModernButton btnConfirmar;
	private final UiKit.ModernButton btnCambiar;

	/**
	 * May be null; confirming then only disables the buttons and nothing is registered.
	 */
	private final Accion accion;
	private Timer cuenta;
	private int restantes;

	/** Sentido vigente: cuál se registrará si se confirma ahora. */
	private int sentido = ActivityEntry.ENTRADA;

	/** Quién ejecuta el registro; las correcciones/confirmaciones se lo entregan. */
	public interface Accion {
		void registrar(int sentido);
	}

	/**
	 * The panel starts hidden and is shown only by mostrarDetectando or proponer.
	 */
	public MarkPromptPanel(Accion accion) {
		this.accion = accion;
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setVisible(false);

		lblIntro = UiKit.label("Se registrará", Font.PLAIN, 13, UiKit.MUTED);
		lblIntro.setAlignmentX(Component.CENTER_ALIGNMENT);

		chipSentido = new UiKit.Chip("ENTRADA", UiKit.SUCCESS_SOFT, UiKit.SUCCESS);
		chipSentido.setFont(UiKit.bold(26));
		chipSentido.setBorder(UiKit.padding(8, 26, 8, 26));
		chipSentido.setAlignmentX(Component.CENTER_ALIGNMENT);
		chipSentido.setHorizontalAlignment(SwingConstants.CENTER);

		lblMotivo = UiKit.label("", Font.PLAIN, 12, UiKit.MUTED);
		lblMotivo.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel botones = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
		botones.setOpaque(false);
		botones.setAlignmentX(Component.CENTER_ALIGNMENT);
		botones.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));

		btnConfirmar = new UiKit.ModernButton("Registrar ahora", UiKit.BRAND, Color.WHITE);
		btnConfirmar.setPreferredSize(new Dimension(190, 46));
		btnConfirmar.addActionListener(e -> confirmar());

		btnCambiar = new UiKit.ModernButton("Es SALIDA", UiKit.INK_SOFT, Color.WHITE).secundario();
		btnCambiar.setPreferredSize(new Dimension(150, 46));
		btnCambiar.addActionListener(e -> cambiar());

		botones.add(btnConfirmar);
		botones.add(btnCambiar);

		add(lblIntro);
		add(Box.createVerticalStrut(6));
		add(chipSentido);
		add(Box.createVerticalStrut(6));
		add(lblMotivo);
		add(Box.createVerticalStrut(14));
		add(botones);
	}

	/** Muestra el estado "revisando la última marca" mientras se consulta al servidor. */
	public void mostrarDetectando() {
		// Callers may be on any thread; the components are only touched on the event thread.
		enEdt(() -> {
			// Stopping first keeps a countdown from an earlier proposal from firing confirmar over
			// this state.
			detener();
			lblIntro.setText("Revisando su última marca...");
			chipSentido.setVisible(false);
			lblMotivo.setText(" ");
			btnConfirmar.setVisible(false);
			btnCambiar.setVisible(false);
			setVisible(true);
			revalidate();
			repaint();
		});
	}

	/** Propone un sentido y arranca el contador de auto-registro. */
	public void proponer(DirectionResolver.Decision decision) {
		enEdt(() -> {
			detener();
			sentido = decision.sentido;
			pintarSentido();
			lblIntro.setText("Se registrará");
			lblMotivo.setText(decision.motivo());
			chipSentido.setVisible(true);
			btnConfirmar.setVisible(true);
			btnCambiar.setVisible(true);
			setVisible(true);

			// With SEGUNDOS = 3 the button reads (3), (2) and (1), and the third tick registers,
			// about 3 seconds after the proposal.
			restantes = SEGUNDOS;
			actualizarBotonConfirmar();
			// Swing Timer ticks run on the event thread, so the handler can change components
			// directly.
			cuenta = new Timer(1000, e -> {
				restantes--;
				if (restantes <= 0) {
					detener();
					confirmar();
				} else {
					actualizarBotonConfirmar();
				}
			});
			cuenta.start();
			revalidate();
			repaint();
		});
	}

	/** Vuelve al estado limpio, sin marca en curso. */
	public void ocultar() {
		enEdt(() -> {
			detener();
			setVisible(false);
		});
	}

	/**
	 * Registra el sentido pedido <b>sin pedir confirmación</b>.
	 */
	public void registrarDirecto(int sentidoPedido) {
		enEdt(() -> {
			detener();
			sentido = sentidoPedido;
			confirmar();
		});
	}

	public boolean estaActivo() {
		// False while the "Revisando" state is shown, because the buttons are hidden then.
		return isVisible() && btnConfirmar.isVisible();
	}

	/** Cambia el sentido de inmediato y cancela el conteo (el usuario ya tomó control). */
	private void cambiar() {
		// Once corrected, nothing registers until the user clicks Confirm; the countdown does not
		// restart.
		detener();
		// Toggles between ENTRADA and SALIDA; any value other than ENTRADA becomes ENTRADA.
		sentido = (sentido == ActivityEntry.ENTRADA) ? ActivityEntry.SALIDA : ActivityEntry.ENTRADA;
		pintarSentido();
		lblIntro.setText("Se registrará");
		lblMotivo.setText("Corregido manualmente");
		// Replaces the "(n)" countdown text, since the timer is stopped.
		btnConfirmar.setText("Registrar " + etiqueta(sentido));
		revalidate();
		repaint();
	}

	private void confirmar() {
		detener();
		// Both buttons stay disabled so a second click cannot register twice; only pintarSentido,
		// on the next proposal, re-enables them.
		btnConfirmar.setEnabled(false);
		btnCambiar.setEnabled(false);
		if (accion != null) accion.registrar(sentido);
	}

	private void pintarSentido() {
		boolean entrada = (sentido == ActivityEntry.ENTRADA);
		chipSentido.setText(etiqueta(sentido));
		chipSentido.setColores(entrada ? UiKit.SUCCESS_SOFT : UiKit.BRAND_SOFT,
				entrada ? UiKit.SUCCESS : UiKit.BRAND);
		// The Change button always offers the opposite of the current direction.
		btnCambiar.setText("Es " + etiqueta(entrada ? ActivityEntry.SALIDA : ActivityEntry.ENTRADA));
		btnConfirmar.setEnabled(true);
		btnCambiar.setEnabled(true);
	}

	private void actualizarBotonConfirmar() {
		btnConfirmar.setText("Registrar ahora  (" + restantes + ")");
	}

	private void detener() {
		if (cuenta != null && cuenta.isRunning()) cuenta.stop();
		// Cleared so each proposal creates its own timer.
		cuenta = null;
	}

	private static String etiqueta(int sentido) {
		// Any value other than ENTRADA is shown as SALIDA.
		return (sentido == ActivityEntry.ENTRADA) ? "ENTRADA" : "SALIDA";
	}

	/**
	 * On the event thread the task runs before returning; from other threads it is queued.
	 */
	private static void enEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}
}
