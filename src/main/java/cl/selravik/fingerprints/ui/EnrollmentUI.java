package cl.selravik.fingerprints.ui;

import cl.selravik.fingerprints.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Vista del Enrolamiento (huellas). Expone setters de estado para su
 * controlador y publica las acciones del usuario a través del {@link Escucha}.
 *
 * Las casillas de captura muestran un progreso legible paso a paso dentro de
 * la misma tarjeta.
 */
public class EnrollmentUI extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Nombres de los dedos, en el orden de su índice. */
	public static final String[] DEDOS = {
			"Mano izquierda · Meñique", "Mano izquierda · Anular", "Mano izquierda · Medio",
			"Mano izquierda · Índice", "Mano izquierda · Pulgar",
			"Mano derecha · Pulgar", "Mano derecha · Índice", "Mano derecha · Medio",
			"Mano derecha · Anular", "Mano derecha · Meñique" };

	/**
	 * Posición (esquina superior izquierda del radio) de cada dedo en el
	 * panel de manos, antes de escalar.
	 */
	private static final int[][] COORD_DEDOS = {
		{ 6, 74 }, { 42, 30 }, { 96, 13 }, { 158, 30 }, { 202, 145 },
		{ 238, 145 }, { 286, 30 }, { 348, 13 }, { 397, 30 }, { 434, 74 },
	};

	private static final double ESCALA_MANOS = 0.82;
	/**
	 * Rounds to the nearest pixel. For example, 465 × 0.82 = 381.3 gives 381 and 345 × 0.82 =
	 * 282.9 gives 283, the size of the hand panel.
	 */
	private static int escalar(int valor) { return (int) Math.round(valor * ESCALA_MANOS); }

	/**
	 * Posición escalada del radio seleccionable: como el radio no cambia de
	 * tamaño, se escala su centro (coordenada + medio lado) y luego se resta
	 * medio lado, para que quede centrado sobre la punta del dedo.
	 */
	private static int posicionRadio(int coordenadaOriginal) {
		// 10.5 is half of RADIO_LADO (21). Example for x = 96: (96 + 10.5) × 0.82 = 87.33, minus
		// 10.5 gives 76.83, rounded to 77. Plain escalar(96) would give 79 and place the radio 2
		// px further right.
		double centro = (coordenadaOriginal + 10.5) * ESCALA_MANOS;
		return (int) Math.round(centro - 10.5);
	}
	/** Lado del radio seleccionable sobre cada punta. */
	private static final int RADIO_LADO = 21;

	/** Estado visual de una casilla de captura. */
	public enum EstadoCaptura { PENDIENTE, ACTUAL, LISTA }

	/** Acciones que la UI delega a su controlador. */
	public interface Escucha {
		void alVolver();
		void alCambiarUsuario();
		void alElegirDedo(int dedo);
	}

	private final Escucha escucha;
	private final int totalCapturas;

	private JComboBox<Colaborador> comboUsuario;
	private JTextField             campoCorreo;
	private JLabel                 lblSinUsuarios;
	private JLabel                 lblAyudaCorreo;
	private JLabel                 lblResumenDedos;
	private JLabel                 lblDedoElegido;
	private JLabel                 lblEstado;
	private JLabel                 lblAyudaEstado;
	private UiKit.Chip             chipContador;

	/**
	 * Indexed like DEDOS and COORD_DEDOS. The fixed size 10 and the 0..9 range checks below must
	 * change together with those two arrays.
	 */
	private final JRadioButton[] radios = new JRadioButton[10];
	/** Marca ✓ sobre un dedo ya registrado (se cambia a radio si se desmarca). */
	private final JLabel[] marcasEnroladas = new JLabel[10];
	private JPanel[]  casillas;
	private JLabel[]  numeros;
	private ButtonGroup grupo;
	private int dedoSeleccionado = -1;
	/**
	 * Raised while the view changes its own widgets, so the combo and radio listeners do not
	 * report those changes to the controller as user actions. Every method here that raises it
	 * lowers it again before returning.
	 */
	private boolean silenciarEventos = false;

	public EnrollmentUI(String tipoLector, int totalCapturas, Escucha escucha) {
		this.escucha = escucha;
		this.totalCapturas = totalCapturas;

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(722, 700));

		add(encabezado(tipoLector), BorderLayout.NORTH);
		add(UiKit.scroll(cuerpo()), BorderLayout.CENTER);
		add(pie(), BorderLayout.SOUTH);
	}

	// ═══════════════════════ Estructura ═══════════════════════

	private JPanel encabezado(String tipoLector) {
		JPanel header = new JPanel(new BorderLayout(14, 0));
		header.setBackground(UiKit.BG_CARD);
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UiKit.LINE),
				new EmptyBorder(14, 22, 14, 22)));

		ImageIcon logo = UiKit.icon("/img/staffattendance.png", 84, 50);
		if (logo != null) header.add(new JLabel(logo), BorderLayout.WEST);

		JPanel titulos = new JPanel();
		titulos.setOpaque(false);
		titulos.setLayout(new BoxLayout(titulos, BoxLayout.Y_AXIS));
		JLabel t = UiKit.label("Enrolamiento de huella", Font.BOLD, 18, UiKit.INK);
		// Every child of a vertical BoxLayout here uses LEFT_ALIGNMENT. Mixing alignments would
		// shift the children against each other.
		t.setAlignmentX(LEFT_ALIGNMENT);
		JLabel s = UiKit.label("Registre la huella del colaborador para que pueda marcar asistencia",
				Font.PLAIN, 12, UiKit.MUTED);
		s.setAlignmentX(LEFT_ALIGNMENT);
		titulos.add(t);
		titulos.add(Box.createVerticalStrut(3));
		titulos.add(s);
		header.add(titulos, BorderLayout.CENTER);

		// tipoLector must not be null, since toUpperCase is called on it.
		UiKit.Chip chip = new UiKit.Chip(tipoLector.toUpperCase(), UiKit.BRAND_SOFT, UiKit.BRAND);
		JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		der.setOpaque(false);
		der.add(chip);
		header.add(der, BorderLayout.EAST);

		return header;
	}

	private JPanel cuerpo() {
		JPanel fondo = new UiKit.Fondo(new GridBagLayout(), 0.45f);
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0; g.gridy = 0;
		g.anchor = GridBagConstraints.NORTH;
		// Inner insets of 9 on each side add up to an 18 px gap between the columns, the same as
		// the outer margins.
		g.insets = new Insets(16, 18, 16, 9);
		fondo.add(columnaIzquierda(), g);
		g.gridx = 1;
		g.insets = new Insets(16, 9, 16, 18);
		fondo.add(columnaDerecha(), g);
		return fondo;
	}

	// ─────────────── Columna izquierda: paso 1 y paso 2 ───────────────

	private JPanel columnaIzquierda() {
		JPanel card = UiKit.card(null, 18, 20, 18, 20);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setPreferredSize(new Dimension(410, 520));

		// ── Paso 1: colaborador ──
		JPanel filaPaso1 = new JPanel(new BorderLayout());
		filaPaso1.setOpaque(false);
		filaPaso1.setAlignmentX(LEFT_ALIGNMENT);
		// BoxLayout stretches children up to their maximum size. Capping the height keeps this row
		// at 30 px while it still takes the full width.
		filaPaso1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		filaPaso1.add(pasoTitulo("1", "Colaborador"), BorderLayout.WEST);
		chipContador = new UiKit.Chip("", UiKit.SUCCESS_SOFT, UiKit.SUCCESS);
		JPanel cajaContador = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 2));
		cajaContador.setOpaque(false);
		cajaContador.add(chipContador);
		filaPaso1.add(cajaContador, BorderLayout.EAST);
		card.add(filaPaso1);
		card.add(Box.createVerticalStrut(8));

		comboUsuario = new JComboBox<>();
		comboUsuario.setFont(UiKit.regular(13));
		comboUsuario.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override public Component getListCellRendererComponent(JList<?> lista, Object valor,
					int indice, boolean seleccionado, boolean foco) {
				// The base renderer sets the text from toString() and the selection colours. The
				// overrides after it recolour only unselected rows, so a selected row keeps the
				// selection foreground.
				super.getListCellRendererComponent(lista, valor, indice, seleccionado, foco);
				setFont(UiKit.regular(13));
				setBorder(UiKit.padding(4, 8, 4, 8));
				// Los colaboradores ya enrolados se muestran en verde.
				if (valor instanceof Colaborador && !seleccionado)
					setForeground(((Colaborador) valor).enrolado() ? UiKit.SUCCESS : UiKit.INK_SOFT);
				return this;
			}
		});
		comboUsuario.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
		comboUsuario.setAlignmentX(LEFT_ALIGNMENT);
		comboUsuario.addActionListener(e -> {
			if (!silenciarEventos && escucha != null) escucha.alCambiarUsuario();
		});
		card.add(comboUsuario);

		lblSinUsuarios = UiKit.label("No hay colaboradores activos en esta tienda.",
				Font.PLAIN, 12, UiKit.DANGER);
		lblSinUsuarios.setAlignmentX(LEFT_ALIGNMENT);
		lblSinUsuarios.setVisible(false);
		card.add(lblSinUsuarios);

		lblResumenDedos = UiKit.label(" ", Font.PLAIN, 11, UiKit.MUTED);
		lblResumenDedos.setAlignmentX(LEFT_ALIGNMENT);
		card.add(Box.createVerticalStrut(6));
		card.add(lblResumenDedos);

		// ── Correo para las notificaciones de marca ──
		card.add(Box.createVerticalStrut(12));
		JPanel filaCorreo = new JPanel(new BorderLayout(10, 0));
		filaCorreo.setOpaque(false);
		filaCorreo.setAlignmentX(LEFT_ALIGNMENT);
		filaCorreo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
		JLabel lblCorreo = UiKit.label("Correo", Font.PLAIN, 12, UiKit.INK_SOFT);
		lblCorreo.setPreferredSize(new Dimension(70, 30));
		campoCorreo = UiKit.campoTexto(18, "nombre@empresa.cl");
		// Validación en vivo: rojo + mensaje al salir del campo o al teclear.
		campoCorreo.getDocument().addDocumentListener(new DocumentListener() {
			// Runs on every edit with exigir = false, so an empty field stays neutral while
			// typing. The focus listener below passes true, so an empty field is flagged once the
			// user leaves it.
			@Override public void insertUpdate(DocumentEvent e)  { revisarCorreo(false); }
			@Override public void removeUpdate(DocumentEvent e)  { revisarCorreo(false); }
			@Override public void changedUpdate(DocumentEvent e) { revisarCorreo(false); }
		});
		campoCorreo.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) { revisarCorreo(true); }
		});
		filaCorreo.add(lblCorreo, BorderLayout.WEST);
		filaCorreo.add(campoCorreo, BorderLayout.CENTER);
		card.add(filaCorreo);
		lblAyudaCorreo = UiKit.label("A esta dirección llegan los comprobantes de marca.",
				Font.PLAIN, 11, UiKit.MUTED);
		lblAyudaCorreo.setAlignmentX(LEFT_ALIGNMENT);
		card.add(Box.createVerticalStrut(4));
		card.add(lblAyudaCorreo);

		// ── Paso 2: dedo sobre la imagen de referencia ──
		card.add(Box.createVerticalStrut(16));
		card.add(pasoTitulo("2", "Dedo a enrolar"));
		card.add(Box.createVerticalStrut(4));
		JPanel manos = panelManos();
		manos.setAlignmentX(LEFT_ALIGNMENT);
		card.add(manos);

		lblDedoElegido = UiKit.label("Seleccione un dedo en la imagen", Font.BOLD, 13, UiKit.BRAND);
		lblDedoElegido.setAlignmentX(LEFT_ALIGNMENT);
		card.add(lblDedoElegido);

		card.add(Box.createVerticalGlue());
		return card;
	}

	private JPanel panelManos() {
		JPanel panel = new JPanel(null); // layout absoluto sobre la imagen
		panel.setOpaque(false);
		// Todas las coordenadas internas se escalan con `escalar` para mantener
		// la alineación de los radios sobre la imagen reducida.
		Dimension tam = new Dimension(escalar(465), escalar(345));
		// Preferred, maximum and minimum sizes are set alike, so BoxLayout neither stretches nor
		// shrinks the panel and the absolute positions stay over the image.
		panel.setPreferredSize(tam);
		panel.setMaximumSize(tam);
		panel.setMinimumSize(tam);

		grupo = new ButtonGroup();
		for (int i = 0; i < 10; i++) {
			final int indice = i;
			radios[i] = new JRadioButton();
			radios[i].setOpaque(false);
			radios[i].setToolTipText(DEDOS[i]);
			radios[i].setBounds(posicionRadio(COORD_DEDOS[i][0]), posicionRadio(COORD_DEDOS[i][1]),
					RADIO_LADO, RADIO_LADO);
			radios[i].addActionListener(e -> {
				if (silenciarEventos) return;
				dedoSeleccionado = indice;
				lblDedoElegido.setText(DEDOS[indice]);
				lblDedoElegido.setForeground(UiKit.BRAND);
				if (escucha != null) escucha.alElegirDedo(indice);
			});
			grupo.add(radios[i]);
			panel.add(radios[i]);

			// Marca de "ya enrolado": el dedo deja de ser seleccionable y se
			// muestra un ✓ en verde en su posición.
			marcasEnroladas[i] = new JLabel("✓", SwingConstants.CENTER);
			marcasEnroladas[i].setFont(UiKit.bold(13));
			marcasEnroladas[i].setForeground(UiKit.SUCCESS);
			marcasEnroladas[i].setBounds(posicionRadio(COORD_DEDOS[i][0]), posicionRadio(COORD_DEDOS[i][1]),
					RADIO_LADO, RADIO_LADO);
			marcasEnroladas[i].setVisible(false);
			marcasEnroladas[i].setToolTipText(DEDOS[i] + " (ya enrolado)");
			panel.add(marcasEnroladas[i]);
		}

		JLabel imagen = new JLabel();
		ImageIcon manos = UiKit.icon("/img/fingers445x300.png", escalar(445), escalar(300));
		if (manos != null) imagen.setIcon(manos);
		// The image offset scales to (8, 34). The finger coordinates are measured in the same
		// unscaled space as this offset.
		imagen.setBounds(escalar(10), escalar(41), escalar(445), escalar(300));
		// With a null layout, components added earlier paint on top, so the image must be added
		// after the radios and check marks or it would cover them.
		panel.add(imagen);

		return panel;
	}

	// ─────────────── Columna derecha: captura física ───────────────

	private JPanel columnaDerecha() {
		JPanel card = UiKit.card(null, 18, 20, 18, 20);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setPreferredSize(new Dimension(242, 520));

		card.add(pasoTitulo("3", "Capturas"));
		card.add(Box.createVerticalStrut(6));
		JLabel ayuda = new JLabel(UiKit.html("Ponga el dedo elegido en el lector "
				+ totalCapturas + " veces, levantándolo entre cada captura.", 186));
		ayuda.setFont(UiKit.regular(12));
		ayuda.setForeground(UiKit.MUTED);
		ayuda.setAlignmentX(LEFT_ALIGNMENT);
		card.add(ayuda);
		card.add(Box.createVerticalStrut(14));

		// One box and one label per capture. A totalCapturas of zero gives an empty list, and a
		// negative value makes the array creation throw NegativeArraySizeException.
		casillas = new JPanel[totalCapturas];
		numeros  = new JLabel[totalCapturas];
		for (int i = 0; i < totalCapturas; i++) {
			JPanel fila = new JPanel(new BorderLayout(10, 0));
			fila.setOpaque(false);
			fila.setAlignmentX(LEFT_ALIGNMENT);
			fila.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));

			JPanel casilla = new UiKit.RoundedPanel(10, UiKit.BG_SOFT, UiKit.LINE);
			casilla.setLayout(new BorderLayout());
			casilla.setPreferredSize(new Dimension(52, 52));
			JLabel icono = new JLabel();
			ImageIcon huella = UiKit.icon("/img/huella.png", 30, 30);
			if (huella != null) icono.setIcon(huella);
			icono.setHorizontalAlignment(SwingConstants.CENTER);
			casilla.add(icono, BorderLayout.CENTER);

			JLabel numero = UiKit.label("Captura " + (i + 1), Font.PLAIN, 12, UiKit.MUTED);

			fila.add(casilla, BorderLayout.WEST);
			fila.add(numero, BorderLayout.CENTER);
			casillas[i] = casilla;
			numeros[i]  = numero;
			card.add(fila);
			card.add(Box.createVerticalStrut(8));
		}

		card.add(Box.createVerticalStrut(8));
		lblEstado = new JLabel("");
		lblEstado.setFont(UiKit.bold(13));
		lblEstado.setForeground(UiKit.INK);
		lblEstado.setAlignmentX(LEFT_ALIGNMENT);
		card.add(lblEstado);
		lblAyudaEstado = new JLabel("");
		lblAyudaEstado.setFont(UiKit.regular(11));
		lblAyudaEstado.setForeground(UiKit.MUTED);
		lblAyudaEstado.setAlignmentX(LEFT_ALIGNMENT);
		card.add(Box.createVerticalStrut(4));
		card.add(lblAyudaEstado);

		card.add(Box.createVerticalGlue());
		return card;
	}

	private JPanel pie() {
		JPanel pie = new JPanel(new BorderLayout());
		pie.setBackground(UiKit.BG_CARD);
		pie.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.LINE),
				new EmptyBorder(12, 22, 12, 22)));

		UiKit.ModernButton volver = new UiKit.ModernButton("Volver", UiKit.INK_SOFT, Color.WHITE)
				.secundario();
		volver.setPreferredSize(new Dimension(120, 38));
		// escucha may be null. Every callback is guarded, so the view works without a controller.
		volver.addActionListener(e -> { if (escucha != null) escucha.alVolver(); });
		JPanel izq = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		izq.setOpaque(false);
		izq.add(volver);
		pie.add(izq, BorderLayout.WEST);

		JLabel nota = UiKit.label("La huella se guarda cifrada y solo sirve para marcar asistencia.",
				Font.PLAIN, 11, UiKit.MUTED);
		JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 8));
		der.setOpaque(false);
		der.add(nota);
		pie.add(der, BorderLayout.EAST);
		return pie;
	}

	/** Encabezado de cada paso: número en pastilla + título. */
	private JPanel pasoTitulo(String numero, String texto) {
		JPanel fila = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		fila.setOpaque(false);
		fila.setAlignmentX(LEFT_ALIGNMENT);
		fila.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		UiKit.Chip n = new UiKit.Chip(numero, UiKit.BRAND, Color.WHITE);
		n.setFont(UiKit.bold(12));
		n.setBorder(UiKit.padding(3, 9, 3, 9));
		fila.add(n);
		fila.add(UiKit.label(texto, Font.BOLD, 14, UiKit.INK));
		return fila;
	}

	// ═══════════════════════ API hacia el controlador ═══════════════════════

	/** Item del combo: un colaborador con RUT, nombre y dedos ya enrolados.
	 *  {@code enrolado} marca a quien ya tiene huellas. */
	public static class Colaborador {
		public final int rut;
		public final String nombre;
		public final List<Integer> dedos;

		public Colaborador(int rut, String nombre, List<Integer> dedos) {
			this.rut = rut;
			// A null name becomes empty and a null finger list becomes a new empty list, so
			// enrolado() and toString() never meet null. A non-null list is stored as given, so
			// later changes to it show in both.
			this.nombre = nombre == null ? "" : nombre.trim();
			this.dedos = dedos == null ? new ArrayList<Integer>() : dedos;
		}

		public boolean enrolado() { return !dedos.isEmpty(); }

		@Override public String toString() {
			// Text shown in the combo. A collaborator with two fingers reads "✓  <nombre>  ·  2
			// dedos"; one without fingers reads "○  <nombre>  ·  sin huella".
			String marca = enrolado() ? "✓  " : "○  ";
			String detalle = enrolado() ? (dedos.size() + (dedos.size() == 1 ? " dedo" : " dedos"))
					: "sin huella";
			return marca + nombre + "  ·  " + detalle;
		}
	}

	public JComboBox<Colaborador> combo() { return comboUsuario; }

	public void agregarColaborador(Colaborador c) {
		// Adding the first item to an empty combo selects it and fires an action event; the flag
		// keeps that from reaching alCambiarUsuario.
		silenciarEventos = true;
		comboUsuario.addItem(c);
		silenciarEventos = false;
	}

	public Colaborador seleccionado() {
		Object sel = comboUsuario.getSelectedItem();
		return sel instanceof Colaborador ? (Colaborador) sel : null;
	}

	public int rutSeleccionado() {
		Colaborador c = seleccionado();
		// -1 stands for no selection, since the combo may be empty.
		return c == null ? -1 : c.rut;
	}

	public String nombreSeleccionado() {
		Colaborador c = seleccionado();
		// Falls back to a generic phrase when nothing is selected or the name is blank, so
		// messages built from it still read as a sentence.
		return (c != null && !c.nombre.isEmpty()) ? c.nombre : "el colaborador";
	}

	/** Contador de progreso de la tienda, p. ej. "11 de 24 enrolados". */
	public void setContador(int enrolados, int total) {
		// A total of zero or less clears the text and leaves the colours unchanged. Example: 11
		// and 24 give "11 de 24 enrolados" in brand colours, while 24 and 24, or more enrolled
		// than the total, switch to success colours.
		if (total <= 0) { chipContador.setText(""); return; }
		chipContador.setText(enrolados + " de " + total + " enrolados");
		boolean completo = enrolados >= total;
		chipContador.setColores(completo ? UiKit.SUCCESS_SOFT : UiKit.BRAND_SOFT,
				completo ? UiKit.SUCCESS : UiKit.BRAND);
	}

	/** Resumen de las huellas que el colaborador seleccionado ya tiene. */
	public void mostrarDedosEnrolados(List<Integer> dedos) {
		Colaborador c = seleccionado();
		// Without a selected collaborator the RUT prefix is empty and only the summary is shown.
		String rut = c != null ? Utils.rutFormateado(c.rut) + "  ·  " : "";
		if (dedos == null || dedos.isEmpty()) {
			lblResumenDedos.setText(rut + "sin huellas registradas");
			lblResumenDedos.setForeground(UiKit.MUTED);
			return;
		}
		StringBuilder sb = new StringBuilder(rut).append("ya tiene ")
				.append(dedos.size()).append(dedos.size() == 1 ? " dedo: " : " dedos: ");
		for (int i = 0; i < dedos.size(); i++) {
			// Example: index 6, "Mano derecha · Índice", becomes "derecha Índice". An index
			// outside DEDOS, such as 12, shows as "dedo 12".
			int d = dedos.get(i);
			if (i > 0) sb.append(", ");
			// Nombre corto del dedo (sin "Mano " ni el separador).
			sb.append(d >= 0 && d < DEDOS.length
					? DEDOS[d].replace("Mano ", "").replace(" · ", " ") : "dedo " + d);
		}
		lblResumenDedos.setText(sb.toString());
		lblResumenDedos.setForeground(UiKit.SUCCESS);
	}

	public void avisarSinUsuarios(boolean sinUsuarios) {
		lblSinUsuarios.setVisible(sinUsuarios);
		// With no collaborators the combo is disabled and the warning is shown. Passing false
		// reverses both.
		comboUsuario.setEnabled(!sinUsuarios);
	}

	/** Correo para las notificaciones, sin espacios en los extremos. */
	public String correo() { return campoCorreo.getText().trim(); }

	/** Indica si el correo es válido según <i>Utils.correoValido</i>. */
	public boolean correoValido() {
		return Utils.correoValido(campoCorreo.getText());
	}

	/**
	 * Marca visualmente el correo: vacío o no válido -> borde rojo con
	 * mensaje; válido -> normal.
	 *
	 * @param exigir true si el correo es OBLIGATORIO: se marca error también
	 *        cuando está vacío; false si todavía se está escribiendo (vacío
	 *        no se marca como error)
	 * @return true si el correo es válido
	 */
	public boolean revisarCorreo(boolean exigir) {
		String texto   = campoCorreo.getText().trim();
		boolean vacio  = texto.isEmpty();
		boolean valido = Utils.correoValido(texto);
		if (valido) {
			UiKit.marcarCampoInvalido(campoCorreo, false);
			lblAyudaCorreo.setText("A esta dirección llegan los comprobantes de marca.");
			lblAyudaCorreo.setForeground(UiKit.MUTED);
			return true;
		}
		// The result is still false here, so a caller can block enrolling without the field
		// turning red.
		if (vacio && !exigir) {
			// Todavía escribiendo: no se marca como error.
			UiKit.marcarCampoInvalido(campoCorreo, false);
			lblAyudaCorreo.setText("A esta dirección llegan los comprobantes de marca.");
			lblAyudaCorreo.setForeground(UiKit.MUTED);
			return false;
		}
		UiKit.marcarCampoInvalido(campoCorreo, true);
		lblAyudaCorreo.setText(vacio
				? "El correo es obligatorio para enrolar."
				: "Correo inválido: revise el formato (nombre@empresa.cl).");
		lblAyudaCorreo.setForeground(UiKit.DANGER);
		return false;
	}

	/**
	 * A null value becomes empty text. setText fires the document listener, which runs
	 * revisarCorreo(false) and so leaves an empty field unmarked.
	 */
	public void setCorreo(String correo) { campoCorreo.setText(correo == null ? "" : correo); }

	/** Lleva el cursor al campo de correo. */
	public void enfocarCorreo() {
		// Deferred to the event queue so the request runs after the current event finishes, for
		// example once this panel has been shown.
		SwingUtilities.invokeLater(() -> campoCorreo.requestFocusInWindow());
	}

	public int dedoSeleccionado() { return dedoSeleccionado; }

	/** Marca o desmarca un dedo como ya enrolado (✓ y fuera de selección). */
	public void marcarDedoEnrolado(int dedo, boolean enrolado) {
		// Indices outside 0..9 are ignored. The check mark sits at the same bounds as the radio,
		// so only one of them is visible. dedoSeleccionado is not changed here.
		if (dedo < 0 || dedo > 9) return;
		radios[dedo].setEnabled(!enrolado);
		radios[dedo].setVisible(!enrolado);
		marcasEnroladas[dedo].setVisible(enrolado);
	}

	/** Limpia toda la selección de dedos (usuario nuevo en pantalla). */
	public void limpiarDedos() {
		silenciarEventos = true;
		grupo.clearSelection();
		for (int i = 0; i < 10; i++) {
			radios[i].setEnabled(true);
			radios[i].setVisible(true);
			marcasEnroladas[i].setVisible(false);
		}
		// The group was cleared above, so -1 keeps this field in step with having no radio
		// selected.
		dedoSeleccionado = -1;
		lblDedoElegido.setText("Seleccione un dedo en la imagen");
		lblDedoElegido.setForeground(UiKit.MUTED);
		silenciarEventos = false;
	}

	/** Indica si el dedo puede seleccionarse (no está ya enrolado). */
	public boolean dedoDisponible(int dedo) {
		// Relies on the enabled flag kept by marcarDedoEnrolado and limpiarDedos. Any index
		// outside 0..9 counts as unavailable.
		return dedo >= 0 && dedo <= 9 && radios[dedo].isEnabled();
	}

	/** Selecciona un dedo por programa, sin avisar al controlador. */
	public void seleccionarDedo(int dedo) {
		if (dedo < 0 || dedo > 9) return;
		// The ButtonGroup deselects the other radios. The controller is not notified, so it must
		// already know which finger was chosen.
		silenciarEventos = true;
		radios[dedo].setSelected(true);
		dedoSeleccionado = dedo;
		lblDedoElegido.setText(DEDOS[dedo]);
		lblDedoElegido.setForeground(UiKit.BRAND);
		silenciarEventos = false;
	}

	/** Pinta el estado visual de una casilla de captura. */
	public void estadoCaptura(int indice, EstadoCaptura estado) {
		if (casillas == null || indice < 0 || indice >= casillas.length) return;
		// The cast holds because columnaDerecha fills casillas only with RoundedPanel instances. A
		// null array or an index outside it is ignored.
		UiKit.RoundedPanel casilla = (UiKit.RoundedPanel) casillas[indice];
		switch (estado) {
			case ACTUAL:
				casilla.pintar(UiKit.BRAND_SOFT, UiKit.BRAND);
				numeros[indice].setText("Captura " + (indice + 1) + " · ahora");
				numeros[indice].setForeground(UiKit.BRAND);
				break;
			case LISTA:
				casilla.pintar(UiKit.SUCCESS_SOFT, UiKit.SUCCESS);
				numeros[indice].setText("Captura " + (indice + 1) + " lista");
				numeros[indice].setForeground(UiKit.SUCCESS);
				break;
			default:
				casilla.pintar(UiKit.BG_SOFT, UiKit.LINE);
				numeros[indice].setText("Captura " + (indice + 1));
				numeros[indice].setForeground(UiKit.MUTED);
		}
	}

	/** Pone todas las casillas en su estado inicial. */
	public void reiniciarCapturas() {
		for (int i = 0; i < totalCapturas; i++) estadoCaptura(i, EstadoCaptura.PENDIENTE);
		// With zero captures there are no boxes, and nothing is painted.
		if (totalCapturas > 0) estadoCaptura(0, EstadoCaptura.ACTUAL);
	}

	/** Las primeras {@code hechas} casillas quedan listas y la siguiente
	 *  queda en curso. */
	public void avanceCapturas(int hechas) {
		// Example with totalCapturas = 3 and hechas = 1: LISTA, ACTUAL, PENDIENTE. With hechas ≥
		// totalCapturas every box is LISTA and none is ACTUAL. A negative value leaves them all
		// PENDIENTE.
		for (int i = 0; i < totalCapturas; i++) {
			if (i < hechas) estadoCaptura(i, EstadoCaptura.LISTA);
			else if (i == hechas) estadoCaptura(i, EstadoCaptura.ACTUAL);
			else estadoCaptura(i, EstadoCaptura.PENDIENTE);
		}
	}

	public void estadoInfo(String texto) { estado(texto, UiKit.INK, ""); }
	public void estadoOk(String texto)   { estado(texto, UiKit.SUCCESS, ""); }
	public void estadoError(String texto) {
		estado(texto, UiKit.DANGER, "Levante el dedo y vuelva a intentarlo.");
	}

	public void estado(String texto, Color color, String ayuda) {
		// Both labels go through UiKit.html with width 186, the same width as the capture help
		// text in this column. An empty or null help text clears the second label.
		lblEstado.setText(UiKit.html(texto, 186));
		lblEstado.setForeground(color);
		lblAyudaEstado.setText(ayuda == null || ayuda.isEmpty()
				? "" : UiKit.html(ayuda, 186));
	}
}
