/*
 * Shows a hidden-by-default rounded strip announcing a new version, with a size taken from the
 * patch jar or else from the installer. A click anywhere on the strip, its text or its button runs
 * the listener last passed to mostrar. mostrar and ocultar re-post themselves to the event thread
 * when called from another thread, so Swing state is touched only there.
 */
package cl.selravik.fingerprints.ui;

import cl.selravik.fingerprints.update.UpdateInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Franja no intrusiva que avisa que hay una actualizacion disponible.
 *
 * <p>Todas sus llamadas de visibilidad van al EDT.</p>
 */
public class UpdateBanner extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel texto;
    private final UiKit.ModernButton boton;
    private ActionListener alActualizar;

    public UpdateBanner() {
        setLayout(new BorderLayout());
        setOpaque(false);
        // Starts hidden; only mostrar makes the strip appear.
        setVisible(false);
        setBorder(new EmptyBorder(8, 20, 0, 20));

        JPanel franja = new UiKit.RoundedPanel(12, UiKit.BRAND_SOFT, UiKit.BRAND_LIGHT);
        franja.setLayout(new BorderLayout(12, 0));
        franja.setBorder(new EmptyBorder(10, 16, 10, 12));
        franja.setCursor(new Cursor(Cursor.HAND_CURSOR));

        texto = new JLabel();
        texto.setFont(UiKit.bold(13));
        texto.setForeground(UiKit.BRAND);
        franja.add(texto, BorderLayout.CENTER);

        boton = new UiKit.ModernButton("Actualizar ahora", UiKit.BRAND, Color.WHITE);
        boton.setFont(UiKit.bold(12));
        JPanel der = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        der.setOpaque(false);
        der.add(boton);
        franja.add(der, BorderLayout.EAST);

        // Clic en cualquier parte de la franja, no solo en el boton.
        MouseAdapter click = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                disparar();
            }
        };
        franja.addMouseListener(click);
        texto.addMouseListener(click);
        // The button reports through its action listener, so both paths end in disparar.
        boton.addActionListener(e -> disparar());

        add(franja, BorderLayout.CENTER);

        // Caps the height at 60 px so a layout that honours maximum size does not stretch the
        // strip vertically.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
    }

    /**
     * Does nothing until mostrar has stored a listener, and passes a null event, so the listener
     * must not read its argument.
     */
    private void disparar() {
        if (alActualizar != null) {
            alActualizar.actionPerformed(null);
        }
    }

    /**
     * Muestra la franja con el resumen de la version disponible.
     *
     * @param alActualizar accion al hacer clic
     */
    public void mostrar(final UpdateInfo info, final ActionListener alActualizar) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> mostrar(info, alActualizar));
            return;
        }
        // Replaces any earlier listener; after a second call only the newest one fires.
        this.alActualizar = alActualizar;

        // The size stays empty when neither artefact has a readable size; the installer size is
        // used only when there is no patch or the jar size is empty.
        String tamano = "";
        if (info.tieneParche() && !info.jar.tamanoLegible().isEmpty()) {
            tamano = "  ·  " + info.jar.tamanoLegible();
        } else if (info.tieneInstalador() && !info.instalador.tamanoLegible().isEmpty()) {
            tamano = "  ·  " + info.instalador.tamanoLegible();
        }
        texto.setText("Hay una nueva versión disponible (" + info.version + ")" + tamano);

        setVisible(true);
        // Changing visibility changes the parent's layout, so it must be recomputed and repainted.
        revalidate();
        repaint();
    }

    /** Oculta la franja. */
    public void ocultar() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::ocultar);
            return;
        }
        setVisible(false);
        revalidate();
        repaint();
    }
}
