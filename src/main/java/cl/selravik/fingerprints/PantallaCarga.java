/*
 * Shows an undecorated startup window with the logo, a subtitle, the version, a status line with a
 * 0–100 progress bar, and a certification footer. actualizarProgreso can be called from any thread
 * because it posts the change to the event thread. EnrollmentApp calls it from its startup thread
 * with rising percentages until the main window replaces it.
 */
package cl.selravik.fingerprints;

import cl.selravik.fingerprints.ui.UiKit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PantallaCarga extends JWindow {
    private static final long serialVersionUID = 1L;
    private JProgressBar barraProgreso;
    private JLabel lblEstado;

    public PantallaCarga() {
        // The size is set before setLocationRelativeTo(null), because centring uses the window's
        // current size.
        setSize(470, 280);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        // Tarjeta: fondo de la app, borde sutil y marca de Staff Attendance.
        JPanel contenido = new UiKit.Fondo(new BorderLayout(), 0.8f);
        contenido.setBorder(BorderFactory.createLineBorder(UiKit.LINE_STRONG, 1));

        JPanel encabezado = new JPanel(new GridBagLayout());
        encabezado.setOpaque(false);
        encabezado.setBorder(new EmptyBorder(26, 24, 8, 24));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.CENTER;

        ImageIcon logo = UiKit.icon("/img/staffattendance.png", 150, 90);
        // The logo is optional. gridy advances only when the logo is added, so without it the
        // subtitle takes row 0.
        if (logo != null) {
            encabezado.add(new JLabel(logo), gbc);
            gbc.gridy++;
        }

        // Insets stay on gbc for later adds until reassigned, so each row sets its own top gap
        // before being added.
        gbc.insets = new Insets(10, 0, 0, 0);
        JLabel lblSubtitulo = new JLabel("Control de asistencia por huella", SwingConstants.CENTER);
        lblSubtitulo.setFont(UiKit.regular(13));
        lblSubtitulo.setForeground(UiKit.INK_SOFT);
        encabezado.add(lblSubtitulo, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(4, 0, 0, 0);
        JLabel lblVersion = new JLabel("Versión " + Utils.getVersion(), SwingConstants.CENTER);
        lblVersion.setFont(UiKit.bold(13));
        lblVersion.setForeground(UiKit.BRAND);
        encabezado.add(lblVersion, gbc);

        contenido.add(encabezado, BorderLayout.NORTH);

        // Progreso.
        JPanel progreso = new JPanel();
        progreso.setOpaque(false);
        progreso.setLayout(new BoxLayout(progreso, BoxLayout.Y_AXIS));
        progreso.setBorder(new EmptyBorder(6, 26, 10, 26));

        lblEstado = new JLabel("Iniciando...");
        lblEstado.setFont(UiKit.regular(12));
        lblEstado.setForeground(UiKit.INK_SOFT);
        lblEstado.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The 0–100 range matches the percentages the caller passes. The bar's model clamps any
        // value outside it.
        barraProgreso = new JProgressBar(0, 100);
        barraProgreso.setPreferredSize(new Dimension(400, 8));
        // An unbounded width lets BoxLayout stretch the bar across the panel, while the height
        // stays 8.
        barraProgreso.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        barraProgreso.setForeground(UiKit.BRAND);
        barraProgreso.setBackground(UiKit.LINE);
        barraProgreso.setBorderPainted(false);
        barraProgreso.setAlignmentX(Component.LEFT_ALIGNMENT);

        progreso.add(lblEstado);
        progreso.add(Box.createVerticalStrut(8));
        progreso.add(barraProgreso);
        contenido.add(progreso, BorderLayout.CENTER);

        // Pie: certificación Dirección del Trabajo.
        JPanel pie = new JPanel(new GridBagLayout());
        pie.setBackground(UiKit.BG_CARD);
        pie.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.LINE),
                new EmptyBorder(10, 20, 10, 20)));

        GridBagConstraints gbcPie = new GridBagConstraints();
        gbcPie.gridx = 0; gbcPie.gridy = 0;
        JLabel lblDt = new JLabel(UiKit.CERTIFICACION_DT_CORTA, SwingConstants.CENTER);
        lblDt.setFont(UiKit.bold(11));
        lblDt.setForeground(UiKit.SUCCESS);
        pie.add(lblDt, gbcPie);

        gbcPie.gridy++;
        gbcPie.insets = new Insets(2, 0, 0, 0);
        JLabel lblDictamen = new JLabel(UiKit.CERTIFICACION_DT_DETALLE, SwingConstants.CENTER);
        lblDictamen.setFont(UiKit.regular(10));
        lblDictamen.setForeground(UiKit.MUTED);
        pie.add(lblDictamen, gbcPie);

        contenido.add(pie, BorderLayout.SOUTH);

        add(contenido, BorderLayout.CENTER);
    }

    public void actualizarProgreso(String mensaje, int porcentaje) {
        // The label and bar are updated together in one event-thread task, so the text and the
        // percentage never show different steps.
        SwingUtilities.invokeLater(() -> {
            lblEstado.setText(mensaje);
            barraProgreso.setValue(porcentaje);
        });
    }
}
