package cl.selravik.fingerprints.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Centro de ayuda del lector. Navegación lateral por temas
//(data-driven) sobre el manual local /help/ayuda.html; el botón abre el
//manual en el sitio web.
public class HelpWindow extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(HelpWindow.class);

	//Un tema del manual: título (entrada de lista) + cuerpo HTML (visor).
	private static class Tema {
		final String titulo;
		final String html;
		Tema(String titulo, String html) { this.titulo = titulo; this.html = html; }
		@Override public String toString() { return titulo; }
	}

	//Manual único embebido en el jar; los temas se sirven desde aquí (sin red).
	private static final String RECURSO = "/help/ayuda.html";

	private final List<Tema> temas;
	private final JEditorPane visor;
	private final JList<Tema> lista;
	private final String urlAyudaWeb;

	/** Crea la ventana de ayuda no modal. */
	public HelpWindow(Window padre, String urlAyudaWeb, String version) {

		super(padre, "Centro de ayuda - Staff Attendance", Dialog.ModalityType.MODELESS);
		this.urlAyudaWeb = urlAyudaWeb;
		this.temas = cargarTemas();

		JPanel raiz = new JPanel(new BorderLayout());
		raiz.setBackground(UiKit.BG_APP);

		// --- Cabecera: logo + marca + manual en línea ----------
		JPanel header = new JPanel(new BorderLayout(14, 0));
		header.setBackground(UiKit.BG_CARD);
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UiKit.LINE),
				new EmptyBorder(14, 20, 14, 20)));
		ImageIcon logo = UiKit.icon("/img/staffattendance.png", 84, 50);
		if (logo != null) header.add(new JLabel(logo), BorderLayout.WEST);
		JPanel titulos = new JPanel();
		titulos.setOpaque(false);
		titulos.setLayout(new BoxLayout(titulos, BoxLayout.Y_AXIS));
		JLabel t = UiKit.label("Centro de ayuda", Font.BOLD, 18, UiKit.INK);
		t.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel s = UiKit.label("Staff Attendance " + version + " · disponible sin conexión", Font.PLAIN, 12, UiKit.MUTED);
		s.setAlignmentX(Component.LEFT_ALIGNMENT);
		titulos.add(t);
		titulos.add(Box.createVerticalStrut(3));
		titulos.add(s);
		header.add(titulos, BorderLayout.CENTER);

		UiKit.ModernButton btnWeb = new UiKit.ModernButton("Manual completo en el sitio",
				UiKit.BRAND, Color.WHITE).secundario();
		btnWeb.addActionListener(e -> abrirEnNavegador(this.urlAyudaWeb));
		JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		der.setOpaque(false);
		der.add(btnWeb);
		header.add(der, BorderLayout.EAST);
		raiz.add(header, BorderLayout.NORTH);

		// --- Lista de temas (izquierda) ------------------------
		DefaultListModel<Tema> modelo = new DefaultListModel<>();
		for (Tema tema : temas) modelo.addElement(tema);
		lista = new JList<>(modelo);
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lista.setFont(UiKit.regular(13));
		lista.setFixedCellHeight(38);
		lista.setBorder(new EmptyBorder(8, 8, 8, 8));
		lista.setBackground(UiKit.BG_CARD);
		lista.setForeground(UiKit.INK);
		lista.setSelectionBackground(UiKit.BRAND_SOFT);
		lista.setSelectionForeground(UiKit.BRAND);
		lista.addListSelectionListener(e -> {
			// Only the final event of a selection change loads the topic, so it is not reloaded
			// while the selection is still adjusting.
			if (!e.getValueIsAdjusting()) mostrarTema(lista.getSelectedIndex());
		});
		JScrollPane scrollLista = new JScrollPane(lista);
		scrollLista.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UiKit.LINE));
		scrollLista.setPreferredSize(new Dimension(250, 100));

		// --- Visor del tema (derecha) --------------------------
		visor = new JEditorPane();
		visor.setEditable(false);
		visor.setContentType("text/html");
		visor.setBackground(UiKit.BG_CARD);
		visor.setBorder(new EmptyBorder(18, 24, 24, 24));
		visor.addHyperlinkListener(ev -> {
			if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// A link whose URL cannot be resolved falls back to the web manual address.
				abrirEnNavegador(ev.getURL() != null ? ev.getURL().toString() : this.urlAyudaWeb);
			}
		});
		JScrollPane scrollVisor = new JScrollPane(visor,
				javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollVisor.setBorder(null);
		scrollVisor.getVerticalScrollBar().setUnitIncrement(18); // scroll suave

		JPanel centro = new JPanel(new BorderLayout());
		centro.setBackground(UiKit.BG_CARD);
		centro.add(scrollLista, BorderLayout.WEST);
		centro.add(scrollVisor, BorderLayout.CENTER);
		raiz.add(centro, BorderLayout.CENTER);

		setContentPane(raiz);
		// Cada llamada abre una ventana nueva: al cerrarla se libera.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Tamaño inicial, mínimo y ajuste a la pantalla.
		setSize(940, 640);
		setMinimumSize(new Dimension(640, 420));
		UiKit.ajustarAPantalla(this);

		// Selecting the first topic fires the selection listener, which fills the viewer. This
		// must run after visor has been created.
		if (!temas.isEmpty()) lista.setSelectedIndex(0);
	}

	/** Muestra la ventana de ayuda sobre el propietario indicado. */
	public static void mostrar(Window padre, String urlAyudaWeb, String version) {
		// Queued on the Swing thread so it can be called from any thread. Each call opens a new,
		// separate window.
		SwingUtilities.invokeLater(() -> new HelpWindow(padre, urlAyudaWeb, version).setVisible(true));
	}

	private void mostrarTema(int indice) {

		// getSelectedIndex returns -1 when the selection is cleared, so out-of-range indexes are
		// ignored and the viewer keeps its last topic.
		if (indice < 0 || indice >= temas.size()) return;
		visor.setText(envolver(temas.get(indice).html));
		visor.setCaretPosition(0); // siempre arranca arriba al cambiar de tema
	}

	// Envuelve el cuerpo en el mismo HTML base del visor, con los colores del UiKit.
	private String envolver(String cuerpo) {

		String tinta = aHex(UiKit.INK), suave = aHex(UiKit.INK_SOFT), marca = aHex(UiKit.BRAND);
		return "<html><head><style type='text/css'>"
				+ "body { font-family: 'Segoe UI', SansSerif; font-size: 11pt; color: " + suave + "; }"
				+ "h2 { font-size: 15pt; color: " + tinta + "; margin: 0 0 10 0; }"
				+ "p { margin: 0 0 10 0; }"
				+ "li { margin: 0 0 7 0; }"
				+ "b { color: " + tinta + "; }"
				+ "ul, ol { margin: 0 0 10 22; }"
				+ "a { color: " + marca + "; }"
				+ "</style></head><body>" + cuerpo + "</body></html>";
	}

	private static String aHex(Color c) {
		// Alpha is dropped. For example, Color(0, 128, 255) gives "#0080ff".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	// Lee el manual y lo parte por marcadores <!--#tema: Título-->.
	private static List<Tema> cargarTemas() {

		List<Tema> salida = new ArrayList<>();

		try (InputStream in = HelpWindow.class.getResourceAsStream(RECURSO)) {

			if (in == null) throw new IllegalStateException("no se encontró " + RECURSO);
			String texto = new String(in.readAllBytes(), StandardCharsets.UTF_8);

			// DOTALL lets a title span lines, and the lazy group stops at the first "-->", so each
			// marker yields exactly one title.
			Matcher m = Pattern.compile("<!--#tema:\\s*(.*?)-->", Pattern.DOTALL).matcher(texto);
			List<int[]> cortes = new ArrayList<>();
			List<String> titulos = new ArrayList<>();

			while (m.find()) {
				cortes.add(new int[] { m.start(), m.end() });
				titulos.add(m.group(1).trim());
			}

			// Each body runs from the end of its marker to the start of the next marker, or to the
			// end of the file. Text before the first marker is dropped. For "<!--#tema:
			// A-->x<!--#tema: B-->y" the topics are A with "x" and B with "y". With no markers the
			// list stays empty and the viewer shows nothing.
			for (int i = 0; i < cortes.size(); i++) {

				int desde = cortes.get(i)[1];
				int hasta = (i + 1 < cortes.size()) ? cortes.get(i + 1)[0] : texto.length();
				String cuerpo = texto.substring(desde, hasta).trim();
				salida.add(new Tema(desencodar(titulos.get(i)), cuerpo));
			}

		} catch (Exception e) {
			// Any failure, including a missing resource, is replaced by a single fallback page
			// that points to the web manual.
			logger.error("No se pudo cargar la ayuda empaquetada: " + e);
			salida.add(new Tema("Ayuda", "<h2>Ayuda</h2><p>No se pudo cargar el contenido de ayuda de esta versión."
					+ " Use el botón <b>Manual completo en el sitio</b>.</p>"));
		}

		return salida;
	}

	// Convierte las entidades HTML nombradas de los títulos en caracteres legibles.
	private static String desencodar(String t) {
		// "&amp;" is replaced last, so an escaped entity such as "&amp;aacute;" ends up as the
		// literal text "&aacute;" rather than "á".
		return t.replace("&Uacute;", "Ú").replace("&uacute;", "ú")
				.replace("&Oacute;", "Ó").replace("&oacute;", "ó")
				.replace("&Aacute;", "Á").replace("&aacute;", "á")
				.replace("&Eacute;", "É").replace("&eacute;", "é")
				.replace("&Iacute;", "Í").replace("&iacute;", "í")
				.replace("&ntilde;", "ñ").replace("&Ntilde;", "Ñ")
				.replace("&amp;", "&");
	}

	// Abre una URL en el navegador por defecto; los errores solo se registran.
	private void abrirEnNavegador(String url) {

		try {
			// A null URL, or a platform without desktop support, opens nothing.
			if (url != null && Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			logger.info("No se pudo abrir el navegador: " + e);
		}
	}
}
