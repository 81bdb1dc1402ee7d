/*
 * Runs a desktop fingerprint enrollment tool. main shows a splash screen, then builds the frame on
 * a background thread: the constructor checks the server, opens the first fingerprint driver that
 * responds, resolves which client the reader belongs to, and builds the UI on the event thread. A
 * RUT search runs off the event thread and enables the enroll button only when the user's store
 * belongs to the reader's client. Enrolling first requires a validated enrollment password. It
 * then stops the reader, passes the user and store to the enrollment routine that matches the
 * driver, and reopens the reader. The steps share activeReader, lectorIdClient, lectorClientName
 * and searchedUser.
 */
package cl.selravik.fingerprints;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.DpReaderImpl;
import cl.selravik.fingerprints.Drivers.ZkReaderImpl;
import cl.selravik.fingerprints.Interfaces.FingerprintReader;
import cl.selravik.fingerprints.Model.Client;
import cl.selravik.fingerprints.Model.Reader;
import cl.selravik.fingerprints.Model.Store;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.ui.EnrollmentPasswordDialog;
import cl.selravik.fingerprints.ui.UiKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentApp extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(EnrollmentApp.class);
    /**
     * Computed once when the class loads and used only in the window title.
     */
    private static String versionString = Utils.getVersion();
    
    // Paleta de colores tomada de UiKit.
    private static final Color COLOR_BG_MAIN = UiKit.BG_APP;
    private static final Color COLOR_PRIMARY = UiKit.BRAND;
    private static final Color COLOR_SUCCESS = UiKit.SUCCESS;
    private static final Color COLOR_TEXT_DARK = UiKit.INK;
    private static final Color COLOR_TEXT_LIGHT = UiKit.INK_SOFT;

    /**
     * Backend access for every lookup. It is created first in the constructor because each later
     * startup step calls it.
     */
    private CommonApi commonApiObj;
    /**
     * Set by detectarHardware to the first driver whose open() succeeds. If neither opens, the
     * process exits before the UI is built.
     */
    private FingerprintReader activeReader = null;
    /**
     * Replaced by the driver's hardware id once a reader opens. validarClienteLector uses it for
     * the reader lookup and the footer shows it.
     */
    private String idReader = "UNKNOWN";
    private String readerType = "Desconocido";
    /**
     * An empty value means the reader has no client. A search compares each user's store client
     * against this value.
     */
    private String lectorIdClient = ""; 
    /**
     * Shown in the footer, in the other-client error and in the password dialog. When empty, the
     * footer leaves out the client segment.
     */
    private String lectorClientName = ""; 

    /**
     * Cleared at the start of every search and set only after the client check passes.
     * abrirPanelEnrolamiento does nothing while it is null.
     */
    private User searchedUser = null; 

    /**
     * Directory of the running code with a trailing separator, or an empty string if that lookup
     * failed. It must be set before configurarLog4j, which builds file paths from it.
     */
    private static String USER_DIR = null;

    // Componentes UI
    private JTextField txtRut;
    private JLabel lblResultadoBusqueda;
    private JLabel lblTiendaUsuario;
    private ModernButton btnBuscar;
    private ModernButton btnEnrolar;
    private JLabel lblLectorId;

    public static void main(String[] args) {
        // Installed before any Swing component is created, so the splash and the frame use the
        // same look and feel.
        UiKit.instalarLookAndFeel();

        EventQueue.invokeLater(() -> {
            try {
                PantallaCarga splash = new PantallaCarga();
                splash.setVisible(true);
                
                // Startup runs on its own thread so the splash can repaint during the
                // constructor's network and hardware calls. This order also matters because the
                // constructor uses invokeAndWait, which cannot be called from the event thread.
                new Thread(() -> {
                    try {
                        USER_DIR = getPath();
                        configurarLog4j();
                        splash.actualizarProgreso("Cargando módulos de enrolamiento...", 20);
                        
                        EnrollmentApp window = new EnrollmentApp(splash);
                        
                        // The frame is shown and the splash closed in one event-thread task, so
                        // the splash stays up until the window appears.
                        SwingUtilities.invokeLater(() -> {
                            window.setVisible(true);
                            splash.dispose();
                        });
                    } catch (Exception ex) {
                        // Any exception from path, logging or constructor setup lands here: the
                        // splash closes, a message is shown and the process exits with status 1.
                        splash.dispose();
                        logger.error("Error abriendo aplicacion: " + ex.getMessage());
                        JOptionPane.showMessageDialog(null, "Error al abrir la aplicación: " + ex.getMessage());
                        System.exit(1);
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static void configurarLog4j() {
        try {
            Properties props = new Properties();
            // Resolved relative to USER_DIR. When USER_DIR is an empty string, the file is looked
            // up in the working directory.
            File logConfig = new File(USER_DIR + "log4j.properties");
            // When the file is missing, log4j is not configured here at all.
            if (logConfig.exists()) {
                try (FileInputStream input = new FileInputStream(logConfig)) {
                    props.load(input);
                }
                props.setProperty("log4j.appender.file.File", USER_DIR + "enrollment_app.log");
                PropertyConfigurator.configure(props);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public static String getPath() {
        try {
            // Takes the class's code-source URL, converts it to a file path and keeps the parent
            // directory. For example, "/opt/app/enroll.jar" becomes "/opt/app", then a separator
            // is appended.
            String path = new File(EnrollmentApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                    .getPath()).getParent();
            return path + File.separator;
        } catch (Exception e) {
            // On any failure an empty string is returned, so callers fall back to paths relative
            // to the working directory.
            return ""; 
        }
    }

    /**
     * The steps must run in this order. hardware detection sets idReader, client validation reads
     * it, and initializeUI reads readerType, idReader and lectorClientName to build the footer. A
     * null splash just skips the progress updates.
     */
    public EnrollmentApp(PantallaCarga splash) {
        this.commonApiObj = new CommonApi(null);

        if (splash != null) splash.actualizarProgreso("Verificando conexión...", 40);
        if (!verificaConexionSincrono()) {
            JOptionPane.showMessageDialog(null, "No hay conexión con el servidor. El enrolamiento requiere conexión a internet.", "Sin Conexión", JOptionPane.ERROR_MESSAGE);
            // Without a connection the process exits with status 0 before any reader is opened.
            System.exit(0);
        }
        
        if (splash != null) splash.actualizarProgreso("Detectando hardware de huellas...", 60);
        detectarHardware();
        
        if (splash != null) splash.actualizarProgreso("Validando cliente del lector...", 75);
        validarClienteLector();
        
        if (splash != null) splash.actualizarProgreso("Iniciando interfaz...", 90);
        try {
            // invokeAndWait builds the components on the event thread and finishes before the
            // constructor returns, so main can then show a complete frame. A failure is only
            // logged.
            SwingUtilities.invokeAndWait(this::initializeUI);
        } catch (Exception e) {
            logger.error("Error al inicializar UI", e);
        }
    }

    private boolean verificaConexionSincrono() {
        // Only a query result of exactly 11 counts as connected. Any other value makes the
        // constructor exit.
        return commonApiObj.checkSimpleQuery().intValue() == 11;
    }

    /**
     * Tries DpReaderImpl first and tries ZkReaderImpl only if no reader is open yet.
     */
    private void detectarHardware() {
        try {
            FingerprintReader dp = new DpReaderImpl();
            if (dp.open()) { activeReader = dp; readerType = "DigitalPersona"; logger.info("DigitalPersona Detectado."); }
        } catch (Throwable t) {}
        
        if (activeReader == null) {
            try {
                FingerprintReader zk = new ZkReaderImpl();
                if (zk.open()) { activeReader = zk; readerType = "ZKTeco"; logger.info("ZKTeco Detectado."); }
            } catch (Throwable t) {}
        }
        
        if (activeReader == null) {
            JOptionPane.showMessageDialog(null, "No se detectan lectores compatibles conectados.\nConecte un lector y reinicie la aplicación.", "Hardware no encontrado", JOptionPane.WARNING_MESSAGE);
            // With no reader, the app exits with status 0, so later code can assume activeReader
            // was set.
            System.exit(0);
        } else {
            idReader = activeReader.getHardwareId();
        }
    }

    /**
     * Resolves reader id to store to client; a null or failed reader or store lookup leaves
     * lectorIdClient empty, and a missing client only leaves lectorClientName empty. The dialog
     * only warns and the app keeps running, but buscarUsuario then refuses every user while
     * lectorIdClient is empty.
     */
    private void validarClienteLector() {
        try {
            Reader reader = commonApiObj.getReaderById(idReader);
            if (reader != null) {
                Store store = commonApiObj.getLocal(reader.getIdStore());
                if (store != null) {
                    lectorIdClient = store.getIdClient();
                    Client client = commonApiObj.getCliente(lectorIdClient);
                    if (client != null) lectorClientName = client.getCompanyName();
                }
            }
            // A null client id is normalised to an empty string so later isEmpty and equals checks
            // work on it.
            if (lectorIdClient == null || lectorIdClient.isEmpty()) {
                lectorIdClient = "";
                JOptionPane.showMessageDialog(null, 
                    "El lector conectado (" + idReader + ") no está asociado a ninguna tienda/cliente en el sistema.\n" +
                    "Por seguridad, no podrá enrolar usuarios.", 
                    "Lector no configurado", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            // An exception here only logs. No dialog is shown, and the fields keep whatever values
            // were assigned before the failure.
            logger.error("Error validando el cliente del lector: " + e.getMessage());
        }
    }

    /**
     * Runs on the event thread through invokeAndWait in the constructor. It builds a header, a
     * centred card holding the search field and buttons, and a footer describing the reader.
     */
    private void initializeUI() {
        setTitle("Staff Attendance - Enrolamiento Centralizado v" + versionString);
        setSize(700, 550);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(COLOR_BG_MAIN);

        // --- 1. HEADER ---
        JPanel panelHeader = new JPanel(new BorderLayout());
        panelHeader.setBackground(Color.WHITE);
        panelHeader.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UiKit.LINE),
                new EmptyBorder(15, 20, 15, 20)));

        JLabel lblLogo = new JLabel();
        try {
            // A missing resource makes the icon construction throw, and the catch then falls back
            // to a text label.
            ImageIcon logoIcon = new ImageIcon(getClass().getResource("/img/staffattendance.png"));
            Image imgLogo = logoIcon.getImage().getScaledInstance(120, 70, Image.SCALE_SMOOTH);
            lblLogo.setIcon(new ImageIcon(imgLogo));
        } catch (Exception e) {
            lblLogo.setText("STAFF ATTENDANCE");
        }
        panelHeader.add(lblLogo, BorderLayout.WEST);

        JLabel lblTitle = new JLabel("Módulo de Enrolamiento Universal");
        lblTitle.setFont(new Font("Segoe UI", Font.BOLD, 18));
        lblTitle.setForeground(COLOR_PRIMARY);
        lblTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        panelHeader.add(lblTitle, BorderLayout.EAST);
        add(panelHeader, BorderLayout.NORTH);

        // --- 2. CONTENIDO PRINCIPAL (Centrado) ---
        JPanel panelCenterContainer = new UiKit.Fondo(new GridBagLayout(), 0.6f);
        
        JPanel mainCard = new JPanel();
        mainCard.setLayout(new BoxLayout(mainCard, BoxLayout.Y_AXIS));
        mainCard.setBackground(Color.WHITE);
        mainCard.setBorder(BorderFactory.createCompoundBorder(new LineBorder(UiKit.LINE, 1, true),
                new EmptyBorder(30, 40, 30, 40)));
        mainCard.setPreferredSize(new Dimension(500, 350));

        // Elementos dentro de la tarjeta principal
        JLabel lblInstruccion = new JLabel("1. Ingrese el RUT del colaborador (sin puntos ni guión)", SwingConstants.CENTER);
        lblInstruccion.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblInstruccion.setForeground(COLOR_TEXT_DARK);
        lblInstruccion.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel panelBusqueda = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        panelBusqueda.setBackground(Color.WHITE);
        txtRut = UiKit.campoTexto(12, "Ej: 12345678");
        txtRut.setHorizontalAlignment(SwingConstants.CENTER);
        
        btnBuscar = new ModernButton("Buscar", COLOR_PRIMARY, Color.WHITE);
        btnBuscar.setPreferredSize(new Dimension(110, 38));
        btnBuscar.addActionListener(e -> buscarUsuario());
        // Enter in the RUT field clicks Buscar. doClick has no effect while the button is
        // disabled, so Enter cannot start a second search while one is running.
        txtRut.addActionListener(e -> btnBuscar.doClick());

        panelBusqueda.add(txtRut);
        panelBusqueda.add(btnBuscar);

        // Resultados de búsqueda
        lblResultadoBusqueda = new JLabel("Esperando búsqueda...", SwingConstants.CENTER);
        lblResultadoBusqueda.setFont(new Font("Segoe UI", Font.BOLD, 16));
        lblResultadoBusqueda.setForeground(COLOR_TEXT_LIGHT);
        lblResultadoBusqueda.setAlignmentX(Component.CENTER_ALIGNMENT);

        lblTiendaUsuario = new JLabel("", SwingConstants.CENTER);
        lblTiendaUsuario.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblTiendaUsuario.setForeground(COLOR_TEXT_LIGHT);
        lblTiendaUsuario.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Botón Principal de Acción (deshabilitado hasta que se encuentre al usuario)
        btnEnrolar = new ModernButton("Abrir Panel de Enrolamiento", COLOR_SUCCESS, Color.WHITE);
        btnEnrolar.setPreferredSize(new Dimension(250, 45));
        btnEnrolar.setMaximumSize(new Dimension(250, 45));
        btnEnrolar.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Stays disabled until a search finds a user of the reader's client. Every search disables
        // it again first.
        btnEnrolar.setEnabled(false);
        btnEnrolar.addActionListener(e -> abrirPanelEnrolamiento());

        // Ensamblado de tarjeta
        mainCard.add(lblInstruccion);
        mainCard.add(Box.createVerticalStrut(15));
        mainCard.add(panelBusqueda);
        mainCard.add(Box.createVerticalStrut(25));
        mainCard.add(lblResultadoBusqueda);
        mainCard.add(lblTiendaUsuario);
        mainCard.add(Box.createVerticalStrut(35));
        mainCard.add(btnEnrolar);

        panelCenterContainer.add(mainCard);
        add(panelCenterContainer, BorderLayout.CENTER);

        // --- 3. FOOTER ---
        JPanel panelFooter = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelFooter.setBackground(UiKit.LINE);
        panelFooter.setBorder(new EmptyBorder(5, 10, 5, 10));
        
        // Built once when the UI is created, for example "Lector conectado: ZKTeco | ID: X |
        // Cliente: Y". It does not change later.
        String txtFooter = "Lector conectado: " + readerType + " | ID: " + idReader;
        if(!lectorClientName.isEmpty()) txtFooter += " | Cliente: " + lectorClientName;
        
        lblLectorId = new JLabel(txtFooter);
        lblLectorId.setFont(new Font("Segoe UI", Font.BOLD, 11));
        lblLectorId.setForeground(COLOR_SUCCESS);
        panelFooter.add(lblLectorId);
        
        add(panelFooter, BorderLayout.SOUTH);
    }

    private void buscarUsuario() {
        // Dots and the dash are stripped on the event thread, so "12.345.678-5" becomes
        // "123456785" before parsing.
        String rutStr = txtRut.getText().trim().replace(".", "").replace("-", "");
        // Empty input is rejected before any thread or network call starts.
        if (rutStr.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe ingresar un RUT válido.");
            return;
        }

        btnBuscar.setText("...");
        btnBuscar.setEnabled(false);
        btnEnrolar.setEnabled(false);
        lblResultadoBusqueda.setText("Buscando en la base de datos...");
        lblResultadoBusqueda.setForeground(COLOR_TEXT_LIGHT);
        lblTiendaUsuario.setText("");
        // Cleared before the lookup so a result from an earlier search can never be enrolled.
        searchedUser = null;

        // The backend calls run on a separate thread. Every outcome restores the Buscar button
        // through invokeLater, because Swing components are touched only on the event thread.
        new Thread(() -> {
            try {
                // Input such as "12.345.678-5" becomes "123456785". A trailing K check digit, or
                // a value above Integer.MAX_VALUE (2147483647), throws
                // NumberFormatException and shows the invalid RUT message.
                int rutInt = Integer.parseInt(rutStr);
                User user = commonApiObj.getUsuarioRut(rutInt);

                // A user with a null or empty name is treated the same as no user found.
                if (user != null && user.getName() != null && !user.getName().isEmpty()) {
                    String userIdClient = "";
                    // Starts as the raw store id and is replaced only by a non-empty store name.
                    String storeName = user.getIdStore();
                    
                    Store userStore = commonApiObj.getLocal(user.getIdStore());
                    if (userStore != null) {
                        userIdClient = userStore.getIdClient();
                        if (userStore.getName() != null && !userStore.getName().isEmpty()) {
                            storeName = userStore.getName();
                        }
                    }
                    
                    // The enroll button stays disabled on this path and on the mismatch path,
                    // because it was disabled before the thread started.
                    if (lectorIdClient.isEmpty()) {
                        SwingUtilities.invokeLater(() -> {
                            btnBuscar.setText("Buscar");
                            btnBuscar.setEnabled(true);
                            lblResultadoBusqueda.setText("Lector no configurado.");
                            lblResultadoBusqueda.setForeground(Color.RED);
                            lblTiendaUsuario.setText("El lector actual no tiene un cliente asociado.");
                        });
                        return;
                    }

                    // A failed store lookup leaves userIdClient empty, so that user is rejected as
                    // belonging to another client.
                    if (!lectorIdClient.equals(userIdClient)) {
                        SwingUtilities.invokeLater(() -> {
                            btnBuscar.setText("Buscar");
                            btnBuscar.setEnabled(true);
                            lblResultadoBusqueda.setText("Colaborador: " + user.getName());
                            lblResultadoBusqueda.setForeground(Color.RED);
                            lblTiendaUsuario.setText("<html><center>ERROR: El usuario pertenece a otro cliente.<br>Este equipo solo puede enrolar trabajadores de:<br><b>" + lectorClientName + "</b></center></html>");
                        });
                        return;
                    }

                    // The only place a user becomes enrollable, and only after both client checks
                    // passed.
                    searchedUser = user;
                    // An effectively final copy so the lambda can capture the store name.
                    String finalStoreName = storeName;
                    
                    SwingUtilities.invokeLater(() -> {
                        btnBuscar.setText("Buscar");
                        btnBuscar.setEnabled(true);
                        lblResultadoBusqueda.setText("Colaborador: " + user.getName());
                        lblResultadoBusqueda.setForeground(COLOR_PRIMARY);
                        lblTiendaUsuario.setText("Tienda Asignada: " + finalStoreName);
                        btnEnrolar.setEnabled(true);
                        btnEnrolar.requestFocus();
                    });
                } else {
                    SwingUtilities.invokeLater(() -> {
                        btnBuscar.setText("Buscar");
                        btnBuscar.setEnabled(true);
                        lblResultadoBusqueda.setText("Colaborador no encontrado.");
                        lblResultadoBusqueda.setForeground(Color.RED);
                        lblTiendaUsuario.setText("Asegúrese de que exista en la plataforma web.");
                    });
                }
            } catch (NumberFormatException ex) {
                SwingUtilities.invokeLater(() -> {
                    btnBuscar.setText("Buscar");
                    btnBuscar.setEnabled(true);
                    lblResultadoBusqueda.setText("RUT inválido. Ingrese solo números.");
                    lblResultadoBusqueda.setForeground(Color.RED);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    btnBuscar.setText("Buscar");
                    btnBuscar.setEnabled(true);
                    lblResultadoBusqueda.setText("Error de conexión al buscar.");
                    lblResultadoBusqueda.setForeground(Color.RED);
                });
                logger.error("Error al buscar usuario: " + ex.getMessage());
            }
        }).start();
    }

    /**
     * Called from the enroll button on the event thread. Both guards return without touching the
     * reader.
     */
    private void abrirPanelEnrolamiento() {
        if (searchedUser == null) return;
        if (activeReader == null) {
            JOptionPane.showMessageDialog(this, "El lector de huellas se ha desconectado.");
            return;
        }

        // La clave de enrolamiento es obligatoria ANTES de capturar huellas.
        boolean autorizado = EnrollmentPasswordDialog.pedir(this, lectorClientName,
                clave -> commonApiObj.validarClaveEnrolamiento(lectorIdClient, clave));
        if (!autorizado) {
            logger.info("Enrolamiento cancelado: clave de enrolamiento no validada (cliente " + lectorIdClient + ")");
            return;
        }

        try {
            // The reader is stopped so the enrollment routine can use it. A failure to stop is
            // only logged, and enrollment goes ahead.
            activeReader.stopReader();
        } catch (Exception e) {
            logger.warn("Error deteniendo lector activo antes de enrolar: " + e.getMessage());
        }
        
        // The user's own store, not the reader's store, is passed to the enrollment routine.
        String idStoreDelUsuario = searchedUser.getIdStore();

        try {
            // Chooses the routine by concrete driver class. The static setters configure the
            // routine before Run, and the target user is cleared after Run returns.
            if (activeReader instanceof DpReaderImpl) {
                Enrollment.setTiendaLector(idStoreDelUsuario); 
                Enrollment.setTargetUser(searchedUser);
                
                // Reflection calls the driver's declared getReader method to get the underlying
                // reader object that Enrollment.Run needs.
                Method getReaderMethod = activeReader.getClass().getDeclaredMethod("getReader");
                com.digitalpersona.uareu.Reader nativeReader = (com.digitalpersona.uareu.Reader) getReaderMethod.invoke(activeReader);
                
                Enrollment.Run(nativeReader, commonApiObj); 
                
                Enrollment.setTargetUser(null);
            } else if (activeReader instanceof ZkReaderImpl) {
                ZkEnrollment.setTiendaLector(idStoreDelUsuario);
                ZkEnrollment.setTargetUser(searchedUser);
                
                ZkEnrollment.Run((ZkReaderImpl) activeReader, commonApiObj); 
                
                ZkEnrollment.setTargetUser(null);
            }
            // The reader is reopened after either routine, so it is ready for the next enrollment.
            activeReader.open();
        } catch (Exception ex) {
            // Reflection, enrollment and reopen failures all end here with a log entry and a
            // message to the user.
            logger.error("Error lanzando ventana de enrolamiento", ex);
            JOptionPane.showMessageDialog(this, "Error al iniciar el panel de enrolamiento: " + ex.getMessage());
        }
    }

    /** Extiende el botón compartido de UiKit. */
    private static class ModernButton extends UiKit.ModernButton {
        private static final long serialVersionUID = 1L;
        ModernButton(String texto, Color fondo, Color textoColor) {
            super(texto, fondo, textoColor);
        }
    }
}
