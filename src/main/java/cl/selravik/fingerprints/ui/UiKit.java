/*
 * Provides the shared visual toolkit: a color palette, a font family chosen once when the class
 * loads, look-and-feel setup, factory methods that style standard Swing components, and several
 * custom-painted components. The static factories only set fonts, colors, sizes and FlatLaf client
 * properties on ordinary Swing components. The nested classes draw their own shapes on antialiased
 * Graphics2D copies, then let the superclass paint text or children on top. mezclar is the common
 * color blender: the look-and-feel setup uses it for the selection shade and ModernButton uses it
 * for hover, pressed and gradient shades. instalarLookAndFeel should run before components are
 * built, because UIManager defaults are read when a component installs its UI.
 */
package cl.selravik.fingerprints.ui;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * <p>
 * Kit de estilo compartido de Selravik Fingerprints: paleta, fuentes,
 * look &amp; feel y componentes pintados.
 * </p>
 *
 * <p>Paleta: naranja marca (#FB4700) sobre crema #F8EEE5.</p>
 */
public final class UiKit {

    /**
     * Private constructor so the class cannot be instantiated; every member is static or a nested
     * class.
     */
    private UiKit() {}

    // ---- Paleta principal (marca Selravik) ----
    public static final Color BRAND       = new Color(0xFB, 0x47, 0x00); // naranja marca
    public static final Color BRAND_LIGHT = new Color(0xFF, 0x91, 0x66); // acento
    public static final Color BRAND_DARK  = new Color(0xD1, 0x3A, 0x00); // hover / presionado
    public static final Color BRAND_SOFT  = new Color(0xFF, 0xF3, 0xEC); // fondo acento suave

    public static final Color BG_APP      = new Color(0xF8, 0xEE, 0xE5); // fondo (crema cálido)
    public static final Color BG_CARD     = Color.WHITE;
    public static final Color BG_SOFT     = new Color(0xFD, 0xF7, 0xF1);

    public static final Color INK         = new Color(0x1D, 0x1A, 0x14); // títulos
    public static final Color INK_SOFT    = new Color(0x5F, 0x5B, 0x53); // cuerpo
    public static final Color MUTED       = new Color(0x8A, 0x84, 0x7A); // ayudas

    public static final Color LINE        = new Color(0xEC, 0xE7, 0xDF);
    public static final Color LINE_STRONG = new Color(0xD8, 0xD2, 0xC8);

    public static final Color SUCCESS     = new Color(0x1F, 0x6D, 0x3A);
    public static final Color SUCCESS_SOFT= new Color(0xE7, 0xF7, 0xEC);
    public static final Color DANGER      = new Color(0xB3, 0x26, 0x1E);
    public static final Color DANGER_SOFT = new Color(0xFD, 0xEC, 0xEA);
    public static final Color WARNING     = new Color(0x85, 0x64, 0x04);
    public static final Color WARNING_SOFT= new Color(0xFF, 0xF3, 0xCD);

    // ---- Alias de compatibilidad con el código existente ----
    public static final Color PRIMARY      = BRAND;
    /**
     * These aliases point to the same Color objects as the palette entries, so PRIMARY == BRAND
     * holds by identity; card() and separator() use BORDER, which is LINE.
     */
    public static final Color PRIMARY_DARK = BRAND_DARK;
    public static final Color TEXT_DARK    = INK;
    public static final Color TEXT_MUTED   = INK_SOFT;
    public static final Color BORDER       = LINE;
    public static final Color NEUTRAL      = INK_SOFT;

    // ---- Certificación Dirección del Trabajo (Resolución Exenta N°38) ----
    /** Línea corta de certificación, legible sin ambigüedad de versiones. */
    public static final String CERTIFICACION_DT_CORTA =
            "Sistema certificado por la Dirección del Trabajo";
    /** Fuente normativa exacta (Dictamen N°2927/58 → Resolución Exenta N°38). */
    public static final String CERTIFICACION_DT_DETALLE =
            "Dictamen N°2927/58 · Resolución Exenta N°38 de 26.04.2024 (Ord. N°278/2026)";
    /**
     * Plain reference strings that go with the certification texts; nothing in this class opens or
     * reads them.
     */
    public static final String URL_DICTAMEN_DT =
            "https://www.dt.gob.cl/legislacion/1624/w3-article-124541.html";
    public static final String URL_RESOLUCION_DT =
            "https://www.dt.gob.cl/legislacion/1624/w3-article-129361.html";

    // =========================================================
    // Familia de fuentes (moderna si está disponible, segura si no)
    // =========================================================
    private static final String FAMILY = elegirFamilia();

    /** Alto mínimo de los campos de texto. */
    public static final int ALTO_CAMPO = 38;

    /**
     * Runs once, through the static initializer of FAMILY. It returns the first candidate
     * installed on the machine and otherwise "SansSerif", a logical font that Java always maps.
     * Any exception while querying the graphics environment also yields "SansSerif".
     */
    private static String elegirFamilia() {
        try {
            // Copies the installed family names into a set so that each candidate check is a
            // constant-time lookup instead of a scan of the array.
            Set<String> disponibles = new HashSet<String>();
            for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
                disponibles.add(f);
            }
            // Order is preference: the first match wins, so a machine with both Inter and Roboto
            // gets Inter.
            for (String candidata : new String[]{ "Segoe UI", "Inter", "Helvetica Neue", "Roboto", "SansSerif" }) {
                if (disponibles.contains(candidata)) return candidata;
            }
        } catch (Exception ignored) {}
        return "SansSerif";
    }

    /**
     * Each call builds a new Font from FAMILY; nothing is cached. regular and bold are shorthands
     * for the two styles used here.
     */
    public static Font font(int style, int size) { return new Font(FAMILY, style, size); }
    public static Font regular(int size) { return font(Font.PLAIN, size); }
    public static Font bold(int size)    { return font(Font.BOLD, size); }

    public static JLabel label(String texto, int style, int size, Color color) {
        JLabel l = new JLabel(texto);
        l.setFont(font(style, size));
        l.setForeground(color);
        return l;
    }

    /**
     * Fixed presets: bold 20 in TEXT_DARK for titles, plain 12 in TEXT_MUTED for captions.
     */
    public static JLabel title(String texto) { return label(texto, Font.BOLD, 20, TEXT_DARK); }
    public static JLabel caption(String texto) { return label(texto, Font.PLAIN, 12, TEXT_MUTED); }

    // =========================================================
    // Look & Feel (FlatLaf) con tema cálido a juego
    // =========================================================
    public static void instalarLookAndFeel() {
        // If setLookAndFeel throws, none of the UIManager.put calls below run, the error goes to
        // stderr and the application keeps the previous look and feel.
        try {
            UIManager.setLookAndFeel(new FlatLightLaf());
            UIManager.put("Button.arc", 12);
            UIManager.put("Component.arc", 10);
            UIManager.put("TextComponent.arc", 10);
            UIManager.put("ScrollBar.width", 12);
            UIManager.put("Component.focusWidth", 1);
            UIManager.put("Component.innerFocusWidth", 1);
            UIManager.put("Component.focusColor", BRAND);
            UIManager.put("Component.focusedBorderColor", BRAND);
            UIManager.put("Component.borderColor", LINE_STRONG);
            UIManager.put("Component.disabledBorderColor", LINE);
            // Selection shade is BRAND moved 75% toward white: red 251·0.25+255·0.75 = 254, green
            // 71·0.25+191.25 = 209, blue 0+191.25 ≈ 191.
            UIManager.put("TextComponent.selectionBackground", mezclar(BRAND, Color.WHITE, 0.75f));
            UIManager.put("TextComponent.selectionForeground", INK);
            UIManager.put("TextField.placeholderForeground", MUTED);
            UIManager.put("PasswordField.placeholderForeground", MUTED);
            // Inner margins for text and password fields; estilizarCampo also enforces a minimum
            // height of ALTO_CAMPO on top of these.
            UIManager.put("TextField.margin", new Insets(7, 10, 7, 10));
            UIManager.put("PasswordField.margin", new Insets(7, 10, 7, 10));
            UIManager.put("ComboBox.padding", new Insets(6, 10, 6, 10));
            UIManager.put("ComboBox.buttonArrowColor", INK_SOFT);
            UIManager.put("ComboBox.selectionBackground", BRAND_SOFT);
            UIManager.put("ComboBox.selectionForeground", INK);
            UIManager.put("ToolTip.background", INK);
            UIManager.put("ToolTip.foreground", Color.WHITE);
        } catch (Exception ex) {
            System.err.println("No se pudo instalar FlatLaf: " + ex);
        }
    }

    /** Reduce el tamaño de una ventana al área de trabajo real de la pantalla
     *  (descontando barras del SO y con un margen de 40 px, sin bajar de
     *  360x320) y la centra respecto de su ventana dueña. Nunca la agranda. */
    public static void ajustarAPantalla(Window ventana) {
        // getMaximumWindowBounds excludes OS bars, and it throws HeadlessException without a
        // display; that case and any other exception are swallowed. Example: a 1200x900 window on
        // a 1366x728 work area gives ancho = min(1200, 1326) = 1200 and alto = min(900, 688) =
        // 688. On a work area narrower than 400 px, the 360 floor can still leave the window wider
        // than the screen.
        try {
            Dimension util = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds().getSize();
            int ancho = Math.min(ventana.getWidth(),  Math.max(360, util.width  - 40));
            int alto  = Math.min(ventana.getHeight(), Math.max(320, util.height - 40));
            // setSize is called only when a dimension actually shrank, which avoids a needless
            // relayout.
            if (ancho != ventana.getWidth() || alto != ventana.getHeight()) {
                ventana.setSize(ancho, alto);
            }
            // With a null owner, setLocationRelativeTo centers the window on the screen.
            ventana.setLocationRelativeTo(ventana.getOwner());
        } catch (Exception ignored) {}
    }

    // =========================================================
    // Scroll envolvente (diálogos con mucho contenido)
    // =========================================================
    /** Envuelve un panel de contenido en un scroll vertical sin borde y con
     *  buena velocidad, para que ningún diálogo se quede sin botones en
     *  pantallas chicas. */
    public static JScrollPane scroll(JComponent contenido) {
        // The horizontal bar is never shown, so content wider than the viewport is clipped rather
        // than scrolled; contents must fit the width.
        JScrollPane sp = new JScrollPane(contenido,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Border removed, and both the scroll pane and its viewport made non-opaque, so the
        // parent's background (for example a Fondo) shows through.
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        // Swing's default unit increment is tiny; 18 px per unit makes wheel scrolling move at a
        // usable speed.
        sp.getVerticalScrollBar().setUnitIncrement(18);
        return sp;
    }

    // =========================================================
    // Campos de texto (bordes suaves, foco naranja, placeholder)
    // =========================================================
    public static void estilizarCampo(JTextComponent campo, String textoGuia) {
        // Applies the common field style. The preferred size is fixed at the end, so later changes
        // to font or columns no longer change it.
        campo.setFont(regular(15));
        campo.setForeground(INK);
        campo.setCaretColor(BRAND);
        // Client properties are read only by FlatLaf; under any other look and feel they have no
        // effect.
        campo.putClientProperty("JComponent.roundRect", true);
        // A null or empty guide text leaves any placeholder already on the field untouched.
        if (textoGuia != null && !textoGuia.isEmpty()) {
            campo.putClientProperty("JTextField.placeholderText", textoGuia);
        }
        Dimension pref = campo.getPreferredSize();
        // Keeps the computed width and raises the height to at least 38 px; a field that is
        // already taller keeps its height.
        campo.setPreferredSize(new Dimension(pref.width, Math.max(pref.height, ALTO_CAMPO)));
        // Minimum size of 60 x ALTO_CAMPO lets layouts shrink the field horizontally without
        // collapsing it.
        campo.setMinimumSize(new Dimension(60, ALTO_CAMPO));
    }

    public static JTextField campoTexto(int columnas, String textoGuia) {
        JTextField campo = new JTextField(columnas);
        estilizarCampo(campo, textoGuia);
        return campo;
    }

    public static JPasswordField campoClave(int columnas, String textoGuia) {
        JPasswordField campo = new JPasswordField(columnas);
        estilizarCampo(campo, textoGuia);
        // Replaces the look-and-feel echo character with a bullet.
        campo.setEchoChar('•');
        return campo;
    }

    /** Marca un campo como inválido (borde rojo) o lo normaliza. */
    public static void marcarCampoInvalido(JTextComponent campo, boolean invalido) {
        // Passing null removes the client property, so FlatLaf falls back to its normal border;
        // repaint makes the change visible immediately.
        campo.putClientProperty("JComponent.outline", invalido ? DANGER : null);
        campo.repaint();
    }

    // =========================================================
    // Paneles / tarjetas
    // =========================================================
    public static JPanel card(LayoutManager layout, int padTop, int padLeft, int padBottom, int padRight) {
        // The RoundedPanel draws the rounded fill and outline itself, so the EmptyBorder only adds
        // inner spacing and draws nothing.
        RoundedPanel p = new RoundedPanel(14, BG_CARD, BORDER);
        p.setLayout(layout);
        p.setBorder(new EmptyBorder(padTop, padLeft, padBottom, padRight));
        return p;
    }

    /**
     * Default padding is 20 px top and bottom, 24 px left and right.
     */
    public static JPanel card(LayoutManager layout) { return card(layout, 20, 24, 20, 24); }

    public static Border padding(int top, int left, int bottom, int right) {
        return new EmptyBorder(top, left, bottom, right);
    }

    /**
     * A 1 px tall panel filled with BORDER; its maximum width of Integer.MAX_VALUE lets a
     * BoxLayout stretch it across the whole container.
     */
    public static JPanel separator() {
        JPanel sep = new JPanel();
        sep.setBackground(BORDER);
        sep.setPreferredSize(new Dimension(1, 1));
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        sep.setMinimumSize(new Dimension(1, 1));
        return sep;
    }

    /**
     * Alignment X is honored by BoxLayout, so this centers the component only inside vertical box
     * layouts.
     */
    public static void centrar(JComponent c) { c.setAlignmentX(Component.CENTER_ALIGNMENT); }

    // =========================================================
    // Iconos
    // =========================================================
    public static ImageIcon icon(String recurso, int ancho, int alto) {
        // The resource path is resolved relative to this class's package unless it starts with
        // "/". Returns null when the resource is missing or loading fails, so callers must check
        // for null. Passing -1 for one dimension keeps the aspect ratio; otherwise the image is
        // stretched to ancho x alto.
        try {
            URL url = UiKit.class.getResource(recurso);
            if (url == null) return null;
            Image img = new ImageIcon(url).getImage().getScaledInstance(ancho, alto, Image.SCALE_SMOOTH);
            return new ImageIcon(img);
        } catch (Exception e) {
            return null;
        }
    }

    /** Glifos vectoriales (nítidos) para ítems de menú y acciones, coherentes con el estilo. */
    public enum Glifo { HUELLA, AYUDA, ACTUALIZAR, INFO, SALIR, PANTALLA }

    /**
     * Draws one Glifo with strokes only, inside a lado x lado square (16 by default). Every
     * coordinate is derived from lado, so glyphs scale with it, while the fixed 2–3 px insets stay
     * constant.
     */
    public static class IconoMenu implements Icon {
        private final Glifo glifo;
        private final Color color;
        private final int lado;
        public IconoMenu(Glifo glifo, Color color) { this(glifo, color, 16); }
        public IconoMenu(Glifo glifo, Color color, int lado) {
            this.glifo = glifo; this.color = color; this.lado = lado;
        }
        @Override public int getIconWidth() { return lado; }
        @Override public int getIconHeight() { return lado; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the hints, translation, color, stroke and font
            // set here do not leak to the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Translating to (x, y) lets every glyph be drawn in local coordinates from 0 to lado.
            g2.translate(x, y);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float d = lado;
            switch (glifo) {
                case HUELLA:
                    // Three concentric arcs inset by 2, 4.2 and 6.4 px. For lado 16 the diameters
                    // round to 12, 8 and 3; each arc starts at 20° and sweeps 250°, leaving an
                    // open gap.
                    for (int i = 0; i < 3; i++) {
                        float m = 2f + i * 2.2f;
                        g2.drawArc(Math.round(m), Math.round(m), Math.round(d - m * 2), Math.round(d - m * 2), 20, 250);
                    }
                    break;
                case AYUDA: {
                    // Círculo con un signo de interrogación centrado.
                    g2.drawOval(2, 2, Math.round(d - 4), Math.round(d - 4));
                    g2.setFont(bold(Math.round(d * 0.62f)));
                    FontMetrics fm = g2.getFontMetrics();
                    String s = "?";
                    // Centers the character: x = (d − text width) / 2, and the baseline = (d −
                    // line height) / 2 + ascent, which places the whole line box in the middle of
                    // the circle.
                    g2.drawString(s, (d - fm.stringWidth(s)) / 2f, (d - fm.getHeight()) / 2f + fm.getAscent());
                    break;
                }
                case ACTUALIZAR:
                    // A downward arrow above a base line. For lado 16 the shaft runs from y 2 to
                    // 10, both arrowhead strokes meet at (8, 11), and the base sits at y 13.
                    g2.drawLine(Math.round(d / 2f), 2, Math.round(d / 2f), Math.round(d * 0.62f));
                    g2.drawLine(Math.round(d * 0.28f), Math.round(d * 0.42f), Math.round(d / 2f), Math.round(d * 0.66f));
                    g2.drawLine(Math.round(d * 0.72f), Math.round(d * 0.42f), Math.round(d / 2f), Math.round(d * 0.66f));
                    g2.drawLine(2, Math.round(d - 3), Math.round(d - 2), Math.round(d - 3));
                    break;
                case INFO: {
                    g2.drawOval(2, 2, Math.round(d - 4), Math.round(d - 4));
                    g2.setFont(bold(Math.round(d * 0.62f)));
                    FontMetrics fmi = g2.getFontMetrics();
                    // Same centering arithmetic as AYUDA, applied to "i".
                    g2.drawString("i", (d - fmi.stringWidth("i")) / 2f, (d - fmi.getHeight()) / 2f + fmi.getAscent());
                    break;
                }
                case SALIR:
                    // Puerta con flecha saliendo.
                    g2.drawRoundRect(2, 2, Math.round(d * 0.55f), Math.round(d - 4), 3, 3);
                    g2.drawLine(Math.round(d * 0.50f), Math.round(d / 2f), Math.round(d - 3), Math.round(d / 2f));
                    g2.drawLine(Math.round(d - 6), Math.round(d * 0.32f), Math.round(d - 3), Math.round(d / 2f));
                    g2.drawLine(Math.round(d - 6), Math.round(d * 0.68f), Math.round(d - 3), Math.round(d / 2f));
                    break;
                case PANTALLA:
                    // A screen outline 0.62·lado tall, plus a short stand line near the bottom
                    // edge.
                    g2.drawRoundRect(2, 3, Math.round(d - 4), Math.round(d * 0.62f), 3, 3);
                    g2.drawLine(Math.round(d * 0.32f), Math.round(d - 3), Math.round(d * 0.68f), Math.round(d - 3));
                    break;
                // Any Glifo constant without its own case paints an empty but correctly sized
                // icon.
                default:
                    break;
            }
            g2.dispose();
        }
    }

    /**
     * Convenience factories for 16 px icons, in BRAND color or in a given color.
     */
    public static Icon icono(Glifo glifo) { return new IconoMenu(glifo, BRAND); }
    public static Icon icono(Glifo glifo, Color color) { return new IconoMenu(glifo, color); }

    // =========================================================
    // Componentes pintados
    // =========================================================

    /** Panel con esquinas redondeadas, fondo y borde suaves (tarjeta). */
    public static class RoundedPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private final int arco;
        private Color fondo;
        private Color borde;
        /**
         * Non-opaque so the Swing UI does not fill the rectangle; the corners outside the arc then
         * show the parent.
         */
        public RoundedPanel(int arco, Color fondo, Color borde) {
            this.arco = arco; this.fondo = fondo; this.borde = borde;
            setOpaque(false);
        }
        /**
         * Swaps both colors and repaints; passing null for either one skips that layer in
         * paintComponent.
         */
        public void pintar(Color fondo, Color borde) { this.fondo = fondo; this.borde = borde; repaint(); }
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (fondo != null) {
                g2.setColor(fondo);
                // Width and height minus 1 keep the right and bottom edges of the 1 px outline
                // inside the component bounds.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arco, arco);
            }
            if (borde != null) {
                g2.setColor(borde);
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arco, arco);
            }
            g2.dispose();
            // Called after the custom shape; because the panel is non-opaque, the superclass does
            // not paint over the rounded background.
            super.paintComponent(g);
        }
    }

    /** Panel opaco con fondo crema y manchas de luz cálidas en degradado radial. */
    public static class Fondo extends JPanel {
        private static final long serialVersionUID = 1L;
        /** Cuánta fuerza tienen las manchas de luz (0 = fondo plano, 1 = el
         *  diseño completo). */
        private final float intensidad;

        public Fondo(LayoutManager layout) { this(layout, 1.0f); }

        public Fondo(LayoutManager layout, float intensidad) {
            super(layout);
            // Clamps intensity to the range 0..1, so 1.5 becomes 1 and −0.2 becomes 0.
            this.intensidad = Math.max(0f, Math.min(1f, intensidad));
            // Opaque, so super.paintComponent fills the whole panel with BG_APP before the light
            // spots are blended on top.
            setOpaque(true);
            setBackground(BG_APP);
        }
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int w = getWidth(), h = getHeight();
            // Skips painting at zero size; RadialGradientPaint rejects a non-positive radius.
            if (w <= 0 || h <= 0) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Radii scale with the larger side. Example: at 800x600, d = 800, so the first spot is
            // centered at (160, 180) with radius 360.
            float d = Math.max(w, h);
            // The spots are painted in order, each alpha-blended over the earlier ones, so later
            // spots tint the overlaps.
            mancha(g2, w * 0.20f, h * 0.30f, d * 0.45f, new Color(255, 145, 102, 120)); // naranja claro
            mancha(g2, w * 0.80f, h * 0.18f, d * 0.50f, new Color(251, 71,  0,   80));  // marca
            mancha(g2, w * 0.62f, h * 0.85f, d * 0.55f, new Color(255, 200, 150, 110)); // durazno
            mancha(g2, w * 0.12f, h * 0.92f, d * 0.50f, new Color(255, 120,  60,  70)); // cálido fondo

            g2.dispose();
        }

        private void mancha(Graphics2D g2, float cx, float cy, float radio, Color color) {
            if (radio <= 0f) return;
            // Scales the alpha by intensity: alpha 120 at intensity 0.5 becomes 60. At intensity 0
            // every alpha becomes 0 and the spot is skipped.
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    Math.round(color.getAlpha() * intensidad));
            if (color.getAlpha() == 0) return;
            // Fades to the same RGB at zero alpha, so the edges do not drift toward another hue as
            // they would when fading to transparent black.
            Color transparente = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
            g2.setPaint(new RadialGradientPaint(
                    new Point2D.Float(cx, cy), radio,
                    new float[]{ 0f, 1f },
                    new Color[]{ color, transparente },
                    MultipleGradientPaint.CycleMethod.NO_CYCLE));
            // Fills the whole panel. With NO_CYCLE the end color (fully transparent) extends past
            // the radius, so only the circle around the center is tinted.
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /** Etiqueta tipo chip/píldora. */
    public static class Chip extends JLabel {
        private static final long serialVersionUID = 1L;
        private Color fondo;
        /**
         * Non-opaque so JLabel does not fill a rectangle; the pill shape is drawn in
         * paintComponent.
         */
        public Chip(String texto, Color fondo, Color textoColor) {
            super(texto);
            this.fondo = fondo;
            setForeground(textoColor);
            setFont(UiKit.bold(11));
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(new EmptyBorder(3, 10, 3, 10));
            setOpaque(false);
        }
        public void setColores(Color fondo, Color textoColor) {
            this.fondo = fondo;
            setForeground(textoColor);
            repaint();
        }
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fondo);
            // An arc equal to the height gives fully rounded, semicircular ends whatever the text
            // width.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.dispose();
            // The label text is painted after the pill so it sits on top of it.
            super.paintComponent(g);
        }
    }

    /** Botón moderno: relleno con degradado o contorno, sin borde de foco. */
    public static class ModernButton extends JButton {
        private static final long serialVersionUID = 1L;
        private final Color normal;
        private final Color hover;
        private final Color pressed;
        private boolean plano;

        /**
         * hover is 15% toward white and pressed 15% toward black. For BRAND that gives hover (252,
         * 99, 38) and pressed (213, 60, 0).
         */
        public ModernButton(String texto, Color fondo, Color textoColor) {
            super(texto);
            this.normal = fondo;
            this.hover = mezclar(fondo, Color.WHITE, 0.15f);
            this.pressed = mezclar(fondo, Color.BLACK, 0.15f);
            setForeground(textoColor);
            setFont(bold(14));
            setFocusPainted(false);
            setBorderPainted(false);
            // Turning off border and content-area painting stops the look and feel from drawing
            // its own button body; paintComponent draws it instead.
            setContentAreaFilled(false);
            setBorder(new EmptyBorder(8, 18, 8, 18));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            // The background holds the current state color (normal, hover or pressed);
            // paintComponent reads it back to choose the fill.
            setBackground(fondo);
            // mouseExited always resets to normal, even when the button is disabled. mouseReleased
            // goes back to hover when the button is enabled, or to normal when it is not.
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    if (isEnabled()) { setBackground(hover); repaint(); }
                }
                @Override public void mouseExited(MouseEvent e) {
                    setBackground(normal); repaint();
                }
                @Override public void mousePressed(MouseEvent e) {
                    if (isEnabled()) { setBackground(pressed); repaint(); }
                }
                @Override public void mouseReleased(MouseEvent e) {
                    setBackground(isEnabled() ? hover : normal); repaint();
                }
            });
        }

        /** Variante contorno (botón secundario). */
        public ModernButton secundario() {
            // Switches to outline mode and gives the text the normal color so it matches the
            // outline. Returns this so the call can be chained right after the constructor.
            this.plano = true;
            setForeground(normal);
            repaint();
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Uses the state color unless the background is null or a UIResource installed by the
            // look and feel; in those cases it falls back to normal.
            Color base = getBackground() == null || getBackground() instanceof UIResource
                    ? normal : getBackground();
            // A disabled button always paints in a fixed grey, whatever its state color.
            if (!isEnabled()) base = new Color(200, 205, 210);
            if (plano) {
                g2.setColor(isEnabled() ? new Color(255, 255, 255, 0) : new Color(0, 0, 0, 0));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g2.setColor(base);
                g2.setStroke(new BasicStroke(1.4f));
                // The outline is inset 1 px and shrunk by 2 px so the 1.4 px stroke is not clipped
                // at the edges.
                g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 14, 14);
            } else {
                // Horizontal gradient from a lighter left edge to base on the right. Only an exact
                // BRAND base starts from BRAND_LIGHT; hover and pressed shades start 10% toward
                // white.
                Color desde = base.equals(BRAND) ? BRAND_LIGHT : mezclar(base, Color.WHITE, 0.10f);
                g2.setPaint(new GradientPaint(0, 0, desde, getWidth(), 0, base));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            }
            g2.dispose();
            // Text and icon are painted by the superclass on top of the custom body.
            super.paintComponent(g);
        }

        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            // The cursor follows the enabled state, and repaint shows the grey disabled body at
            // once.
            setCursor(new Cursor(b ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }
    }

    /** Mezcla dos colores; {@code peso}=0 devuelve {@code a}, {@code peso}=1 devuelve {@code b}. */
    public static Color mezclar(Color a, Color b, float peso) {
        // Clamps the weight to the range 0..1, then interpolates each channel linearly. Alpha is
        // dropped, so the result is always opaque. Example: black and white at 0.5 give 127.5,
        // which rounds to 128 on each channel.
        float p = Math.max(0f, Math.min(1f, peso));
        return new Color(
            Math.round(a.getRed()   * (1 - p) + b.getRed()   * p),
            Math.round(a.getGreen() * (1 - p) + b.getGreen() * p),
            Math.round(a.getBlue()  * (1 - p) + b.getBlue()  * p)
        );
    }

    /** HTML simple que ajusta el ancho (seguro: escapa &, < y > del texto original). */
    public static String html(String texto, int ancho) {
        // & is replaced first so the entities produced for < and > are not escaped again: "a<b &
        // c" becomes "a&lt;b &amp; c". A null text gives an empty cell.
        String seguro = texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // A fixed-width table makes a JLabel wrap the text at ancho pixels instead of growing on a
        // single line.
        return "<html><table width='" + ancho + "' cellpadding='0' cellspacing='0'><tr><td>"
                + seguro + "</td></tr></table></html>";
    }

    /** HTML que ajusta el ancho SIN escapar: usar SOLO con contenido ya armado con tags propios. */
    public static String htmlRico(String texto, int ancho) {
        // Inserts the text verbatim, so any markup in it is rendered; only the null case is
        // handled.
        return "<html><table width='" + ancho + "' cellpadding='0' cellspacing='0'><tr><td>"
                + (texto == null ? "" : texto) + "</td></tr></table></html>";
    }

    /** Borde de "caja de estado" suave (line border redondeado) con padding interno. */
    public static Border cajaEstado(Color color) {
        // The outer part is a 1 px rounded line in the given color; the inner EmptyBorder adds 10
        // px vertical and 14 px horizontal padding inside it.
        return BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color, 1, true),
            new EmptyBorder(10, 14, 10, 14));
    }
}
