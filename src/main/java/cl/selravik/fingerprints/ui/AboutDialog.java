/*
 * Builds the "Acerca de Staff Attendance" content as one reusable panel. The panel has a header
 * with the version and an online or contingency chip, a card of device data, a help card, a
 * feedback card, and a footer with actions. The static contenido methods build the panel. The
 * mostrar methods wrap it in a modal dialog; it can also be embedded with dueno null, in which
 * case Cerrar only does nothing and the help window gets no parent. The feedback card sends the
 * user's text plus the diagnostico block on a background thread and applies the result back on the
 * event thread. texto turns blank device values into "--" for both the panel rows and diagnostico.
 */
package cl.selravik.fingerprints.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Diálogo "Acerca de Staff Attendance": versión, identificación del lector
 * vinculado (para soporte), datos del cliente/tienda, estado de conexión y los
 * accesos al centro de ayuda y a las actualizaciones.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Envía un comentario de usuario al servidor. Devuelve true si se envió. */
	public interface EnviadorComentario {
		/**
		 * Called on a background thread from the feedback card; a false return and a thrown
		 * exception both leave the card in its "Reintentar" state.
		 */
		boolean enviar(String comentario);
	}

	/** Datos mostrados en "Acerca de". Los datos del equipo que lleguen vacíos se muestran como --. */
	public static class Info {
		/**
		 * Labels and rows read these fields once, when the panel is built, while the copy, help
		 * and send actions read info again at click time, so later changes reach only those
		 * actions.
		 */
		public String version = "";
		public String lectorTipo = "";
		public String lectorId = "";
		public String tienda = "";
		public String cliente = "";
		public String zonaHoraria = "";
		/**
		 * Unlike the other device fields, a blank folder hides its row in the panel instead of
		 * showing --, while diagnostico still prints -- for it.
		 */
		public String carpetaDatos = "";
		/**
		 * Selects the chip text and colours in the header and the Estado line of diagnostico.
		 */
		public boolean contingencia = false;
		/**
		 * Must not be null, because contenido calls replace on it while building the help card.
		 */
		public String urlAyuda = "https://www.asistencia.example/help";
	}

	/** Arma el diálogo modal con el contenido y lo ajusta a la pantalla. */
	private AboutDialog(Window padre, Info info, Runnable alBuscarActualizaciones, EnviadorComentario enviador) {
		// Application-modal, so setVisible(true) in mostrar blocks until the dialog is disposed.
		super(padre, "Acerca de Staff Attendance", Dialog.ModalityType.APPLICATION_MODAL);
		// Passing this as dueno lets Cerrar and Buscar actualizaciones dispose the dialog and
		// makes it the help window's parent.
		setContentPane(contenido(info, alBuscarActualizaciones, this, enviador));
		// pack sizes the dialog to the root panel's preferred 520x780 before it is fitted to the
		// screen, so this order matters.
		pack();
		UiKit.ajustarAPantalla(this);
	}

	/** Muestra el diálogo. */
	public static void mostrar(Window padre, Info info, Runnable alBuscarActualizaciones) {
		// A null sender leaves the feedback card disabled with its connection hint.
		mostrar(padre, info, alBuscarActualizaciones, null);
	}

	/** Versión con envío de comentarios; si es null, el botón de enviar queda deshabilitado. */
	public static void mostrar(Window padre, Info info, Runnable alBuscarActualizaciones,
			EnviadorComentario enviador) {
		// Returns only after the dialog is disposed, since it is modal.
		new AboutDialog(padre, info, alBuscarActualizaciones, enviador).setVisible(true);
	}

	/**
	 * Construye el panel "Acerca de" (cabecera, datos del cliente, centro de ayuda y
	 * comentarios). {@code dueno} puede ser null cuando va incrustado.
	 */
	public static JPanel contenido(Info info, Runnable alBuscarActualizaciones, JDialog dueno) {
		return contenido(info, alBuscarActualizaciones, dueno, null);
	}

	public static JPanel contenido(Info info, Runnable alBuscarActualizaciones, JDialog dueno,
			EnviadorComentario enviador) {
		JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.35f);
		// This preferred size is what pack in the constructor uses as the dialog size.
		raiz.setPreferredSize(new Dimension(520, 780));

		JPanel header = new JPanel(new BorderLayout(16, 0));
		header.setBackground(UiKit.BG_CARD);
		header.setBorder(new EmptyBorder(20, 24, 20, 24));
		ImageIcon logo = UiKit.icon("/img/staffattendance.png", 96, 58);
		// When icon gives null, the header shows only the titles and the chip, with no image on
		// the left.
		if (logo != null)
			header.add(new JLabel(logo), BorderLayout.WEST);
		JPanel titulos = new JPanel();
		titulos.setOpaque(false);
		titulos.setLayout(new BoxLayout(titulos, BoxLayout.Y_AXIS));
		JLabel nombre = UiKit.label("Staff Attendance", Font.BOLD, 22, UiKit.TEXT_DARK);
		nombre.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel version = UiKit.label("Versión " + info.version, Font.PLAIN, 14, UiKit.PRIMARY);
		version.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel sub = UiKit.label("Control de asistencia por huella", Font.PLAIN, 12, UiKit.TEXT_MUTED);
		sub.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Glue above and below centres the three title labels vertically in the header.
		titulos.add(Box.createVerticalGlue());
		titulos.add(nombre);
		titulos.add(Box.createVerticalStrut(2));
		titulos.add(version);
		titulos.add(Box.createVerticalStrut(6));
		titulos.add(sub);
		titulos.add(Box.createVerticalGlue());
		header.add(titulos, BorderLayout.CENTER);
		// For example, contingencia true gives "CONTINGENCIA" on the danger colours; false gives
		// "EN LÍNEA" on the success colours.
		UiKit.Chip estado = new UiKit.Chip(info.contingencia ? "CONTINGENCIA" : "EN LÍNEA",
				info.contingencia ? UiKit.DANGER_SOFT : UiKit.SUCCESS_SOFT,
				info.contingencia ? UiKit.DANGER : UiKit.SUCCESS);
		JPanel cajaChip = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		cajaChip.setOpaque(false);
		cajaChip.add(estado);
		header.add(cajaChip, BorderLayout.EAST);
		raiz.add(header, BorderLayout.NORTH);

		JPanel centro = new JPanel();
		centro.setOpaque(false);
		centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
		centro.setBorder(new EmptyBorder(18, 20, 4, 20));

		// A single column with rows added as needed; GridLayout gives every row, the strut
		// included, the same height.
		JPanel datos = UiKit.card(new GridLayout(0, 1, 0, 0), 14, 18, 14, 18);
		datos.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel tituloDatos = UiKit.label("Este equipo", Font.BOLD, 13, UiKit.TEXT_DARK);
		datos.add(tituloDatos);
		datos.add(Box.createVerticalStrut(6));
		// Blank or null values show as --, trimmed otherwise.
		agregarFila(datos, "Lector", texto(info.lectorTipo));
		agregarFila(datos, "ID del lector", texto(info.lectorId));
		agregarFila(datos, "Tienda", texto(info.tienda));
		agregarFila(datos, "Cliente", texto(info.cliente));
		agregarFila(datos, "Zona horaria", texto(info.zonaHoraria));
		// The folder row appears only when the folder is non-blank, and it shows the value
		// untrimmed.
		if (info.carpetaDatos != null && !info.carpetaDatos.trim().isEmpty())
			agregarFila(datos, "Carpeta de datos", info.carpetaDatos);
		centro.add(datos);
		centro.add(Box.createVerticalStrut(14));

		JPanel ayuda = UiKit.card(new BorderLayout(0, 8), 14, 18, 14, 18);
		ayuda.setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel textosAyuda = new JPanel();
		textosAyuda.setOpaque(false);
		textosAyuda.setLayout(new BoxLayout(textosAyuda, BoxLayout.Y_AXIS));
		JLabel tAyuda = UiKit.label("Centro de ayuda", Font.BOLD, 13, UiKit.TEXT_DARK);
		tAyuda.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel dAyuda = new JLabel("<html><body style='width:300px'>Manuales, preguntas frecuentes y contacto "
				+ "de soporte en<br><b>" + info.urlAyuda.replace("https://", "") + "</b></body></html>");
		dAyuda.setFont(UiKit.regular(12));
		dAyuda.setForeground(UiKit.TEXT_MUTED);
		dAyuda.setAlignmentX(Component.LEFT_ALIGNMENT);
		textosAyuda.add(tAyuda);
		textosAyuda.add(Box.createVerticalStrut(4));
		textosAyuda.add(dAyuda);
		ayuda.add(textosAyuda, BorderLayout.CENTER);
		JPanel botonesAyuda = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		botonesAyuda.setOpaque(false);
		UiKit.ModernButton btnAyuda = new UiKit.ModernButton("Abrir centro de ayuda", UiKit.PRIMARY, Color.WHITE);
		// The help window gets the dialog itself as its parent, so it opens in front of the modal
		// dialog and takes clicks; it has no parent when the panel is embedded without a dialog.
		btnAyuda.addActionListener(e -> HelpWindow.mostrar(dueno, info.urlAyuda,
				info.version));
		UiKit.ModernButton btnCopiar = new UiKit
				.ModernButton("Copiar datos de soporte", UiKit.NEUTRAL, Color.WHITE)
				.secundario();
		// diagnostico is built at click time, so its Fecha line holds the moment of the copy; the
		// button keeps saying "Copiado" afterwards.
		btnCopiar.addActionListener(e -> {
			copiarAlPortapapeles(diagnostico(info));
			btnCopiar.setText("Copiado");
		});
		botonesAyuda.add(btnAyuda);
		botonesAyuda.add(btnCopiar);
		ayuda.add(botonesAyuda, BorderLayout.SOUTH);
		centro.add(ayuda);
		centro.add(Box.createVerticalStrut(14));

		centro.add(tarjetaComentario(info, enviador));

		centro.add(Box.createVerticalGlue());
		raiz.add(UiKit.scroll(centro), BorderLayout.CENTER);

		JPanel pie = new JPanel();
		pie.setOpaque(false);
		pie.setLayout(new BoxLayout(pie, BoxLayout.Y_AXIS));
		pie.setBorder(new EmptyBorder(6, 24, 14, 24));
		JPanel filaDt = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filaDt.setOpaque(false);
		filaDt.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The 20-pixel height cap stops the vertical BoxLayout from stretching this row.
		filaDt.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		JLabel certificacion = UiKit.label(UiKit.CERTIFICACION_DT_CORTA, Font.BOLD, 11,
				UiKit.SUCCESS);
		// The hand cursor and click handler make the label act as a link; browser failures are
		// swallowed by abrirNavegador.
		certificacion.setCursor(new Cursor(Cursor.HAND_CURSOR));
		certificacion.setToolTipText(UiKit.CERTIFICACION_DT_DETALLE);
		certificacion.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				abrirNavegador(UiKit.URL_DICTAMEN_DT);
			}
		});
		filaDt.add(certificacion);
		pie.add(filaDt);
		pie.add(Box.createVerticalStrut(6));
		JPanel filaAcciones = new JPanel(new BorderLayout());
		filaAcciones.setOpaque(false);
		filaAcciones.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The year comes from the clock each time the panel is built.
		JLabel copyright = UiKit.label("© " + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())
				+ " Compañía Ejemplo Ltda.", Font.PLAIN, 11, UiKit.TEXT_MUTED);
		filaAcciones.add(copyright, BorderLayout.WEST);
		JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		acciones.setOpaque(false);
		// The update button exists only when a callback is given.
		if (alBuscarActualizaciones != null) {
			UiKit.ModernButton btnUpd = new UiKit.ModernButton("Buscar actualizaciones", UiKit.PRIMARY, Color.WHITE);
			btnUpd.addActionListener(e -> {
				// The dialog is disposed first, so the callback does not run while this modal
				// dialog is still showing.
				if (dueno != null)
					dueno.dispose();
				alBuscarActualizaciones.run();
			});
			acciones.add(btnUpd);
		}
		UiKit.ModernButton btnCerrar = new UiKit.ModernButton("Cerrar", UiKit.NEUTRAL, Color.WHITE).secundario();
		// When embedded with no dialog, Cerrar has nothing to close and does nothing.
		btnCerrar.addActionListener(e -> {
			if (dueno != null)
				dueno.dispose();
		});
		acciones.add(btnCerrar);
		filaAcciones.add(acciones, BorderLayout.EAST);
		pie.add(filaAcciones);
		raiz.add(pie, BorderLayout.SOUTH);

		return raiz;
	}

	/** Tarjeta para enviar un comentario o sugerencia de mejora al servidor. */
	private static JPanel tarjetaComentario(Info info, EnviadorComentario enviador) {
		JPanel card = UiKit.card(new BorderLayout(0, 10), 14, 18, 14, 18);
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel textos = new JPanel();
		textos.setOpaque(false);
		textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
		JLabel t = UiKit.label("Comentarios y sugerencias", Font.BOLD, 13, UiKit.TEXT_DARK);
		t.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel d = UiKit.label("¿Qué mejorarías de la aplicación? Llega a info@asistencia.example.", Font.PLAIN, 11,
				UiKit.MUTED);
		d.setAlignmentX(Component.LEFT_ALIGNMENT);
		textos.add(t);
		textos.add(Box.createVerticalStrut(4));
		textos.add(d);
		card.add(textos, BorderLayout.NORTH);

		// Three visible rows, wrapped at word boundaries so long comments don't scroll sideways.
		JTextArea caja = new JTextArea(3, 20);
		caja.setLineWrap(true);
		caja.setWrapStyleWord(true);
		UiKit.estilizarCampo(caja, null);
		caja.setFont(UiKit.regular(13));
		caja.setBorder(new EmptyBorder(8, 10, 8, 10));
		JScrollPane scroll = new JScrollPane(caja);
		scroll.setBorder(BorderFactory.createLineBorder(UiKit.LINE_STRONG, 1, true));
		// Preferred and minimum heights are both 78, so the box keeps its height when space is
		// short.
		scroll.setPreferredSize(new Dimension(300, 78));
		scroll.setMinimumSize(new Dimension(200, 78));
		card.add(scroll, BorderLayout.CENTER);

		// A single space rather than empty text keeps the label's line height, so the layout does
		// not jump when messages appear.
		JLabel estado = UiKit.label(" ", Font.PLAIN, 11, UiKit.MUTED);
		UiKit.ModernButton btnEnviar = new UiKit.ModernButton("Enviar comentario", UiKit.BRAND, Color.WHITE);
		// Without a sender the button is disabled and cannot reach the listener, which calls
		// enviador unchecked.
		btnEnviar.setEnabled(enviador != null);
		if (enviador == null)
			estado.setText("Disponible con conexión al servidor.");
		btnEnviar.addActionListener(e -> {
			String texto = caja.getText().trim();
			// The text is trimmed first, so fewer than five characters after trimming counts as empty.
			// For example, "  ok " has length 2 and is rejected.
			if (texto.length() < 5) {
				estado.setText("Escriba su comentario antes de enviarlo.");
				estado.setForeground(UiKit.DANGER);
				UiKit.marcarCampoInvalido(caja, true);
				return;
			}
			UiKit.marcarCampoInvalido(caja, false);
			// Disabling the button while sending prevents a second submission of the same text.
			btnEnviar.setEnabled(false);
			btnEnviar.setText("Enviando...");
			estado.setForeground(UiKit.MUTED);
			estado.setText(" ");
			// The send runs off the event thread so a slow server does not freeze the dialog.
			new Thread(() -> {
				boolean ok;
				try {
					// The server receives the trimmed comment, a --- separator and the full
					// diagnostico block.
					ok = enviador.enviar(texto + "\n\n---\n" + diagnostico(info));
				} catch (Exception ex) {
					ok = false;
				}
				// An effectively final copy is needed to use the result inside the invokeLater
				// lambda.
				final boolean enviado = ok;
				// Swing components are touched only on the event thread, so the result is posted
				// back there.
				SwingUtilities.invokeLater(() -> {
					// On success the button and text area stay disabled, so the comment cannot be
					// sent twice; on failure "Reintentar" is enabled and the text is kept.
					btnEnviar.setText(enviado ? "Comentario enviado" : "Reintentar");
					btnEnviar.setEnabled(!enviado);
					caja.setEnabled(!enviado);
					estado.setForeground(enviado ? UiKit.SUCCESS : UiKit.DANGER);
					estado.setText(enviado ? "¡Gracias! Su comentario fue enviado."
							: "No se pudo enviar. Revise la conexión e intente otra vez.");
				});
			}, "comentario-soporte").start();
		});
		JPanel pie = new JPanel(new BorderLayout(10, 0));
		pie.setOpaque(false);
		pie.add(estado, BorderLayout.CENTER);
		JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		der.setOpaque(false);
		der.add(btnEnviar);
		pie.add(der, BorderLayout.EAST);
		card.add(pie, BorderLayout.SOUTH);
		return card;
	}

	/** Rellena con -- los datos que no se alcanzaron a detectar. */
	private static String texto(String s) {
		// For example, "  A1 " gives "A1", while null, "" or "   " give "--".
		return (s == null || s.trim().isEmpty()) ? "--" : s.trim();
	}

	/** Fila clave:valor de la tarjeta del lector vinculado. */
	private static void agregarFila(JComponent destino, String etiqueta, String valor) {
		// The label takes a fixed 130-pixel width on the left and the value fills the rest,
		// right-aligned, so values line up across rows.
		JPanel fila = new JPanel(new BorderLayout(10, 0));
		fila.setOpaque(false);
		fila.setBorder(new EmptyBorder(5, 0, 5, 0));
		JLabel l = UiKit.label(etiqueta, Font.PLAIN, 12, UiKit.TEXT_MUTED);
		l.setPreferredSize(new Dimension(130, 18));
		JLabel v = UiKit.label(valor, Font.BOLD, 12, UiKit.TEXT_DARK);
		v.setHorizontalAlignment(SwingConstants.RIGHT);
		fila.add(l, BorderLayout.WEST);
		fila.add(v, BorderLayout.CENTER);
		destino.add(fila);
	}

	/** Bloque de texto con la identificación completa para poner en un ticket de soporte. */
	public static String diagnostico(Info info) {
		// The lines follow a fixed order and the last one has no trailing newline; the date uses
		// dd/MM/yyyy HH:mm:ss at call time.
		StringBuilder sb = new StringBuilder();
		sb.append("Staff Attendance ").append(info.version).append("\n");
		sb.append("Fecha....... ").append(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
				.format(new java.util.Date())).append("\n");
		sb.append("Lector...... ").append(texto(info.lectorTipo)).append("\n");
		sb.append("ID lector... ").append(texto(info.lectorId)).append("\n");
		sb.append("Tienda...... ").append(texto(info.tienda)).append("\n");
		sb.append("Cliente..... ").append(texto(info.cliente)).append("\n");
		sb.append("Zona horaria ").append(texto(info.zonaHoraria)).append("\n");
		sb.append("Estado...... ").append(info.contingencia ? "CONTINGENCIA" : "En línea").append("\n");
		sb.append("Carpeta..... ").append(texto(info.carpetaDatos)).append("\n");
		// Runtime version, OS name and OS version come from standard system properties on one
		// line.
		sb.append("Java........ ").append(System.getProperty("java.version"))
				.append(" / ").append(System.getProperty("os.name"))
				.append(" ").append(System.getProperty("os.version"));
		return sb.toString();
	}

	/** Copia el texto al portapapeles del sistema; los errores se ignoran. */
	private static void copiarAlPortapapeles(String texto) {
		try {
			// No clipboard owner is registered; a missing clipboard, for example in a headless
			// environment, just leaves nothing copied.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto), null);
		} catch (Exception ignore) {
		}
	}

	private static void abrirNavegador(String url) {
		try {
			// Browsing is attempted only when Desktop is supported; a bad address or a failed
			// launch is silently ignored.
			if (Desktop.isDesktopSupported())
				Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ignore) {
		}
	}
}
