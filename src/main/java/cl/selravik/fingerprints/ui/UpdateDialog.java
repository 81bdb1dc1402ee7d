package cl.selravik.fingerprints.ui;

import cl.selravik.fingerprints.update.UpdateInfo;
import cl.selravik.fingerprints.update.UpdateService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ventana de actualizacion: avisa de la nueva version y muestra el progreso de
 * descarga.
 *
 * <p>Dos modos, segun lo que el equipo pueda recibir (vea
 * {@link UpdateService#puedeParchear}):</p>
 * <ul>
 *   <li><b>Rápida</b> (solo el {@code .jar}): la aplicación se cierra y vuelve a
 *       abrirse sola.</li>
 *   <li><b>Instalador completo</b>: se descarga y se abre el instalador de
 *       Windows.</li>
 * </ul>
 *
 * <p>Si no hay nada descargable, {@link #artefacto} es {@code null} y la ventana
 * ofrece abrir la pagina de descargas en su lugar.</p>
 */
public class UpdateDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(UpdateDialog.class);

    /** Pagina de descargas: alternativa cuando no se puede auto-actualizar. */
    private static final String DESCARGAS = "www.descargas.example/help";

    private final UpdateService servicio;
    private final UpdateInfo info;
    private final Runnable alCerrarAplicacion;

    /** true si el update es un parche (.jar); false si va por el instalador completo. */
    private final boolean usaParche;

    /** Artefacto que se va a entregar segun {@link #usaParche}. Null si no hay nada
     *  descargable para esta version. */
    private final UpdateInfo.Artefacto artefacto;

    // Componentes que cambian durante la descarga.
    private JProgressBar barra;
    private JLabel lblEstado;
    private UiKit.ModernButton btnPrincipal;
    private UiKit.ModernButton btnSecundario;

    private volatile boolean cancelado = false;
    private volatile boolean descargando = false;

    /** Versión realmente instalada (para explicar el bloqueo), vacío si no se pasó. */
    private final String versionInstalada;

    public UpdateDialog(Window padre, UpdateService servicio, UpdateInfo info,
                        Runnable alCerrarAplicacion) {
        // With this constructor the installed version is empty, so the mandatory-update text
        // carries no version.
        this(padre, servicio, info, alCerrarAplicacion, "");
    }

    public UpdateDialog(Window padre, UpdateService servicio, UpdateInfo info,
                        Runnable alCerrarAplicacion, String versionInstalada) {
        // APPLICATION_MODAL blocks the rest of the application while the dialog is open.
        super(padre, info.bloquea ? "Actualización obligatoria" : "Actualizar Staff Attendance",
              Dialog.ModalityType.APPLICATION_MODAL);
        this.versionInstalada = versionInstalada == null ? "" : versionInstalada;
        this.servicio = servicio;
        this.info = info;
        this.alCerrarAplicacion = alCerrarAplicacion;
        // The delivery mode is fixed here and does not change while the dialog is alive.
        this.usaParche = servicio.puedeParchear(info);
        // Si hay parche se entrega el parche; si no, el instalador (que puede ser
        // null). Sin artefacto, el dialogo ofrece abrir la pagina de descargas.
        this.artefacto = usaParche ? info.jar : info.instalador;
        setContentPane(construir());
        pack();
        setResizable(false);
        // Ajusta la ventana al area visible de la pantalla.
        UiKit.ajustarAPantalla(this);
        // Sin actualizacion obligatoria, la X solo cierra la ventana.
        // Con actualizacion obligatoria, el unico control de salida es el boton "Salir".
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // A mitad de una descarga no se cierra con la X.
                if (descargando) return;
                if (info.bloquea) return; // actualizacion obligatoria: solo el boton "Salir"
                dispose();                // actualizacion opcional: X = cerrar la ventana
            }
        });
    }

    private JPanel construir() {
        JPanel raiz = new UiKit.Fondo(new BorderLayout(), 0.35f);
        raiz.setPreferredSize(new Dimension(486, 330));

        // ---- Encabezado: logo + título ----
        JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setBackground(UiKit.BG_CARD);
        header.setBorder(new EmptyBorder(18, 22, 18, 22));
        JLabel icono = new JLabel();
        ImageIcon ic = UiKit.icon("/img/staffattendance.png", 74, 44);
        if (ic != null) icono.setIcon(ic);
        header.add(icono, BorderLayout.WEST);

        JPanel titulos = new JPanel();
        titulos.setOpaque(false);
        titulos.setLayout(new BoxLayout(titulos, BoxLayout.Y_AXIS));
        JLabel t = UiKit.label(info.bloquea ? "Actualización obligatoria" : "Nueva versión disponible",
                Font.BOLD, 17, info.bloquea ? UiKit.DANGER : UiKit.INK);
        t.setAlignmentX(LEFT_ALIGNMENT);
        // Detalle visible del entregable: tamaño + modo (rápida u instalador completo).
        String detalle = "Versión " + info.version;
        if (artefacto != null && !artefacto.tamanoLegible().isEmpty()) {
            detalle += "  ·  " + artefacto.tamanoLegible();
        }
        if (artefacto != null) {
            detalle += usaParche ? "  ·  actualización rápida" : "  ·  instalación completa";
        }
        JLabel v = UiKit.label(detalle, Font.PLAIN, 13, UiKit.BRAND);
        v.setAlignmentX(LEFT_ALIGNMENT);
        titulos.add(t);
        titulos.add(Box.createVerticalStrut(3));
        titulos.add(v);
        header.add(titulos, BorderLayout.CENTER);
        raiz.add(header, BorderLayout.NORTH);

        // ---- Cuerpo: notas + progreso ----
        JPanel centro = new JPanel();
        centro.setOpaque(false);
        centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
        centro.setBorder(new EmptyBorder(18, 22, 10, 22));

        JPanel tarjeta = UiKit.card(null, 16, 18, 16, 18);
        tarjeta.setLayout(new BoxLayout(tarjeta, BoxLayout.Y_AXIS));
        tarjeta.setAlignmentX(LEFT_ALIGNMENT);

        String notas = (info.notas != null && !info.notas.trim().isEmpty())
                ? info.notas.trim()
                : "Mejoras y correcciones de la aplicación de marcaje.";
        if (info.bloquea) {
            notas = "Esta versión (" + versionInstalada + ") ya no está habilitada para marcar "
                  + "asistencia. Debe actualizar a la " + info.version + " para continuar.\n\n" + notas;
        }
        JLabel lblNotas = new JLabel(UiKit.html(notas, 370));
        lblNotas.setFont(UiKit.regular(13));
        lblNotas.setForeground(UiKit.INK_SOFT);
        lblNotas.setAlignmentX(LEFT_ALIGNMENT);
        tarjeta.add(lblNotas);
        tarjeta.add(Box.createVerticalStrut(14));

        barra = new JProgressBar(0, 100);
        barra.setValue(0);
        barra.setStringPainted(false);
        barra.setForeground(UiKit.BRAND);
        barra.setBackground(UiKit.LINE);
        barra.setBorderPainted(false);
        barra.setPreferredSize(new Dimension(370, 10));
        barra.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
        barra.setAlignmentX(LEFT_ALIGNMENT);
        barra.setVisible(false);

        String pista = usaParche
                ? "La aplicación se cerrará y volverá a abrirse sola en unos segundos."
                : "Windows pedirá confirmación para instalar. No cierre el equipo durante el proceso.";
        // When there is no artifact, the hint becomes the service diagnostic, or a generic line if
        // it is null, followed by the downloads address.
        if (artefacto == null) {
            // Ninguna via disponible para esta maquina.
            String motivo = servicio.diagnosticoParche(info);
            pista = (motivo != null ? motivo : "Este equipo no puede actualizarse solo.")
                  + " Descargue la versión desde " + DESCARGAS + ".";
        }
        lblEstado = new JLabel(html(pista, 370));
        lblEstado.setFont(UiKit.regular(12));
        lblEstado.setForeground(UiKit.MUTED);
        lblEstado.setAlignmentX(LEFT_ALIGNMENT);
        tarjeta.add(barra);
        tarjeta.add(Box.createVerticalStrut(10));
        tarjeta.add(lblEstado);

        centro.add(tarjeta);
        centro.add(Box.createVerticalGlue());
        raiz.add(UiKit.scroll(centro), BorderLayout.CENTER);

        // ---- Botones ----
        JPanel pie = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        pie.setOpaque(false);
        pie.setBorder(new EmptyBorder(6, 22, 18, 22));
        // Sin actualizacion obligatoria "Más tarde" cierra el aviso y sigue con la versión
        // actual. Con actualizacion obligatoria la versión instalada no está habilitada para
        // marcar, así que la única salida es "Salir", que cierra toda la app.
        btnSecundario = new UiKit.ModernButton((info.bloquea ? "Salir" : "Más tarde"), UiKit.INK_SOFT, Color.WHITE).secundario();
        btnSecundario.addActionListener(e -> {
            // During a download this button only raises the flag; the download thread sees it
            // through cancelado() in the progress callback.
            if (descargando) { cancelado = true; return; }
            if (info.bloquea) {
                // Without a close callback the process simply exits.
                if (alCerrarAplicacion != null) alCerrarAplicacion.run();
                else System.exit(0);
            } else {
                dispose();
            }
        });
        btnPrincipal = new UiKit.ModernButton(
                artefacto != null ? "Actualizar ahora" : "Abrir descargas", UiKit.BRAND, Color.WHITE);
        btnPrincipal.addActionListener(e -> {
            if (artefacto != null) {
                iniciarDescarga();
                return;
            }
            // Nada descargable para esta maquina: se abre la pagina de descargas.
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI("https://" + DESCARGAS));
                }
            } catch (Exception ex) {
                logger.info("No se pudo abrir las descargas: " + ex);
            }
        });
        pie.add(btnSecundario);
        pie.add(btnPrincipal);
        raiz.add(pie, BorderLayout.SOUTH);

        return raiz;
    }

    /** Lanza la descarga en segundo plano y reporta progreso al hilo de la UI. */
    private void iniciarDescarga() {
        // This runs on the EDT from the button, and the flag stops a second concurrent download.
        if (descargando) return;
        descargando = true;
        // The flag is cleared so that a retry after a cancel is not stopped immediately.
        cancelado = false;
        btnPrincipal.setEnabled(false);
        btnPrincipal.setText("Descargando...");
        btnSecundario.setText("Cancelar");
        barra.setVisible(true);
        barra.setValue(0);
        lblEstado.setText(html("Conectando con el servidor de descargas...", 370));

        new Thread(() -> {
            try {
                // A single-element array lets the anonymous callback keep the time of its last
                // refresh.
                final long[] ultimoRefresco = {0};
                File archivo = servicio.descargar(artefacto, new UpdateService.ProgresoDescarga() {
                    @Override public void avance(final long bytes, final long total) {
                        long ahora = System.currentTimeMillis();
                        // Refresca la UI cada 200 ms como maximo, salvo cuando
                        // lo descargado ya no es menor que el total.
                        if (ahora - ultimoRefresco[0] < 200 && bytes < total) return;
                        ultimoRefresco[0] = ahora;
                        // For example, 30 MB of 120 MB gives 3,145,728,000 / 125,829,120 = 25. The
                        // long multiply avoids int overflow, the result is capped at 100, and an
                        // unknown total gives 0 with an indeterminate bar.
                        final int pct = total > 0 ? (int) Math.min(100, (bytes * 100L) / total) : 0;
                        final String txt = "Descargando " + mb(bytes)
                                + (total > 0 ? " de " + mb(total) : "") + "...";
                        SwingUtilities.invokeLater(() -> {
                            if (total > 0) { barra.setIndeterminate(false); barra.setValue(pct); }
                            else { barra.setIndeterminate(true); }
                            lblEstado.setText(html(txt, 370));
                        });
                    }
                    @Override public boolean cancelado() { return cancelado; }
                });

                // This is reached only if descargar returned without throwing.
                SwingUtilities.invokeLater(() -> {
                    barra.setValue(100);
                    lblEstado.setText(html("Descarga verificada. Aplicando la actualización...", 370));
                });

                // Aplicar: parche .jar o instalador completo. En ambos casos la app
                // se cierra despues.
                boolean lanzado = usaParche
                        ? servicio.aplicarParcheJar(archivo, info)
                        : servicio.ejecutarInstalador(archivo, artefacto);
                // mostrarError clears descargando, so the user can retry, and the downloaded file
                // path is shown.
                if (!lanzado) {
                    mostrarError("No se pudo iniciar la actualización.\nEl archivo quedó descargado en: "
                            + archivo.getAbsolutePath());
                    return;
                }

                SwingUtilities.invokeLater(() -> {
                    lblEstado.setText(html(usaParche
                            ? "Actualizando. La aplicación se cerrará y volverá a abrirse sola."
                            : "Instalando. La aplicación se cerrará; confirme el aviso de Windows.", 370));
                    // Once the update is launched it can no longer be cancelled. descargando stays
                    // true, so the window's X is still ignored during the pause.
                    btnSecundario.setEnabled(false);
                });
                // Pausa breve antes de cerrar la aplicación.
                Thread.sleep(usaParche ? 1500 : 2500);

                logger.info("Update: cerrando la aplicación para que se reemplacen los archivos");
                if (alCerrarAplicacion != null) alCerrarAplicacion.run();
                else System.exit(0);

            } catch (Exception ex) {
                logger.error("Update: fallo la actualización: " + ex.toString());
                // ex.getMessage() may be null, and html() turns a null message into an empty one.
                mostrarError(cancelado ? "Actualización cancelada." : ex.getMessage());
            }
        }, "update-download").start();
    }

    private void mostrarError(final String mensaje) {
        SwingUtilities.invokeLater(() -> {
            // This is reset on the EDT together with the buttons. "Reintentar" calls
            // iniciarDescarga again, since artefacto is non-null here. "Cerrar" still follows
            // info.bloquea, so for a mandatory update it exits the application.
            descargando = false;
            barra.setIndeterminate(false);
            barra.setVisible(false);
            lblEstado.setText(html(mensaje, 370));
            lblEstado.setForeground(UiKit.DANGER);
            btnPrincipal.setEnabled(true);
            btnPrincipal.setText("Reintentar");
            btnSecundario.setText("Cerrar");
            btnSecundario.setEnabled(true);
        });
    }

    private static String mb(long bytes) {
        // Integer division truncates, so 1,572,864 bytes shows as "1 MB" and anything under 1 MiB
        // shows as "0 MB".
        return new DecimalFormat("#,##0").format(bytes / (1024 * 1024)) + " MB";
    }

    /** Envuelve texto plano en HTML para que el JLabel lo parta a {@code anchoPx}. */
    private static String html(String texto, int anchoPx) {
        // Newlines become spaces, so the "\n" in error messages renders as a single space.
        String limpio = texto == null ? "" : texto.replace("\n", " ");
        return UiKit.html(limpio, anchoPx);
    }
}
