/*
 * Builds a side card that lists the most recent marks. actualizar rebuilds the inner list from
 * scratch on each call and moves itself to the event thread when needed. It shows at most CUANTAS
 * entries in the order given, with separators between them, or an empty-state message when the
 * list is null or empty. fila lays out one entry: time, date, name or RUT, formatted RUT, and a
 * colored direction chip. nombreVisible and recortar shape the name text.
 */
package cl.selravik.fingerprints.ui;

import cl.selravik.fingerprints.Model.ActivityEntry;
import cl.selravik.fingerprints.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Tarjeta lateral con las últimas marcas registradas en este equipo.
 */
public class RecentActivityPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Cuántas últimas marcas se muestran. */
	public static final int CUANTAS = 5;

	private final JPanel lista;

	public RecentActivityPanel() {
		setLayout(new BorderLayout(0, 12));
		setOpaque(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));

		// Pins the card's preferred width at 290 and keeps its height at no less than 140, so an
		// empty list still gets a visible card.
		JPanel tarjeta = new UiKit.RoundedPanel(14, UiKit.BG_CARD, UiKit.LINE) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return new Dimension(290, Math.max(d.height, 140));
			}
		};
		tarjeta.setLayout(new BorderLayout(0, 10));
		tarjeta.setBorder(new EmptyBorder(18, 20, 18, 20));

		JPanel encabezado = new JPanel(new BorderLayout());
		encabezado.setOpaque(false);
		JLabel titulo = UiKit.label("Últimas marcas", Font.BOLD, 14, UiKit.INK);
		encabezado.add(titulo, BorderLayout.WEST);
		tarjeta.add(encabezado, BorderLayout.NORTH);

		lista = new JPanel();
		lista.setOpaque(false);
		lista.setLayout(new BoxLayout(lista, BoxLayout.Y_AXIS));
		tarjeta.add(lista, BorderLayout.CENTER);

		add(tarjeta, BorderLayout.CENTER);

		// Draws the empty-state message before any data arrives.
		actualizar(null);
	}

	/** Reemplaza la lista mostrada con las marcas dadas. */
	public void actualizar(List<ActivityEntry> marcas) {
		// Re-posts the same call to the event thread and returns, so callers on any thread can
		// pass data.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> actualizar(marcas));
			return;
		}
		// Clears all earlier rows, separators and glue so each call fully replaces the list.
		lista.removeAll();
		if (marcas == null || marcas.isEmpty()) {
			JLabel vacio = new JLabel(UiKit.html(
					"Aún no hay marcas registradas en este equipo.", 210));
			vacio.setFont(UiKit.regular(12));
			vacio.setForeground(UiKit.MUTED);
			vacio.setAlignmentX(Component.LEFT_ALIGNMENT);
			lista.add(Box.createVerticalStrut(6));
			lista.add(vacio);
		} else {
			int n = 0;
			for (ActivityEntry m : marcas) {
				// Only the first CUANTAS entries are shown; for 8 marks, the first 5 appear with 4
				// separators between them.
				if (n >= CUANTAS) break;
				if (n > 0) {
					JPanel sep = UiKit.separator();
					sep.setAlignmentX(Component.LEFT_ALIGNMENT);
					lista.add(Box.createVerticalStrut(8));
					lista.add(sep);
					lista.add(Box.createVerticalStrut(8));
				}
				lista.add(fila(m));
				n++;
			}
		}
		// Trailing glue takes up spare height so the rows stay at the top of the card.
		lista.add(Box.createVerticalGlue());
		lista.revalidate();
		lista.repaint();
	}

	private JPanel fila(ActivityEntry m) {
		JPanel f = new JPanel(new BorderLayout(10, 0));
		f.setOpaque(false);
		f.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Caps the row height at 62 so BoxLayout does not stretch rows to fill the card.
		f.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));

		JPanel izq = new JPanel();
		izq.setOpaque(false);
		izq.setLayout(new BoxLayout(izq, BoxLayout.Y_AXIS));

		JPanel cuando = new JPanel();
		cuando.setOpaque(false);
		cuando.setLayout(new BoxLayout(cuando, BoxLayout.X_AXIS));
		cuando.setAlignmentX(Component.LEFT_ALIGNMENT);
		cuando.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		cuando.add(UiKit.label(m.hora(), Font.BOLD, 15, UiKit.INK));
		cuando.add(Box.createHorizontalStrut(8));
		cuando.add(UiKit.label(m.fechaVisible(), Font.PLAIN, 12, UiKit.MUTED));
		cuando.add(Box.createHorizontalGlue());
		// Names longer than 24 characters are cut by recortar.
		JLabel quien = UiKit.label(recortar(nombreVisible(m), 24),
				Font.PLAIN, 12, UiKit.INK_SOFT);
		quien.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel rut = UiKit.label(Utils.rutFormateado(m.getRut()),
				Font.PLAIN, 11, UiKit.MUTED);
		rut.setAlignmentX(Component.LEFT_ALIGNMENT);
		izq.add(cuando);
		izq.add(quien);
		izq.add(rut);
		f.add(izq, BorderLayout.CENTER);

		// Sentido, como chip para leerse de un vistazo.
		UiKit.Chip chip = new UiKit.Chip(m.etiquetaTipo(),
				m.esEntrada() ? UiKit.SUCCESS_SOFT : UiKit.BRAND_SOFT,
				m.esEntrada() ? UiKit.SUCCESS : UiKit.BRAND);
		JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 2));
		der.setOpaque(false);
		der.add(chip);
		f.add(der, BorderLayout.EAST);
		return f;
	}

	/**
	 * A null or blank name falls back to "RUT " followed by the unformatted RUT.
	 */
	private static String nombreVisible(ActivityEntry m) {
		if (m.getNombre() != null && !m.getNombre().trim().isEmpty()) {
			return m.getNombre().trim();
		}
		return "RUT " + m.getRut();
	}

	private static String recortar(String s, int largo) {
		if (s == null) return "";
		// A 30-character name keeps its first 23 characters plus the ellipsis, which gives exactly
		// 24.
		return s.length() <= largo ? s : s.substring(0, largo - 1) + "…";
	}
}
