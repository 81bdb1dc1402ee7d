/*
 * Runs a fingerprint attendance kiosk as a Swing window that identifies a worker by fingerprint or
 * by RUT plus password and records an entry or exit mark. Startup runs in a fixed order: splash,
 * server check with an optional switch to contingency mode, reader detection, store lookup, user
 * and fingerprint load, UI build on the event thread, and finally capture start. Captures arrive
 * through actionPerformed and are matched against fingerprintList under that map's lock, which a
 * reload also takes. After a match the direction is resolved on a worker thread, and
 * registrarMarca either sends the mark to the server or queues it through AppLogic. A scheduled
 * pool advances the store clock from a monotonic counter, checks the connection, reloads users
 * daily and looks for updates.
 */
package cl.selravik.fingerprints;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.DpReaderImpl;
import cl.selravik.fingerprints.Drivers.ZkReaderImpl;
import cl.selravik.fingerprints.Interfaces.FingerprintReader;
import cl.selravik.fingerprints.Logic.AppLogic;
import cl.selravik.fingerprints.Logic.DirectionResolver;
import cl.selravik.fingerprints.Logic.LocalActivityLog;
import cl.selravik.fingerprints.Model.ActivityEntry;
import cl.selravik.fingerprints.Model.Attendance;
import cl.selravik.fingerprints.Model.Client;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.FingerprintEvent;
import cl.selravik.fingerprints.Model.LogAppError;
import cl.selravik.fingerprints.Model.LogAttendanceError;
import cl.selravik.fingerprints.Model.Reader;
import cl.selravik.fingerprints.Model.Store;
import cl.selravik.fingerprints.Model.Timezone;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;
import cl.selravik.fingerprints.ui.AboutDialog;
import cl.selravik.fingerprints.ui.EnrollmentPasswordDialog;
import cl.selravik.fingerprints.ui.HelpWindow;
import cl.selravik.fingerprints.ui.LoadingWindow;
import cl.selravik.fingerprints.ui.MarkPromptPanel;
import cl.selravik.fingerprints.ui.ReaderNotFoundDialog;
import cl.selravik.fingerprints.ui.RecentActivityPanel;
import cl.selravik.fingerprints.ui.UiKit;
import cl.selravik.fingerprints.ui.UpdateBanner;
import cl.selravik.fingerprints.ui.UpdateDialog;
import cl.selravik.fingerprints.update.UpdateInfo;
import cl.selravik.fingerprints.update.UpdateService;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is the parent of the startup option dialog, and the same instance receives both the
 * reader's FingerprintEvents and the enrollment menu action.
 */
public class App extends JPanel implements ActionListener {

    private static final long serialVersionUID = 932L;

    private static final Logger logger = LoggerFactory.getLogger(App.class);

    // CONFIGURACION
    private static String versionString = Utils.getVersion();

    /**
     * Passed to the help window and to the About dialog data, so both open the same help address.
     */
    private String urlAyuda = Utils.getUrlAyuda();

    /**
     * Set as the action command of the "Enrolar huella" menu item. actionPerformed compares the
     * command with this value to start the enrollment flow.
     */
    public static final String ACT_ENROLLMENT = "enrollment";

    // --- PALETA DE COLORES ---
    // Corporativa via UiKit. Los nombres heredados conservan su uso en la app.
    private static final Color COLOR_BG_MAIN = UiKit.BG_APP;
    private static final Color COLOR_PRIMARY = UiKit.BRAND;
    private static final Color COLOR_SUCCESS = UiKit.SUCCESS;
    private static final Color COLOR_DANGER = UiKit.DANGER;
    private static final Color COLOR_BG_ERROR_LIGHT = UiKit.DANGER_SOFT;
    private static final Color COLOR_TEXT_DARK = UiKit.INK;
    private static final Color COLOR_TEXT_LIGHT = UiKit.INK_SOFT;
    // ---------------------------------

    private CommonApi commonApiObj;

    // La capa operativa (contingencia, comprobantes, backups, marcas pendientes)
    // vive en AppLogic; App queda con la ventana y el estado visible.
    private AppLogic logic;

    // UI COMPONENTES
    private JFrame frame;

    // Hardware (soporta ambos tipos de lector)
    private FingerprintReader activeReader = null;
    /**
     * Keeps "UNKNOWN" until detectarHardware stores the opened reader's hardware id. The id is the
     * key for looking up the Reader record on the server, for the ping, for the disconnect notice
     * and for every error log.
     */
    private String idReader = "UNKNOWN";
    /**
     * Shown in the footer and in the About data. It is set only when one of the two reader
     * implementations opens.
     */
    private String readerType = "Desconocido";

    // Etiquetas de info
    public JLabel lblHoraActual;
    private JLabel lblFechaActual;
    private JLabel lblTituloUsuario;
    private JLabel lblNombreUsuario;
    private JLabel lblRutUsuario;
    /**
     * Single feedback strip shared by the unknown-fingerprint message (red), the registered-mark
     * message (green) and the version block. resetUI and resetStatusPanel hide it again.
     */
    private JPanel panelStatusFeedback;
    private JLabel lblFeedbackIcon;
    private JLabel lblFeedbackText;
    /**
     * Starts with the static fingerprint picture. Each capture that carries an image replaces it,
     * scaled to the label's current size.
     */
    private JLabel lbl_huella;

    // Etiquetas de pie de página
    private JLabel lblLectorId;
    private JLabel lblTiendaLector;
    private JLabel lblCliente;

    // Panel de marca (entrada/salida).
    private MarkPromptPanel promptMarca;

    // Panel con las ultimas marcas registradas.
    private RecentActivityPanel panelActividad;

    /**
     * Hidden until an update check finds a newer release. Its click handler opens the update
     * dialog for that release.
     */
    private UpdateBanner bannerActualizacion;

    // Indicador visible de la conexion con el servidor (siempre, en texto).
    private UiKit.Chip lblConnectionStatus;

    // Muestra que la app deduce el sentido sola cuando hay huella identificada.
    private JLabel lblHintAuto;

    /**
     * Footer label that stays empty until contingency mode is active, either at build time or
     * through iniciarModoContingencia.
     */
    private JLabel lblModoContingencia;

    /**
     * Opens the password dialog for the RUT typed in the field next to it. Enter in that field
     * triggers it through doClick, and a version block disables it.
     */
    private ModernButton btnIngresoManual;
    private JTextField textFieldRutIngresoManual;

    // SysTray
    private TrayIcon trayIcon;
    /**
     * Assigned only when the window is closed and the platform supports a system tray. The tray
     * icon's restore actions then remove the icon from this tray.
     */
    private SystemTray tray;
    private PopupMenu popup;

    // Iconos
    private ImageIcon imageRedLightSmall;
    /**
     * Green 20x20 light shown beside a registered mark. The red one beside it marks unknown
     * fingerprints and the version block.
     */
    private ImageIcon imageGreenLightSmall;

    // ESTADO
    public static boolean modoContingencia = false;
    /**
     * Static flags read from scheduler threads and from DirectionResolver's supplier.
     * iniciarModoContingencia sets modoContingencia true and sistemaOnline false together, and the
     * contingency check reverses both on reconnect. With either flag in its offline state,
     * registrarMarca queues the mark locally instead of sending it.
     */
    public static boolean sistemaOnline = true;

    /**
     * Keyed by the RUT as a decimal string. A server reload swaps in a whole new UserList instead
     * of editing this one.
     */
    private UserList userList = null;
    /**
     * Keyed by the Base64 template string, so two records with the same template keep only the
     * last. The map object also serves as the lock between capture matching and reload, which is
     * why a reload refills it in place.
     */
    public LinkedHashMap<String, Finger> fingerprintList = new LinkedHashMap<>();
    /**
     * Last full fingerprint list fetched from the server. Only loadUsersAndFingerprints reads it,
     * to pick out the templates of the loaded users.
     */
    private ArrayList<Finger> allFingersList = null;

    /**
     * Store id from the Reader record, or from storeContingencia in contingency. It selects the
     * store users, the backup and the enrollment scope.
     */
    private String tiendaLector = "";
    /**
     * Client id taken from the store record. It is used for client-wide users and as the fallback
     * id when checking the enrollment password.
     */
    private String clienteLector = "";
    /**
     * Client id as read from the Client record. Marks carry it, and the enrollment password check
     * prefers it over clienteLector when it is not empty.
     */
    private String idCliente = "";
    /**
     * Store record for the reader. getDateFromStaffAttendanceWeb uses it to obtain the store
     * clock, and forceTimezoneUpdate refreshes it.
     */
    private Store readerStoreObject;

    /**
     * -1 means nobody is identified. A match or a correct password sets it, and registrarMarca,
     * deshabilitarBotonesMarca and resetUI clear it. The direction worker compares against it to
     * drop decisions that belong to a previous person.
     */
    public int usuarioLogueadoId = -1;
    /**
     * Holds "fingerprint" or "password". registrarMarca uses it to set the authorized flag, to add
     * a token, and to choose between a receipt and an authorization mail.
     */
    public String loginMode = "";
    /**
     * Free-text state. Only the value "ESPERANDO CLASIFICACION MARCA" has an effect: it lets the
     * global key dispatcher turn E and S into entry and exit.
     */
    private String estadoProcesoActual = "";

    /**
     * Store clock read at the instant recorded in tiempoInicial. The clock task shows dateStaff
     * plus the elapsed monotonic milliseconds, in dateStaff's time zone.
     */
    private static Calendar dateStaff = null;
    /**
     * Rebuilt as a new Calendar every second by the clock task. Earlier references, such as the
     * snapshot taken at a match, therefore keep their time.
     */
    public static Calendar dateStaffSincronizada = null;
    // Snapshot del reloj al instante de la huella, para registrar la hora de la
    // marca (y deducir su sentido) sin que la sincronizacion periodica la mueva.
    private Calendar dateStaffSincronizadaSnapshot = null;
    /**
     * Milliseconds from System.nanoTime, so changes to the PC clock do not shift the shown time.
     * It stays -1 until cargarDatosIniciales sets it, and the clock task does nothing while it is
     * not positive.
     */
    private static long tiempoInicial = -1;

    /**
     * Set by the daily 03:05 task. The next clock tick then calls forceTimezoneUpdate, which
     * clears the flag only after a successful server read, so a failed read is retried on each
     * tick.
     */
    public static boolean timezoneUpdated = false;
    /**
     * In contingency mode, cargarDatosIniciales and initialize take the store, client and time
     * zone from these three statics whenever they are non-null.
     */
    public static Client clientContingencia;
    public static Store storeContingencia;
    public static Timezone timezoneContingencia;

    // Variables temporales para comprobantes (Contingencia)
    private User usuarioComprobante;
    private Date dateComprobante;
    private int sentidoComprobante;
    private long crcComprobante;

    /**
     * One-shot timer that returns the screen to its idle state. programarResetUI replaces it, and
     * a capture, a password login, a prompt choice or typing in the RUT field stops it so the
     * current screen stays up.
     */
    private Timer resetTimer;

    // Historial local de marcas, para deducir el sentido (entrada/salida).
    private LocalActivityLog activityLog;
    /**
     * Deduces entry or exit from the server, or only from the local history while the supplier
     * reports contingency.
     */
    private DirectionResolver directionResolver;

    // Actualizaciones via manifiesto.
    private UpdateService updateService;
    private UpdateInfo actualizacionPendiente;
    // true si esta version quedo por debajo de la versionMinima del release:
    // el kiosco no registra marcas hasta actualizarse.
    private boolean versionBloqueada = false;

    /**
     * Set to true when a file named DEBUG exists in USER_DIR. It then switches the root logger to
     * DEBUG output on the console and in the log file.
     */
    private static boolean debug = false;
    /**
     * Folder of the running jar with a trailing separator, or "" if getPath fails. main sets it
     * before logging and the App constructor use it, and every local file path is built on it.
     */
    private static String USER_DIR = null;
    private String apiKey = null;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Installs the look and feel, then shows the splash on the event thread. All loading runs on a
     * separate thread so the splash keeps painting while the App constructor works.
     */
    public static void main(String[] args) {
        // Apariencia coherente con la marca.
        UiKit.instalarLookAndFeel();

        // The splash must be created on the event thread. The loading itself is started from here
        // on its own thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Splash es JFrame
                    PantallaCarga splash = new PantallaCarga();
                    splash.setVisible(true);
                    // Workload en otro thread para no bloquear la UI del splash
                    new Thread(() -> {
                        try {
                            // USER_DIR has to be set before configurarLog4j and the App
                            // constructor run, because both build file paths from it.
                            USER_DIR = App.getPath();
                            configurarLog4j();
                            splash.actualizarProgreso("Cargando módulos...", 10);
                            // The constructor runs on this worker thread. It calls
                            // SwingUtilities.invokeAndWait, which throws if called from the event
                            // thread itself.
                            App window = new App(splash);
                            // The frame is shown, and the splash dropped, only after the
                            // constructor has returned with the whole UI built.
                            SwingUtilities.invokeLater(() -> {
                                window.frame.setVisible(true);
                                splash.dispose();
                            });

                        } catch (Exception e1) {
                            splash.dispose();
                            logger.info("Error abriendo aplicacion: " + e1.getMessage());
                            MessageBox.Warning("Error al abrir Staff Attendance: " + e1.toString());
                            System.exit(1);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads log4j.properties from USER_DIR and points the file appender at staffattendance.log in
     * the same folder. With the DEBUG marker file present, it also switches the root logger to
     * DEBUG with console and file output. Any failure, such as a missing properties file, is only
     * printed, and this method leaves logging unconfigured.
     */
    private static void configurarLog4j() {
        try {
            File tmpFileDebug = new File(USER_DIR + "DEBUG");
            if (tmpFileDebug.exists())
                debug = true;
            Properties props = new Properties();
            try (FileInputStream input = new FileInputStream(USER_DIR + "log4j.properties")) {
                props.load(input);
            }
            props.setProperty("log4j.appender.file.File", USER_DIR + "staffattendance.log");
            if (debug)
                props.setProperty("log4j.rootLogger", "DEBUG, STDOUT, file");
            PropertyConfigurator.configure(props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null splash, so every progress update in the main constructor is skipped.
     */
    public App() {
        this(null);
    }

    /**
     * Phases run in a fixed order because later ones depend on earlier ones. The contingency
     * decision comes first because store validation and data loading branch on it. activityLog and
     * updateService exist before initialize because the UI reads them. Capture starts last, after
     * the labels a capture event updates have been built.
     */
    public App(PantallaCarga splash) {
        commonApiObj = new CommonApi(this);
        logic = new AppLogic(commonApiObj, USER_DIR);
        logger.info("Init app. User Dir: " + USER_DIR);

        try {
            if (splash != null)
                splash.actualizarProgreso("Verificando conexión...", 20);

            // The server counts as reachable only when checkSimpleQuery returns 11.
            boolean initialConnection = verificaConexionSincrono();

            if (!initialConnection) {
                String[] options = { "Si", "No, cerrar aplicación" };
                // The answer is passed out of the lambda through a one-element array, and
                // invokeAndWait blocks this thread until the user chooses. Option 0 ("Si") starts
                // contingency and option 1 exits. Any other value, such as a closed dialog, falls
                // through and startup continues in online mode.
                final int[] result = new int[1];
                SwingUtilities.invokeAndWait(() -> {
                    result[0] = JOptionPane.showOptionDialog(this,
                            "No se pudo iniciar Staff Attendance... ¿Desea iniciar en modo contingencia?",
                            "Sin conexión", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                            options, null);
                });

                if (result[0] == 0) {
                    // Contingency needs earlier backup files. Without them there are no users or
                    // fingerprints to match, so the app exits instead.
                    if (logic.verificarArchivosRespaldo())
                        iniciarModoContingencia();
                    else {
                        MessageBox.Warning("No se encontraron archivos de respaldo válidos.\n"
                                + "No se puede iniciar el modo contingencia sin datos previos.");
                        System.exit(0);
                    }
                }
                if (result[0] == 1)
                    System.exit(0);
            }
        } catch (Exception e) {
            // Se registra antes de salir (este constructor corre fuera del EDT): un hilo aparte
            // moriría con System.exit antes de enviarlo.
            insertAppErrorLog("INICIO", "Excepción al iniciar app: " + e.toString(), 5, "", "", 0);
            // Startup failures end the process with exit code 0, after the error was sent on this
            // same thread.
            System.exit(0);
        }

        // fase deteccion de hardware
        if (splash != null)
            splash.actualizarProgreso("Detectando hardware...", 40);
        // Either opens a reader or closes the app, so every later phase can assume activeReader is
        // set.
        detectarHardware();

        // fase validacion de tienda
        if (splash != null)
            splash.actualizarProgreso("Configurando tienda...", 55);
        // Returns at once in contingency mode. Online, it closes the app if the reader is not
        // registered or has no store.
        validarYConfigurarTienda();

        // fase carga de datos
        if (splash != null)
            splash.actualizarProgreso("Cargando usuarios y huellas...", 75);
        // Loads the server or backup lists and sets the store clock together with its monotonic
        // start point.
        cargarDatosIniciales();

        // fase inicio de UI
        if (splash != null)
            splash.actualizarProgreso("Iniciando interfaz...", 90);

        activityLog = new LocalActivityLog(USER_DIR);
        // The supplier reads the static flag on every call, so the resolver follows contingency
        // switches that happen after it was built.
        directionResolver = new DirectionResolver(commonApiObj, activityLog, () -> modoContingencia);
        // Compares the release manifest at the configured URL with the running version string.
        updateService = new UpdateService(Utils.getUrlManifiestoUpdate(), versionString);

        // initialize() construye la UI; por eso debe correr en el EDT.
        // Si falla se registra el error y se sigue.
        try {
            // If building the UI throws, the error is only logged, and startup still goes on to
            // the sync and capture steps below.
            SwingUtilities.invokeAndWait(() -> initialize());
        } catch (Exception e) {
            logger.error("Error al inicializar UI", e);
        }

        // Contingency synchronisation starts only when the app begins online.
        if (!modoContingencia && logic != null)
            logic.iniciarSincronizacionContingencia();

        if (activeReader != null) {
            logger.info("Iniciando captura en: " + activeReader.getName() + " (Contingencia: " + modoContingencia + ")");
            // From here on, captures and reader errors reach actionPerformed as FingerprintEvents.
            activeReader.startCapture(this);
        }
    }

    /**
     * Tries DpReaderImpl first and ZkReaderImpl only if that did not open. Throwable, not only
     * Exception, is caught, so an Error raised while loading or opening a driver just moves on to
     * the next attempt.
     */
    private void detectarHardware() {
        // INTENTO 1: DIGITALPERSONA
        try {
            FingerprintReader dp = new DpReaderImpl();
            if (dp.open()) {
                activeReader = dp;
                readerType = "DigitalPersona";
                logger.info("DigitalPersona Detectado.");
            }
        } catch (Throwable e) {
        }

        // INTENTO 2: ZKTECO (fallback)
        if (activeReader == null) {
            try {
                FingerprintReader zk = new ZkReaderImpl();
                if (zk.open()) {
                    activeReader = zk;
                    readerType = "ZKTeco";
                    logger.info("ZKTeco Detectado.");
                }
            } catch (Throwable e) {
            }
        }

        if (activeReader == null) {
            // Sin lector no se puede marcar: se avisa y se cierra la app.
            MessageBox.Warning("No se detecta ningún lector de huellas conectado.\n\n"
                    + "Revise que el lector esté enchufado al puerto USB y que su controlador\n"
                    + "esté instalado (DigitalPersona 4500 o ZKTeco 9500).\n\n"
                    + "Si acaba de conectarlo, desconéctelo y vuelva a conectarlo antes de\n"
                    + "abrir Staff Attendance.");
            // cerrarApp ends the process, so the else branch is the only way out of this method
            // with a reader.
            cerrarApp();
        } else {
            // The hardware id becomes the reader's identity for the server lookup that follows.
            idReader = activeReader.getHardwareId();
        }
    }

    /**
     * Resolves reader, store and client in that order, each from the server. A reader with no
     * server record gets a registration dialog, and a missing store closes the app.
     */
    private void validarYConfigurarTienda() {
        if (modoContingencia)
            return;

        Reader r = commonApiObj.getReaderById(idReader);

        if (r == null) {
            final Reader[] encontrado = new Reader[1];
            // The retry callback asks the server again and keeps the found Reader in the array.
            // The code after the dialog uses that Reader without another query.
            boolean quedoRegistrado = ReaderNotFoundDialog.mostrar(
                    null,
                    idReader,
                    readerType,
                    () -> {
                        encontrado[0] = commonApiObj.getReaderById(idReader);
                        return encontrado[0] != null;
                    });

            // Both conditions must hold. A dialog that reports success without a stored Reader
            // also closes the app.
            if (!quedoRegistrado || encontrado[0] == null) {
                cerrarApp();
                return;
            }
            r = encontrado[0];
        }
        // The chain is reader, then store id, then store record, then the client id on the store,
        // then the Client record. A missing Client only leaves idCliente empty.
        tiendaLector = r.getIdStore();
        readerStoreObject = commonApiObj.getLocal(tiendaLector);
        if (readerStoreObject != null) {
            clienteLector = readerStoreObject.getIdClient();
            Client cl = commonApiObj.getCliente(clienteLector);
            if (cl != null) {
                idCliente = cl.getIdClient();
            }
        } else {
            // A reader whose store record cannot be read closes the app.
            MessageBox.Warning("Lector sin tienda asociada.");
            cerrarApp();
        }
    }

    /**
     * Online, it loads from the server, writes fresh backups, and reads the store clock through
     * the server. In contingency, it loads the lists from backup and builds the clock from the
     * contingency time zone, or from the PC default zone.
     */
    private void cargarDatosIniciales() {
        if (!modoContingencia) {
            loadUsersAndFingerprints();
            realizarBackupsLocales();
            dateStaff = commonApiObj.getDateFromStaffAttendanceWeb(readerStoreObject);
        } else {
            // In contingency the server load never ran, so the list may still be null and is
            // created before the backup fills it.
            if (userList == null)
                userList = new UserList();
            if (fingerprintList == null)
                fingerprintList = new LinkedHashMap<>();
            // AppLogic fills the objects passed in, so userList and fingerprintList must already
            // exist.
            logic.cargarDatosDesdeBackup(userList, fingerprintList);

            if (storeContingencia != null) {
                readerStoreObject = storeContingencia;
                // A null store id becomes "", so the footer and backup paths never receive a null
                // store.
                tiendaLector = (readerStoreObject.get_id() != null) ? readerStoreObject.get_id() : "";
                clienteLector = readerStoreObject.getIdClient();
            }
            if (clientContingencia != null) {
                idCliente = clientContingencia.getIdClient();
            }
            if (timezoneContingencia != null) {
                try {
                    // An unknown zone ID gives GMT instead of an exception. The catch covers
                    // failures such as a null ID, and then falls back to the PC default zone.
                    dateStaff = Calendar.getInstance(TimeZone.getTimeZone(timezoneContingencia.getGmt()));
                } catch (Exception e) {
                    dateStaff = Calendar.getInstance();
                }
            } else {
                dateStaff = Calendar.getInstance();
            }
        }

        // The server read may return null, and the clock task needs a non-null base.
        if (dateStaff == null)
            dateStaff = Calendar.getInstance();
        // Start of the monotonic count against which dateStaff is advanced, taken once dateStaff
        // is read, so the time spent loading is not added to it.
        tiempoInicial = System.nanoTime() / 1_000_000;
    }

    /**
     * Fingerprint events are handled and the method returns. Any other action is treated as a menu
     * command, and only enrollment is recognised.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String accion = e.getActionCommand();

        // EVENTOS DE EVENTO FINGERPRINT
        if (e instanceof FingerprintEvent) {
            FingerprintEvent evt = (FingerprintEvent) e;

            // 1. EXITO DE CAPTURA
            if (evt.getActionCommand().equals("fp_capture_success")) {

                // A reset still pending from an earlier unknown fingerprint would otherwise clear
                // this new result a few seconds later.
                if (resetTimer != null && resetTimer.isRunning())
                    resetTimer.stop();

                // A reload refills fingerprintList under this same lock (see loadUsersAndFingerprints).
                synchronized (fingerprintList) {
                    // The lock is the same map a reload refills. Matching therefore runs either
                    // fully before or fully after a reload swaps the lists.
                    procesarCapturaGenerica(evt);
                }
            }

            // 2. ERROR DE LECTOR (Desconexión o Fallo)
            else if (evt.getActionCommand().equals("fp_capture_error")) {
                logger.error("Error Lector: " + evt.getErrorMessage());
                // The error and the disconnect are sent to the server only while online. The app
                // closes in either case.
                if (sistemaOnline) {
                    insertErrorLog("READER", "Error lector: " + evt.getErrorMessage(), 5, idReader, tiendaLector,
                            usuarioLogueadoId);
                    insertReaderDisconnect();
                }
                // Any reader error closes the application. Capture does not restart on its own.
                cerrarApp();
            }
            return;
        }

        if (accion.equals(ACT_ENROLLMENT)) {
            if (activeReader == null)
                MessageBox.Warning("No se detecta lector.");
            else if (modoContingencia) {
                MessageBox.Warning("En modo contingencia no se puede enrolar: se necesita conexión con el servidor.");
            } else {
                // The enrollment password is checked first. A cancelled or rejected password
                // leaves the kiosk as it was.
                if (!autorizarEnrolamiento())
                    return;
                abrirEnrolamiento();
            }
        }
    }

    /**
     * Runs under the fingerprintList lock. It shows the captured image, then scans the stored
     * templates and stops at the first one that scores above the threshold. On a match it records
     * who was identified and when, and starts direction resolution. Otherwise it shows a brief
     * error and logs the unknown fingerprint.
     */
    private void procesarCapturaGenerica(FingerprintEvent evt) {
        // A. Mostrar imagen (si existe)
        if (evt.getImage() != null) {
            try {
                // Image problems are logged and do not prevent matching.
                BufferedImage img = ImageUtils.createHeaderImage(evt.getImage(), evt.getWidth(), evt.getHeight());
                if (img != null) {
                    lbl_huella.setIcon(new ImageIcon(
                            img.getScaledInstance(lbl_huella.getWidth(), lbl_huella.getHeight(), Image.SCALE_SMOOTH)));
                }
            } catch (Exception ex) {
                logger.error("Error mostrando imagen: " + ex.getMessage());
            }
        }

        // B. Match
        int threshold = 60; // Umbral
        // Remains false when the map is empty or no template passes, and then the
        // unknown-fingerprint path runs.
        boolean identificado = false;

        // Entries are tried in map order and the first score above 60 wins, not the best one. For
        // scores 55, 72 and 90 in that order, the 72 template's RUT is chosen.
        if (fingerprintList != null && !fingerprintList.isEmpty()) {
            for (Map.Entry<String, Finger> entry : fingerprintList.entrySet()) {
                Finger f = entry.getValue();
                // Templates that are null after decoding or shorter than 50 bytes are skipped
                // without matching.
                byte[] dbTemplate = Base64.decodeBase64(f.getFingerprint());

                // Validaciones previas de template
                if (dbTemplate != null && dbTemplate.length >= 50) {
                    if (activeReader instanceof DpReaderImpl) {
                        // With DpReaderImpl, bytes 8 to 11 are read as a big-endian declared
                        // length. For example, bytes 00 00 01 2C give 300, so a 250-byte template
                        // is skipped as truncated.
                        long lengthDeclarado = ((dbTemplate[8] & 0xFF) << 24) | ((dbTemplate[9] & 0xFF) << 16) |
                                ((dbTemplate[10] & 0xFF) << 8) | (dbTemplate[11] & 0xFF);
                        if (dbTemplate.length < lengthDeclarado)
                            continue;
                    }
                    if (activeReader instanceof ZkReaderImpl) {
                        // With ZkReaderImpl, templates that begin with this fixed three-byte
                        // signature are skipped.
                        if (dbTemplate[0] == 70 && dbTemplate[1] == 77 && dbTemplate[2] == 82)
                            continue;
                    }

                    // MATCH GENÉRICO
                    int score = activeReader.match(evt.getTemplate(), dbTemplate);

                    // The comparison is strict, so a score of exactly 60 does not identify anyone.
                    if (score > threshold) {
                        identificado = true;
                        // A Finger's RUT becomes the logged-in user, and it is the key into
                        // userList.
                        usuarioLogueadoId = f.getRut();
                        loginMode = "fingerprint";
                        // The time of the mark is fixed at this moment. The clock task later
                        // assigns a new Calendar, which leaves this reference unchanged.
                        dateStaffSincronizadaSnapshot = dateStaffSincronizada;
                        // Users and fingerprints are swapped together under the lock held here.
                        // After a server reload, each stored fingerprint therefore has its RUT in
                        // userList.
                        User u = userList.get(String.valueOf(usuarioLogueadoId));
                        // Huella reconocida: se pide el sentido (entrada/salida).
                        mostrarUsuarioIdentificado(u.getName(), u.getRut());
                        // Shows the prompt and starts resolving entry or exit on a separate
                        // thread.
                        habilitarBotonesMarca();
                        logger.info("Match. Score: " + score + " User: " + usuarioLogueadoId);
                        break;
                    }
                }
            }
        }

        // Also covers an empty template list, not only a failed comparison.
        if (!identificado) {
            deshabilitarBotonesMarca();
            mostrarErrorHuellaSutil();
            // Unknown fingerprints are logged to the server only when not in contingency.
            if (!modoContingencia) {
                insertErrorLog("HUELLA DESCONOCIDA", "Huella no reconocida", 1, idReader, tiendaLector, 0);
            }
        }
    }

    /**
     * Shows the greeting, the name and the formatted RUT, and hides any red message left from an
     * earlier attempt.
     */
    private void mostrarUsuarioIdentificado(String nombre, int rut) {
        lblTituloUsuario.setText("Bienvenido");
        lblTituloUsuario.setForeground(COLOR_TEXT_LIGHT);

        lblNombreUsuario.setText(nombre);
        lblNombreUsuario.setForeground(COLOR_PRIMARY);

        // For example, 12345678 becomes "12.345.678-" followed by the check digit from Utils.
        String rutFormateado = getRutFormateadoCompleto(rut);
        lblRutUsuario.setText("RUT: " + rutFormateado);
        lblRutUsuario.setVisible(true);

        resetStatusPanel();
    }

    /**
     * Shows the red "not recognised" strip and restores the idle screen 3 seconds later.
     */
    private void mostrarErrorHuellaSutil() {
        lblTituloUsuario.setText("Coloque su huella en el lector");
        lblNombreUsuario.setText("");
        lblRutUsuario.setVisible(false);

        panelStatusFeedback.setBackground(COLOR_BG_ERROR_LIGHT);
        lblFeedbackText.setForeground(COLOR_DANGER);
        lblFeedbackText.setText("Huella no reconocida. Intente nuevamente.");
        lblFeedbackIcon.setIcon(imageRedLightSmall);
        panelStatusFeedback.setVisible(true);

        programarResetUI(3000);
    }

    /**
     * Only hides the strip and whitens it. The labels keep their texts.
     */
    private void resetStatusPanel() {
        panelStatusFeedback.setVisible(false);
        panelStatusFeedback.setBackground(Color.WHITE);
    }

    /**
     * Only one reset can be pending, so the latest delay always wins. The Swing Timer fires
     * resetUI once, on the event thread.
     */
    private void programarResetUI(int delay) {
        if (resetTimer != null && resetTimer.isRunning())
            resetTimer.stop();
        resetTimer = new Timer(delay, e -> resetUI());
        resetTimer.setRepeats(false);
        resetTimer.start();
    }

    /**
     * Returns to the idle prompt. Through deshabilitarBotonesMarca it also hides the direction
     * prompt and clears the identified user.
     */
    private void resetUI() {
        lblTituloUsuario.setText("Coloque su huella en el lector");
        lblNombreUsuario.setText("");
        lblRutUsuario.setVisible(false);
        lblRutUsuario.setText("");

        lblFeedbackText.setText("");
        panelStatusFeedback.setVisible(false);
        deshabilitarBotonesMarca();
        textFieldRutIngresoManual.setText("");
        estadoProcesoActual = "ESTADO INICIAL";
    }

    /**
     * Formats the mark's own calendar in that calendar's zone, so the shown time is the store time
     * recorded in the mark. A null calendar shows no message, but the 10-second reset is still
     * scheduled.
     */
    private void mostrarFeedbackMarca(boolean esEntrada, Calendar fecha) {
        lblTituloUsuario.setText("");
        lblNombreUsuario.setText("");
        lblRutUsuario.setVisible(false);

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        if (fecha != null) {
            fmt.setTimeZone(fecha.getTimeZone());

            String fechaHora = fmt.format(fecha.getTime());
            Color colorBase = COLOR_SUCCESS;
            String textoTipo = esEntrada ? "ENTRADA" : "SALIDA";

            panelStatusFeedback.setVisible(true);
            panelStatusFeedback.setBackground(UiKit.SUCCESS_SOFT);
            lblFeedbackText.setForeground(colorBase);
            lblFeedbackText.setText("<html><center>MARCA DE <b>" + textoTipo + "</b> REGISTRADA" + "<br>"
                    + "<span style='font-size:18px; font-weight:bold'>" + fechaHora + "</span>" + "</center></html>");
            lblFeedbackIcon.setIcon(imageGreenLightSmall);
        }
        programarResetUI(10000);
    }

    // =========================================================================
    // WRAPPERS HACIA AppLogic
    // =========================================================================
    public void realizarBackupsLocales() {
        // These wrappers do nothing when logic is null, and otherwise hand the current lists,
        // store or mark to AppLogic.
        if (logic != null)
            logic.realizarBackupsLocales(userList, fingerprintList, tiendaLector);
    }

    /**
     * Refills the current userList and fingerprintList objects from the local backup.
     */
    public void cargarDatosDesdeBackup() {
        if (logic != null)
            logic.cargarDatosDesdeBackup(userList, fingerprintList);
    }

    public void agregaMarcaContingencia(Attendance m) {
        if (logic != null)
            logic.agregaMarcaContingencia(m);
    }

    /**
     * Sends the marks queued while offline. The reconnect task calls it before
     * procesarEmailsContingencia.
     */
    public void procesarMarcasContingencia() {
        if (logic != null)
            logic.procesarMarcasContingencia();
    }

    public void procesarEmailsContingencia() {
        if (logic != null)
            logic.procesarEmailsContingencia();
    }

    private void enviarMailAutorizacionMarcaManual(Attendance tmpMarca, String horaPC) {
        if (logic != null)
            logic.enviarMailAutorizacionMarcaManual(tmpMarca, horaPC);
    }

    // =========================================================================
    // REGISTRO MARCA (Lógica Negocio)
    // =========================================================================
    public boolean registrarMarca(int usuario, int sentido, Calendar tmpCalStaffSincronizada) {

        // Una version bajo la minima no registra marcas.
        if (versionBloqueada) {
            // A blocked version returns false before any mark is built, so nothing is queued,
            // logged locally or shown.
            logger.info("Marca rechazada: la version " + versionString + " esta bloqueada por version minima");
            return false;
        }

        // Normally this is the snapshot taken at identification. Without one, the PC clock in its
        // default zone is used.
        if (tmpCalStaffSincronizada == null)
            tmpCalStaffSincronizada = Calendar.getInstance();

        User tmpUsu = userList.get(String.valueOf(usuario));
        // A reload may have dropped the user since the match; the mark is still kept, without the
        // user's store.
        Attendance tempMarca = new Attendance(usuario, tmpCalStaffSincronizada, sentido, idCliente,
                tmpUsu != null ? tmpUsu.getIdStore() : null, tiendaLector);

        // The source and authorized values come from loginMode. Fingerprint marks are authorized
        // (1), while password marks start unauthorized (0) and get a token below.
        tempMarca.setSource(loginMode);
        tempMarca.setAuthorized(loginMode.equals("password") ? 0 : 1);

        if (loginMode.equals("password")) {
            // The token has 30 characters, each drawn with SecureRandom from 36 symbols, which
            // gives 36^30 possible tokens. Its date comes from the PC clock at this moment, passed
            // through Utils.gmtTiendaToGMT with the mark's time zone.
            char[] ch = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            char[] c = new char[30];
            SecureRandom r = new SecureRandom();
            for (int b = 0; b < 30; b++)
                c[b] = ch[r.nextInt(ch.length)];
            tempMarca.setToken(new String(c));
            tempMarca.setDateToken(Utils.gmtTiendaToGMT((new Date()).getTime(), tmpCalStaffSincronizada.getTimeZone()));
        }

        // This runs on the prompt's worker thread, so hiding the prompt is queued to the event
        // thread. Clearing usuarioLogueadoId makes a direction decision that arrives late discard
        // itself.
        estadoProcesoActual = "MARCA CLASIFICADA";
        SwingUtilities.invokeLater(() -> promptMarca.ocultar());
        usuarioLogueadoId = -1;

        tempMarca.setActive(true);

        // Contingency queues the mark locally. Online, the connection is checked again first: a
        // failed check queues the mark and switches to contingency, and a server reply other than
        // "success" also queues it. With sistemaOnline false, the mark is queued.
        if (modoContingencia) {
            agregaMarcaContingencia(tempMarca);
        } else {
            if (sistemaOnline) {
                if (verificaConexionSincrono()) {
                    String result = commonApiObj.add(tempMarca, "attendance", tempMarca.getIdAttendance());
                    // Only a successful online fingerprint mark sends a receipt. Password marks go
                    // through the authorization mail below.
                    if (result.equals("success") && !loginMode.equals("password")) {
                        if (logic != null)
                            logic.enviarComprobanteRegistroMarca(
                                    tmpUsu, sentido, new Date(tempMarca.getDate().longValue()),
                                    tempMarca.getCRC());
                    } else if (!result.equals("success")) {
                        agregaMarcaContingencia(tempMarca);
                    }
                } else {
                    agregaMarcaContingencia(tempMarca);
                    iniciarModoContingencia();
                }
            } else {
                agregaMarcaContingencia(tempMarca);
            }
        }

        // Fingerprint marks keep the user, direction, time and CRC of the last mark. Password
        // marks instead mail an authorization request while online.
        if (!loginMode.equals("password")) {
            usuarioComprobante = tmpUsu;
            sentidoComprobante = sentido;
            dateComprobante = tmpCalStaffSincronizada.getTime();
            crcComprobante = tempMarca.getCRC();
        } else {
            if (!modoContingencia)
                enviarMailAutorizacionMarcaManual(tempMarca, "false");
        }

        // Historial local de la marca.
        try {
            // The local history records every mark, whatever the server result. A history failure
            // is only logged, so the mark still counts as registered.
            activityLog.registrar(new ActivityEntry(
                    tempMarca.getRut(),
                    tmpUsu != null ? tmpUsu.getName() : "",
                    tempMarca.getDate().longValue(),
                    tempMarca.getType(),
                    loginMode));
            refrescarActividad();
        } catch (Exception e) {
            logger.error("Error historial local de marcas: " + e);
        }

        final Calendar finalCal = tmpCalStaffSincronizada;
        // ENTRADA is shown as entry; any other value is shown as exit.
        SwingUtilities.invokeLater(() -> mostrarFeedbackMarca(sentido == ActivityEntry.ENTRADA, finalCal));
        // True means the mark was accepted, either sent to the server or queued locally.
        return true;
    }

    /**
     * Runs on the event thread through invokeAndWait. It builds the tray icon, the frame with
     * header, card, recent activity and footer, the menus and the global key shortcuts. It then
     * fills the footer, starts every periodic task and maximizes the window.
     */
    private void initialize() {
        // --- ICONOS ---
        Image imgRed = new ImageIcon(getClass().getResource("/img/red_light.png")).getImage().getScaledInstance(20,
                20, Image.SCALE_SMOOTH);
        Image imgGreen = new ImageIcon(getClass().getResource("/img/green_light.png")).getImage().getScaledInstance(20,
                20, Image.SCALE_SMOOTH);
        imageRedLightSmall = new ImageIcon(imgRed);
        imageGreenLightSmall = new ImageIcon(imgGreen);

        // The same image serves as the tray icon and as the window icon.
        Image imageTrayIcon = new ImageIcon(getClass().getResource("/img/tray_icon.png")).getImage();

        // --- CONFIGURACIÓN DEL POPUP MENU ---
        popup = new PopupMenu();
        // The icon exists from the start but is added to the tray only when the window is closed.
        trayIcon = new TrayIcon(imageTrayIcon, "Staff Attendance", popup);
        trayIcon.setImageAutoSize(true);

        trayIcon.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                // A double press restores the window maximized and takes the icon back out of the
                // tray.
                if (e.getClickCount() >= 2) {
                    frame.setVisible(true);
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                    tray.remove(trayIcon);
                }
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
            }
        });

        MenuItem defaultItem = new MenuItem("Abrir Panel Principal");
        defaultItem.addActionListener(e -> {
            frame.setVisible(true);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            tray.remove(trayIcon);
        });
        popup.add(defaultItem);
        MenuItem exitItem = new MenuItem("Salir de la Aplicación");
        // Exit through the tray goes through cerrarApp, so the reader is stopped and, when online,
        // the server is told it disconnected.
        exitItem.addActionListener(e -> cerrarApp());
        popup.add(exitItem);

        // No user is identified when the UI first appears.
        usuarioLogueadoId = -1;

        // --- VENTANA PRINCIPAL ---
        frame = new JFrame();
        frame.setTitle("Staff Attendance v" + versionString);
        frame.setIconImage(imageTrayIcon);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().setBackground(COLOR_BG_MAIN);
        // Closing the window hides it to the tray through windowClosing. On a platform without a
        // tray, the close request does nothing.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // --- 1. HEADER (Logo + Info) ---
        JPanel panelHeader = new JPanel(new BorderLayout());
        panelHeader.setBackground(Color.WHITE);
        panelHeader.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiKit.LINE),
                new EmptyBorder(10, 20, 10, 20))); // Linea sutil inferior

        // Logo
        JLabel lblLogo = new JLabel();
        ImageIcon logoIcon = new ImageIcon(getClass().getResource("/img/staffattendance.png"));
        Image imgLogo = logoIcon.getImage().getScaledInstance(100, 60, Image.SCALE_SMOOTH);
        lblLogo.setIcon(new ImageIcon(imgLogo));
        panelHeader.add(lblLogo, BorderLayout.WEST);

        // Reloj y Fecha
        JPanel panelInfo = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        panelInfo.setOpaque(false);

        lblHoraActual = new JLabel("00:00:00", SwingConstants.RIGHT);
        lblHoraActual.setFont(UiKit.bold(20));
        lblHoraActual.setForeground(COLOR_TEXT_DARK);
        lblHoraActual.setAlignmentX(RIGHT_ALIGNMENT);

        lblFechaActual = new JLabel("", SwingConstants.RIGHT);
        lblFechaActual.setFont(UiKit.regular(12));
        lblFechaActual.setForeground(UiKit.MUTED);
        lblFechaActual.setAlignmentX(RIGHT_ALIGNMENT);

        // Panel vertical para reloj/fecha
        JPanel panelReloj = new JPanel();
        panelReloj.setOpaque(false);
        panelReloj.setLayout(new BoxLayout(panelReloj, BoxLayout.Y_AXIS));
        panelReloj.add(lblHoraActual);
        panelReloj.add(lblFechaActual);

        // Estado de conexion con el servidor: chip con texto, nunca solo color.
        lblConnectionStatus = new UiKit.Chip("EN LÍNEA", UiKit.SUCCESS_SOFT, UiKit.SUCCESS);
        // The chip is created with online colours and then repainted for the current flag.
        // pintarEstadoConexion ignores calls made while the chip is still null.
        pintarEstadoConexion(!modoContingencia);

        panelInfo.add(lblConnectionStatus);
        panelInfo.add(panelReloj);
        panelHeader.add(panelInfo, BorderLayout.EAST);

        // --- BANNER DE ACTUALIZACION ---
        // Oculto hasta que una revision encuentre una version nueva.
        bannerActualizacion = new UpdateBanner();

        // Cabecera + banner agrupados en un bloque, separados del area de marca.
        JPanel zonaSuperior = new JPanel();
        zonaSuperior.setOpaque(false);
        zonaSuperior.setLayout(new BoxLayout(zonaSuperior, BoxLayout.Y_AXIS));
        panelHeader.setAlignmentX(CENTER_ALIGNMENT);
        bannerActualizacion.setAlignmentX(CENTER_ALIGNMENT);
        zonaSuperior.add(panelHeader);
        zonaSuperior.add(bannerActualizacion);
        frame.add(zonaSuperior, BorderLayout.NORTH);

        // --- 2. CENTER CONTENT (Card Principal) ---
        // Fondo decorado de UiKit; la tarjeta blanca lo aisla del contenido.
        UiKit.Fondo panelCenterContainer = new UiKit.Fondo(new GridBagLayout(), 0.70f);
        // Column 0 holds the card. The recent-activity panel goes in column 1 to its right.
        GridBagConstraints gbcCard = new GridBagConstraints();
        gbcCard.gridx = 0;
        gbcCard.gridy = 0;
        gbcCard.anchor = GridBagConstraints.NORTH;
        gbcCard.insets = new Insets(24, 0, 24, 0);

        // Crear Card (UiKit card con padding homogéneo)
        JPanel mainCard = UiKit.card(null, 28, 40, 24, 40);
        mainCard.setLayout(new BoxLayout(mainCard, BoxLayout.Y_AXIS));
        // Fixed preferred size of the card, 620x520.
        mainCard.setPreferredSize(new Dimension(620, 520));

        // Contenido de la Card

        // nombre en etiqueta
        lblTituloUsuario = new JLabel("Coloque su huella en el lector", SwingConstants.CENTER);
        lblTituloUsuario.setFont(UiKit.regular(17));
        lblTituloUsuario.setForeground(COLOR_TEXT_LIGHT);
        lblTituloUsuario.setAlignmentX(CENTER_ALIGNMENT);

        lblNombreUsuario = new JLabel("", SwingConstants.CENTER);
        lblNombreUsuario.setFont(UiKit.bold(26));
        lblNombreUsuario.setForeground(UiKit.INK);
        lblNombreUsuario.setAlignmentX(CENTER_ALIGNMENT);

        lblRutUsuario = new JLabel("", SwingConstants.CENTER);
        lblRutUsuario.setFont(UiKit.regular(14));
        lblRutUsuario.setForeground(COLOR_TEXT_LIGHT);
        lblRutUsuario.setAlignmentX(CENTER_ALIGNMENT);
        lblRutUsuario.setVisible(false);

        // Imagen Huella
        lbl_huella = new JLabel();
        ImageIcon iconHuella = new ImageIcon(getClass().getResource("/img/huella.png"));
        Image imgHuella = iconHuella.getImage().getScaledInstance(120, 120, Image.SCALE_SMOOTH);
        lbl_huella.setIcon(new ImageIcon(imgHuella));
        lbl_huella.setAlignmentX(CENTER_ALIGNMENT);

        // Panel Status Feedback (Mensajes de exito/error)
        panelStatusFeedback = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        panelStatusFeedback.setOpaque(true);
        panelStatusFeedback.setBackground(Color.WHITE);
        panelStatusFeedback.setVisible(false);
        panelStatusFeedback.setAlignmentX(CENTER_ALIGNMENT);
        panelStatusFeedback.setBorder(new EmptyBorder(5, 5, 5, 5));

        lblFeedbackIcon = new JLabel();
        lblFeedbackText = new JLabel("", SwingConstants.CENTER);
        lblFeedbackText.setFont(UiKit.bold(16));

        panelStatusFeedback.add(lblFeedbackIcon);
        panelStatusFeedback.add(lblFeedbackText);

        // Panel de marca: registra la marca con el sentido elegido, en otro hilo.
        promptMarca = new MarkPromptPanel(sentido -> {
            if (resetTimer != null && resetTimer.isRunning())
                resetTimer.stop();
            final Calendar horaMarca = dateStaffSincronizadaSnapshot;
            final int usuario = usuarioLogueadoId;
            new Thread(() -> {
                registrarMarca(usuario, sentido, horaMarca);
            }).start();
        });
        promptMarca.setAlignmentX(CENTER_ALIGNMENT);

        // Aviso de que el sistema deduce el sentido solo.
        lblHintAuto = UiKit.label("La aplicación detecta sola si corresponde entrada o salida", Font.PLAIN,
                12, UiKit.MUTED);
        lblHintAuto.setAlignmentX(CENTER_ALIGNMENT);

        // Panel Login Manual (Secundario)
        JPanel panelManual = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 6)) {
            // Si la fila no cabe en el ancho de la tarjeta, el botón baja a una segunda fila
            // y el alto la incluye.
            @Override
            public Dimension getPreferredSize() {
                // Example: a card 620 wide with insets summing to 80 leaves 540. A 600-wide row
                // then wraps, and the height grows by the button's preferred 38 plus 6, that is
                // 44.
                Dimension d = super.getPreferredSize();
                Container tarjeta = getParent();
                if (tarjeta != null && tarjeta.getWidth() > 0 && d.width > tarjeta.getWidth()
                        - tarjeta.getInsets().left - tarjeta.getInsets().right)
                    d.height += btnIngresoManual.getPreferredSize().height + 6;
                return d;
            }
        };
        panelManual.setOpaque(false);
        panelManual.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.LINE),
                new EmptyBorder(12, 0, 0, 0)));
        // Limitar altura máxima (dos filas)
        panelManual.setMaximumSize(new Dimension(Integer.MAX_VALUE, 115));

        // campo de rut
        textFieldRutIngresoManual = UiKit.campoTexto(12, "Ej: 12345678");
        btnIngresoManual = new ModernButton("Ingresar", COLOR_PRIMARY, Color.WHITE);
        btnIngresoManual.setPreferredSize(new Dimension(110, 38));

        btnIngresoManual.addActionListener(e -> logicaIngresoManual());

        // Enter en el campo: mismo ingreso manual. Cualquier otra tecla frena el
        // reset de la pantalla mientras el usuario escribe.
        textFieldRutIngresoManual.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
            }

            // Enter triggers the same action as the button. Any other key stops a pending reset so
            // the screen is not cleared while typing.
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    btnIngresoManual.doClick();
                } else if (resetTimer != null && resetTimer.isRunning()) {
                    resetTimer.stop();
                }
            }
        });

        JLabel lblIngresoManual = UiKit.label("¿Problemas con la huella? Ingrese su RUT:", Font.PLAIN, 12,
                UiKit.MUTED);

        panelManual.add(lblIngresoManual);
        panelManual.add(textFieldRutIngresoManual);
        panelManual.add(btnIngresoManual);

        // Ensamblar Card (Orden Vertical)
        mainCard.add(Box.createVerticalGlue());
        mainCard.add(lblTituloUsuario);
        mainCard.add(lblNombreUsuario);
        mainCard.add(lblRutUsuario);
        mainCard.add(Box.createVerticalStrut(15));
        mainCard.add(lbl_huella);
        mainCard.add(Box.createVerticalStrut(10));
        mainCard.add(panelStatusFeedback);
        mainCard.add(Box.createVerticalStrut(15));
        mainCard.add(promptMarca);
        mainCard.add(lblHintAuto);
        mainCard.add(Box.createVerticalGlue());
        mainCard.add(panelManual);

        // Agregar Card al centro
        panelCenterContainer.add(mainCard, gbcCard);

        // --- 3. ACTIVIDAD RECIENTE (a la derecha de la tarjeta) ---
        panelActividad = new RecentActivityPanel();
        // Column 1, top-aligned, with a 24-pixel gap from the card.
        GridBagConstraints gbcActividad = new GridBagConstraints();
        gbcActividad.gridx = 1;
        gbcActividad.gridy = 0;
        gbcActividad.insets = new Insets(24, 24, 24, 0);
        gbcActividad.anchor = GridBagConstraints.NORTH;
        panelCenterContainer.add(panelActividad, gbcActividad);
        // Filled right away from the local history, so earlier marks show before any new capture.
        refrescarActividad();

        frame.add(panelCenterContainer, BorderLayout.CENTER);

        // --- 4. FOOTER (Info Técnica) ---
        JPanel panelFooter = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelFooter.setBackground(UiKit.LINE);
        panelFooter.setBorder(new EmptyBorder(5, 10, 5, 10));

        // The reader id and type are already known here, because detectarHardware ran before
        // initialize.
        lblLectorId = new JLabel("Lector: " + idReader + " (" + readerType + ")");
        lblLectorId.setFont(UiKit.regular(11));
        lblLectorId.setForeground(UiKit.INK_SOFT);

        lblTiendaLector = new JLabel(" | Tienda: --");
        lblTiendaLector.setFont(UiKit.regular(11));
        lblTiendaLector.setForeground(UiKit.INK_SOFT);

        lblCliente = new JLabel(" | Cliente: --");
        lblCliente.setFont(UiKit.regular(11));
        lblCliente.setForeground(UiKit.INK_SOFT);

        lblModoContingencia = new JLabel("");

        panelFooter.add(lblLectorId);
        panelFooter.add(lblTiendaLector);
        panelFooter.add(lblCliente);
        panelFooter.add(lblModoContingencia);

        // Identidad del kiosco a la izquierda; a la derecha, la certificacion
        // de la Direccion del Trabajo.
        JPanel panelPie = new JPanel(new BorderLayout());
        panelPie.setBackground(UiKit.LINE);
        panelPie.add(panelFooter, BorderLayout.WEST);
        JLabel lblCertificacion = UiKit.label(UiKit.CERTIFICACION_DT_CORTA, Font.BOLD,
                11, UiKit.SUCCESS);
        lblCertificacion.setToolTipText(UiKit.CERTIFICACION_DT_DETALLE);
        lblCertificacion.setBorder(new EmptyBorder(5, 10, 5, 16));
        panelPie.add(lblCertificacion, BorderLayout.EAST);
        frame.add(panelPie, BorderLayout.SOUTH);

        // --- MENU BAR ---
        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);

        JMenu mnAdministracion = new JMenu("Administración");
        mnAdministracion.setMnemonic(KeyEvent.VK_A);
        menuBar.add(mnAdministracion);

        JMenuItem mntmEnrolar = new JMenuItem("Enrolar huella", KeyEvent.VK_E);
        mntmEnrolar.setIcon(UiKit.icono(UiKit.Glifo.HUELLA));
        mntmEnrolar.setActionCommand(ACT_ENROLLMENT);
        // The click reaches actionPerformed with the ACT_ENROLLMENT command.
        mntmEnrolar.addActionListener(this);
        // Disabled only when the menu is built in contingency. actionPerformed also refuses
        // enrollment in contingency, which covers a switch that happens later.
        if (modoContingencia)
            mntmEnrolar.setEnabled(false);
        mnAdministracion.add(mntmEnrolar);

        JMenu mnOpciones = new JMenu("Opciones");
        mnOpciones.setMnemonic(KeyEvent.VK_O);
        menuBar.add(mnOpciones);

        JMenuItem mntmAyuda = new JMenuItem("Centro de ayuda", KeyEvent.VK_A);
        mntmAyuda.setIcon(UiKit.icono(UiKit.Glifo.AYUDA));
        mntmAyuda.addActionListener(
                e -> HelpWindow.mostrar(frame, urlAyuda, versionString));
        mnOpciones.add(mntmAyuda);

        JMenuItem mntmActualizar = new JMenuItem("Buscar actualizaciones", KeyEvent.VK_B);
        mntmActualizar.setIcon(UiKit.icono(UiKit.Glifo.ACTUALIZAR));
        mntmActualizar.addActionListener(e -> buscarActualizacionesManual());
        mnOpciones.add(mntmActualizar);

        JMenuItem mntmAcercaDe = new JMenuItem("Acerca de...", KeyEvent.VK_C);
        mntmAcercaDe.setIcon(UiKit.icono(UiKit.Glifo.INFO));
        // The About data is gathered each time the item is chosen. The support message callback
        // returns false when logic is null.
        mntmAcercaDe.addActionListener(
                e -> AboutDialog.mostrar(frame, datosAcercaDe(), this::buscarActualizacionesManual,
                        texto -> logic != null && logic.enviarComentarioSoporte(
                                texto, AboutDialog.diagnostico(datosAcercaDe()))));
        mnOpciones.add(mntmAcercaDe);

        // --- KEY DISPATCHER (Integración Nativa Teclado) ---
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            // Sees every key event in the application before its component does, including typing
            // in the RUT field. Returning false lets each event continue to normal handling.
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Atajos mientras se espera el sentido: E registra entrada, S salida.
                if (estadoProcesoActual.equals("ESPERANDO CLASIFICACION MARCA") && e.getID() == KeyEvent.KEY_PRESSED) {
                    // Only acts while the prompt is active, so E or S typed elsewhere in the
                    // waiting state does nothing.
                    if (e.getKeyCode() == KeyEvent.VK_E && promptMarca.estaActivo())
                        promptMarca.registrarDirecto(ActivityEntry.ENTRADA);
                    if (e.getKeyCode() == KeyEvent.VK_S && promptMarca.estaActivo())
                        promptMarca.registrarDirecto(ActivityEntry.SALIDA);
                }
                return false;
            }
        });

        // Actualizar labels footer
        lblLectorId.setText("Lector: " + idReader + " (" + readerType + ")");
        // The footer prefers the contingency client, if set, over a server lookup. Without a store
        // record, only the contingency store name can be shown.
        if (readerStoreObject != null) {
            lblTiendaLector.setText(" | Tienda: " + readerStoreObject.getName());
            if (clientContingencia != null) {
                lblCliente.setText(" | Cliente: " + clientContingencia.getCompanyName());
            } else {
                // This server lookup runs on the event thread while the UI is built.
                Client clienteObj = commonApiObj.getCliente(clienteLector);
                if (clienteObj != null)
                    lblCliente.setText(" | Cliente: " + clienteObj.getCompanyName());
            }
        } else if (storeContingencia != null) {
            lblTiendaLector.setText(" | Tienda: " + storeContingencia.getName());
        }

        // Needed because iniciarModoContingencia may run before this label exists, as it can
        // during the startup dialog.
        if (modoContingencia) {
            lblModoContingencia.setText(" [MODO CONTINGENCIA]");
            lblModoContingencia.setForeground(COLOR_DANGER);
        }

        // "Now" is taken in the America/Santiago zone, and the daily reload and time-zone slots
        // are computed from it.
        iniciarTimersCompletos(ZonedDateTime.now(ZoneId.of("America/Santiago")));

        // Hides the window to the tray with a notice. Any tray error is ignored and the window
        // stays open.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                if (SystemTray.isSupported()) {
                    try {
                        tray = SystemTray.getSystemTray();
                        tray.add(trayIcon);
                        trayIcon.displayMessage("Staff Attendance", "Ejecutándose en segundo plano",
                                TrayIcon.MessageType.INFO);
                        frame.setVisible(false);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The frame starts maximized. main makes it visible once the constructor returns.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        estadoProcesoActual = "ESTADO INICIAL";

        // The startup info log is sent 5 seconds later from its own thread, so building the UI
        // does not wait on the network.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                insertAppErrorLog("INFO", "Inicio aplicación", 0, idReader, tiendaLector, usuarioLogueadoId);
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * A single pool of 10 threads runs every recurring task. These are the 1-second clock, the
     * reader ping, five daily reloads, the online and contingency checks, the 03:05 time-zone
     * refresh and the 6-hourly update check. The ping and the reloads are scheduled only if the
     * app starts online.
     */
    private void iniciarTimersCompletos(ZonedDateTime now) {
        ScheduledThreadPoolExecutor tareasPeriodicas = new ScheduledThreadPoolExecutor(10);
        // Each tick recomputes store time from the server base plus monotonic elapsed time, shows
        // it, and publishes it as dateStaffSincronizada.
        Runnable sincronizarTimerTask = new Runnable() {
            public void run() {
                // Skipped until cargarDatosIniciales has set tiempoInicial, since the elapsed time
                // would be meaningless before that.
                if (tiempoInicial > 0) {
                    try {
                        if (timezoneUpdated) {
                            forceTimezoneUpdate();
                        }
                        // Example: a base of 08:00:00.000 and 90,500 ms elapsed give 08:01:30.5,
                        // shown as 08:01:30 in the store's zone.
                        long tiempoActual = System.nanoTime() / 1_000_000;
                        long tiempoTranscurrido = tiempoActual - tiempoInicial;
                        if (dateStaff == null)
                            dateStaff = Calendar.getInstance();
                        Date dateActualCalculado = new Date(
                                dateStaff.getTimeInMillis() + tiempoTranscurrido);
                        SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");
                        formatoHora.setTimeZone(dateStaff.getTimeZone());
                        lblHoraActual.setText(formatoHora.format(dateActualCalculado));

                        SimpleDateFormat formatoFecha = new SimpleDateFormat("EEEE d 'de' MMMM yyyy",
                                new Locale("es", "CL"));
                        formatoFecha.setTimeZone(dateStaff.getTimeZone());
                        String fechaTexto = formatoFecha.format(dateActualCalculado);
                        // The first character is upper-cased because the Spanish day name is
                        // formatted in lower case.
                        lblFechaActual
                                .setText(fechaTexto.substring(0, 1).toUpperCase() + fechaTexto.substring(1));

                        // A new Calendar is assigned on every tick, which keeps earlier snapshots
                        // unchanged.
                        dateStaffSincronizada = Calendar.getInstance(dateStaff.getTimeZone());
                        dateStaffSincronizada.setTimeInMillis(dateActualCalculado.getTime());
                    } catch (Exception e) {
                        // On any error the published time falls back to the PC clock.
                        dateStaffSincronizada = Calendar.getInstance();
                    }
                }
            }
        };
        // Every second, with the first run one second after scheduling.
        tareasPeriodicas.scheduleAtFixedRate(sincronizarTimerTask, 1_000, 1_000, TimeUnit.MILLISECONDS);

        // Ping a endpoint de lector
        Runnable readerPingTask = () -> {
            // Fetches the Reader record, stamps it with the store time, the local IP and the
            // version, marks it connected, and sends it from another thread. A null record or
            // clock throws here and is only logged.
            try {
                InetAddress inetAddress = InetAddress.getLocalHost();
                Reader r = commonApiObj.getReaderById(idReader);
                r.setLastPing(Utils.gmtTiendaToGMT(dateStaffSincronizada.getTimeInMillis(), dateStaff.getTimeZone()));
                r.setIpLastPing(inetAddress.getHostAddress());
                r.setLastVersion(versionString);
                r.setConnected(true);

                // Enviar ping
                new Thread(() -> {
                    commonApiObj.add(r, "reader", idReader);
                }).start();

            } catch (Exception e) {
                logger.info("Error reader ping: " + e.getMessage());
            }
        };
        // Runs 10 seconds after start and then every 5 minutes, only when the app started online.
        if (!modoContingencia)
            tareasPeriodicas.scheduleAtFixedRate(readerPingTask, 10_000, 300_000, TimeUnit.MILLISECONDS);

        Random r = new Random();
        int low = 1;
        int high = 50;
        // nextInt(49) gives 0 to 48, and adding 1 gives minute 1 to 49. All five reload slots
        // share this minute, for example 04:17, 11:17, 15:17, 17:17 and 23:17.
        int randomMinuteDelay = r.nextInt(high - low) + low;
        ZonedDateTime nextRun4AM = now.withHour(4).withMinute(randomMinuteDelay).withSecond(0);
        // A slot already passed today moves to tomorrow. At exactly the slot time the delay is 0
        // and the reload runs at once.
        if (now.compareTo(nextRun4AM) > 0)
            nextRun4AM = nextRun4AM.plusDays(1);
        long initialDelay4AM = Duration.between(now, nextRun4AM).getSeconds();

        ZonedDateTime nextRun11AM = now.withHour(11).withMinute(randomMinuteDelay).withSecond(0);
        if (now.compareTo(nextRun11AM) > 0)
            nextRun11AM = nextRun11AM.plusDays(1);
        long initialDelay11AM = Duration.between(now, nextRun11AM).getSeconds();

        ZonedDateTime nextRun15PM = now.withHour(15).withMinute(randomMinuteDelay).withSecond(0);
        if (now.compareTo(nextRun15PM) > 0)
            nextRun15PM = nextRun15PM.plusDays(1);
        long initialDelay15PM = Duration.between(now, nextRun15PM).getSeconds();

        ZonedDateTime nextRun17PM = now.withHour(17).withMinute(randomMinuteDelay).withSecond(0);
        if (now.compareTo(nextRun17PM) > 0)
            nextRun17PM = nextRun17PM.plusDays(1);
        long initialDelay17PM = Duration.between(now, nextRun17PM).getSeconds();

        ZonedDateTime nextRun23PM = now.withHour(23).withMinute(randomMinuteDelay).withSecond(0);
        if (now.compareTo(nextRun23PM) > 0)
            nextRun23PM = nextRun23PM.plusDays(1);
        long initialDelay23PM = Duration.between(now, nextRun23PM).getSeconds();

        // Errors are logged only. A failed load may itself switch to contingency inside
        // loadUsersAndFingerprints.
        Runnable reloadUsersTask = () -> {
            try {
                loadUsersAndFingerprints();
            } catch (Exception e) {
                logger.info("Error recarga usuarios: " + e.getMessage());
            }
        };
        // Each reload repeats every 24 hours from its first slot. They are only scheduled when the
        // app starts online.
        if (!modoContingencia) {
            tareasPeriodicas.scheduleAtFixedRate(reloadUsersTask, initialDelay4AM, TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);
            tareasPeriodicas.scheduleAtFixedRate(reloadUsersTask, initialDelay11AM, TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);
            tareasPeriodicas.scheduleAtFixedRate(reloadUsersTask, initialDelay15PM, TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);
            tareasPeriodicas.scheduleAtFixedRate(reloadUsersTask, initialDelay17PM, TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);
            tareasPeriodicas.scheduleAtFixedRate(reloadUsersTask, initialDelay23PM, TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);
        }

        // Every 3 minutes, starting 10 seconds after scheduling. While online, any result other
        // than 11 switches to contingency.
        Runnable checkConexionOnlineTask = () -> {
            if (!modoContingencia) {
                Integer connected = commonApiObj.checkSimpleQuery();
                if (connected != 11)
                    iniciarModoContingencia();
            }
        };
        tareasPeriodicas.scheduleAtFixedRate(checkConexionOnlineTask, 10_000, 180_000, TimeUnit.MILLISECONDS);

        // Every 30 seconds while in contingency. On reconnection it clears both flags, then sends
        // the queued marks and emails on a worker thread, asks for a restart and exits. Otherwise
        // it keeps the offline chip.
        Runnable checkConexionContingenciaTask = () -> {
            if (modoContingencia) {
                Integer connected = commonApiObj.checkSimpleQuery();
                if (connected == 11) {
                    sistemaOnline = true;
                    pintarEstadoConexion(true);
                    modoContingencia = false;
                    new Thread(() -> {
                        procesarMarcasContingencia();
                        procesarEmailsContingencia();
                        try {
                            MessageBox.Warning("Conexión detectada. Reinicie la aplicación.");
                            cerrarApp();
                        } catch (Exception e) {
                        }
                    }).start();
                } else {
                    sistemaOnline = false;
                    pintarEstadoConexion(false);
                }
            }
        };
        tareasPeriodicas.scheduleAtFixedRate(checkConexionContingenciaTask, 10_000, 30_000, TimeUnit.MILLISECONDS);

        // The first refresh is at 03:05 local time. At exactly 03:05, !isAfter pushes it to the
        // next day.
        ZonedDateTime nextRunTz = now.withHour(3).withMinute(5).withSecond(0);
        if (!nextRunTz.isAfter(now))
            nextRunTz = nextRunTz.plusDays(1);
        long timezoneUpdateDelay = Duration.between(now, nextRunTz).getSeconds();
        // Only raises the flag. The actual server read happens on the next clock tick.
        tareasPeriodicas.scheduleAtFixedRate(() -> {
            timezoneUpdated = true;
        }, timezoneUpdateDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);

        // actualizaciones: primera revision a los 15 segundos del arranque, despues
        // cada 6 horas.
        tareasPeriodicas.scheduleAtFixedRate(() -> revisarActualizaciones(), 15, TimeUnit.HOURS.toSeconds(6),
                TimeUnit.SECONDS);

        // Safety checks
        new Thread(() -> {
            // Ten seconds after start, it publishes the PC clock if the clock task has not
            // produced a store time yet.
            try {
                Thread.sleep(10000);
                if (dateStaffSincronizada == null) {
                    dateStaffSincronizada = Calendar.getInstance();
                }
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Stops capture first so enrollment can use the reader. It reloads the store's users and
     * fingerprints and preloads their templates off the event thread behind a loading window. It
     * then opens enrollment on the event thread only if there are active users. Afterwards it
     * reloads again and restarts capture on another thread.
     */
    private void abrirEnrolamiento() {
        // El lector se libera primero. La precarga de nomina y huellas puede
        // tardar, asi que se hace fuera del EDT con una ventana de "cargando"
        // mientras se prepara todo el enrolamiento.
        LoadingWindow.mostrar(frame,
                "Preparando el enrolamiento...");
        final long inicio = System.currentTimeMillis();
        new Thread(() -> {
            boolean hayUsuarios = false;
            try {
                // Capture stops here, and only the restart thread at the end turns it back on.
                activeReader.stopReader();
                // Precarga con la tienda del lector.
                long t0 = System.currentTimeMillis();
                loadUsersAndFingerprints();
                logger.info("Enrolamiento: nomina y huellas de la tienda en " + (System.currentTimeMillis() - t0) + " ms");
                // Enrollment is skipped when the reload leaves no active users.
                hayUsuarios = userList != null && userList.getAll() != null && !userList.getAll().isEmpty();
                if (hayUsuarios) {
                    // Precarga de las huellas ya registradas de los colaboradores.
                    LoadingWindow.actualizar("Cargando huellas ya registradas...");
                    long t1 = System.currentTimeMillis();
                    // Each reader type has its own preload for its enrollment screen.
                    if (activeReader instanceof DpReaderImpl) {
                        Enrollment.precargar(commonApiObj, tiendaLector, userList, fingerprintList);
                    } else if (activeReader instanceof ZkReaderImpl) {
                        ZkEnrollment.precargar(commonApiObj, tiendaLector, userList, fingerprintList);
                    }
                    logger.info("Enrolamiento: precarga de colaboradores en " + (System.currentTimeMillis() - t1) + " ms");
                }
            } catch (Exception e) {
                logger.error("Error preparando el enrolamiento: " + e);
            }
            final boolean abrir = hayUsuarios;
            // The loading window and the enrollment screen are handled on the event thread.
            SwingUtilities.invokeLater(() -> {
                try {
                    if (abrir) {
                        LoadingWindow
                                .actualizar("Abriendo el lector...");
                        mostrarVentanaEnrolamiento();
                    } else {
                        LoadingWindow.cerrar();
                        MessageBox.Warning("No hay colaboradores activos en esta tienda.");
                    }
                } catch (Exception e) {
                    logger.error("Error abriendo el enrolamiento: " + e);
                } finally {
                    // The finally closes the loading window whether the screen opened, was refused
                    // or failed.
                    LoadingWindow.cerrar();
                    logger.info("Enrolamiento: pantalla cerrada, ciclo completo en " + (System.currentTimeMillis() - inicio) + " ms");
                }
                // Retomar la captura para marcaje fuera del EDT: la reapertura
                // del lector tambien lleva sus esperas.
                new Thread(() -> {
                    // The lists are reloaded so fingerprints just enrolled can be matched. Then
                    // the reader is reopened and capture resumes with this panel as listener.
                    try {
                        loadUsersAndFingerprints();
                        activeReader.open();
                        activeReader.startCapture(this);
                    } catch (Exception e) {
                        logger.error("Error retomando la captura: " + e);
                    }
                }, "retomar-lector").start();
            });
        }, "preparar-enrolamiento").start();
    }

    /**
     * For DpReaderImpl, the native reader is obtained by calling a method named getReader
     * reflectively, and enrollment runs on it. Any failure there only shows a warning. For
     * ZkReaderImpl, the store, users and fingerprints are handed over directly.
     */
    private void mostrarVentanaEnrolamiento() {
        if (activeReader instanceof DpReaderImpl) {
            Enrollment.setTiendaLector(tiendaLector);
            try {
                Method m = activeReader.getClass().getDeclaredMethod("getReader");
                com.digitalpersona.uareu.Reader nativeReader = (com.digitalpersona.uareu.Reader) m
                        .invoke(activeReader);
                Enrollment.Run(nativeReader, commonApiObj);
            } catch (Exception ex) {
                MessageBox.Warning("Error al iniciar enrolamiento DP: " + ex.getMessage());
            }
        } else if (activeReader instanceof ZkReaderImpl) {
            ZkEnrollment.setTiendaLector(tiendaLector);
            ZkEnrollment.setUsers(userList);
            ZkEnrollment.setFingerprints(fingerprintList);
            ZkEnrollment.Run((ZkReaderImpl) activeReader, commonApiObj);
        }
    }

    /** Pide la clave de enrolamiento del cliente antes de abrir el modal. */
    private boolean autorizarEnrolamiento() {
        // Gets the client's name for the dialog, ignoring lookup errors. It then lets the dialog
        // validate the typed password on the server with idCliente, or with clienteLector when
        // idCliente is empty. Any exception counts as refusal.
        try {
            String nombreCliente = "";
            try {
                Client c = commonApiObj.getCliente(clienteLector);
                if (c != null && c.getCompanyName() != null)
                    nombreCliente = c.getCompanyName();
            } catch (Exception ignored) {
            }
            final String idCli = (idCliente != null && !idCliente.isEmpty()) ? idCliente : clienteLector;
            boolean ok = EnrollmentPasswordDialog.pedir(frame, nombreCliente,
                    clave -> commonApiObj.validarClaveEnrolamiento(idCli, clave));
            if (!ok)
                logger.info("Enrolamiento cancelado: clave de enrolamiento no validada (cliente " + idCli + ")");
            return ok;
        } catch (Exception e) {
            logger.error("No se pudo validar la clave de enrolamiento: " + e);
            MessageBox.Warning("No se pudo validar la clave de enrolamiento.");
            return false;
        }
    }

    /** Revision silenciosa en background de versiones nuevas. */
    private void revisarActualizaciones() {
        // Runs on a scheduler thread. A null result means no newer release. A blocking release
        // locks the kiosk, and any other release only shows the banner.
        try {
            if (updateService == null)
                return;
            UpdateInfo info = updateService.buscarActualizacion();
            if (info == null)
                return;
            actualizacionPendiente = info;
            if (info.bloquea) {
                bloquearPorVersion(info);
            } else {
                bannerActualizacion.mostrar(info, e -> abrirDialogoActualizacion(info));
            }
        } catch (Exception e) {
            logger.info("Revision de actualizaciones: " + e);
        }
    }

    /** Menu "Buscar actualizaciones". */
    private void buscarActualizacionesManual() {
        // Runs the check off the event thread. With no update it confirms the current version. A
        // blocking release locks the kiosk unless already locked. Any other result, including a
        // blocking one when already locked, shows the banner and opens the dialog at once.
        new Thread(() -> {
            UpdateInfo info = updateService != null ? updateService.buscarActualizacion() : null;
            if (info == null) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame,
                        "Staff Attendance " + versionString + " está actualizado.",
                        "Buscar actualizaciones", JOptionPane.INFORMATION_MESSAGE));
            } else if (info.bloquea && !versionBloqueada) {
                // Same block as the periodic check, which opens the dialog itself.
                actualizacionPendiente = info;
                bloquearPorVersion(info);
            } else {
                actualizacionPendiente = info;
                bannerActualizacion.mostrar(info, e -> abrirDialogoActualizacion(info));
                SwingUtilities.invokeLater(() -> abrirDialogoActualizacion(info));
            }
        }, "buscar-updates").start();
    }

    /**
     * Always queued to the event thread, so callers on any thread may use it. The dialog receives
     * cerrarApp to close the app.
     */
    private void abrirDialogoActualizacion(UpdateInfo info) {
        SwingUtilities.invokeLater(() -> {
            try {
                new UpdateDialog(frame, updateService, info, this::cerrarApp, versionString)
                        .setVisible(true);
            } catch (Exception e) {
                logger.error("No se pudo abrir el diálogo de actualización: " + e);
            }
        });
    }

    /**
     * La versión quedó por debajo de la mínima del release: el kiosco se
     * bloquea (no registra marcas) hasta que se actualice.
     */
    private void bloquearPorVersion(UpdateInfo info) {
        // Runs once: later calls return while the flag is set. registrarMarca rejects marks from
        // the moment the flag is true, even before the screen changes.
        if (versionBloqueada)
            return;
        versionBloqueada = true;
        logger.info("Version " + versionString + " bloqueada por minima " + info.minima);
        try {
            // The reader stops so no further captures arrive. A failure to stop is ignored.
            if (activeReader != null)
                activeReader.stopReader();
        } catch (Exception ignored) {
        }
        SwingUtilities.invokeLater(() -> {
            try {
                if (promptMarca != null)
                    promptMarca.ocultar();
                lblTituloUsuario.setText("Actualización obligatoria");
                lblNombreUsuario.setText("");
                lblRutUsuario.setVisible(false);
                panelStatusFeedback.setVisible(true);
                panelStatusFeedback.setBackground(COLOR_BG_ERROR_LIGHT);
                lblFeedbackText.setForeground(COLOR_DANGER);
                lblFeedbackText.setText("<html><center>Esta versión ya no está habilitada.<br>"
                        + "Actualice para volver a marcar.</center></html>");
                lblFeedbackIcon.setIcon(imageRedLightSmall);
                // la identificación manual queda bloqueada igual que la marca
                textFieldRutIngresoManual.setEnabled(false);
                btnIngresoManual.setEnabled(false);
                if (lblHintAuto != null)
                    lblHintAuto.setVisible(false);
            } catch (Exception e) {
                logger.error("Bloqueo por versión: " + e);
            }
            // The update dialog opens after the blocked screen has been painted.
            abrirDialogoActualizacion(info);
        });
    }

    /** Estado actual de la app, para el dialogo Acerca de. */
    private AboutDialog.Info datosAcercaDe() {
        // The client is read back from the footer label by removing its prefix, so it shows "--"
        // if the name was never resolved.
        AboutDialog.Info info = new AboutDialog.Info();
        info.version = versionString;
        info.lectorTipo = readerType;
        info.lectorId = idReader;
        info.tienda = (readerStoreObject != null)
                ? readerStoreObject.getName()
                : tiendaLector;
        info.cliente = (lblCliente != null)
                ? lblCliente.getText().replace(" | Cliente: ", "").trim()
                : clienteLector;
        info.zonaHoraria = (dateStaff != null && dateStaff.getTimeZone() != null)
                ? dateStaff.getTimeZone().getID()
                : "";
        info.carpetaDatos = USER_DIR;
        info.contingencia = modoContingencia;
        info.urlAyuda = urlAyuda;
        return info;
    }

    /**
     * Stops the reader and, when online, reports the disconnect. Errors are ignored and the
     * process always exits with code 0.
     */
    private void cerrarApp() {
        // Cerrar ordenadamente: liberar el lector y avisar desconexion.
        // Ante un error se cierra igual.
        try {
            if (activeReader != null)
                activeReader.stopReader();
            if (!modoContingencia)
                insertReaderDisconnect();
        } catch (Exception ignored) {
        }
        System.exit(0);
    }

    // =========================================================================
    // INGRESO MANUAL (clave)
    // =========================================================================
    public void logicaIngresoManual() {

        // The trimmed text is used directly as a userList key. Keys built from an int have no
        // dots, no check digit and no leading zeros, so "12345678" is found but "12.345.678-5" is
        // not.
        String rutInput = textFieldRutIngresoManual.getText().trim();

        if (userList.exists(rutInput)) {
            User tmpUser = userList.get(rutInput);

            // Dialogo modal centrado y compacto sobre la ventana del kiosco.
            JDialog dialog = new JDialog(frame, "Ingreso por clave", true);
            dialog.setUndecorated(true);
            dialog.setLocationRelativeTo(frame);

            JPanel content = new JPanel(new GridBagLayout());
            content.setBackground(Color.WHITE);
            content.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(UiKit.LINE_STRONG, 1),
                    new EmptyBorder(18, 22, 18, 22)));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(8, 8, 8, 8);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            JLabel lblTitle = UiKit.label("Ingrese su clave", Font.BOLD, 18, UiKit.INK);
            content.add(lblTitle, gbc);

            gbc.gridy++;
            JLabel lblQuien = UiKit.label(tmpUser.getName(), Font.PLAIN, 12, UiKit.MUTED);
            content.add(lblQuien, gbc);

            gbc.gridy++;
            JPasswordField passField = UiKit.campoClave(16, "Clave de Staff Attendance");
            content.add(passField, gbc);

            gbc.gridy++;
            gbc.gridwidth = 1;
            ModernButton btnCancel = new ModernButton("Cancelar", UiKit.INK_SOFT, Color.WHITE);
            btnCancel.setPreferredSize(new Dimension(110, 38));
            btnCancel.addActionListener(e -> dialog.dispose());
            content.add(btnCancel, gbc);

            gbc.gridx = 1;
            ModernButton btnConfirm = new ModernButton("Confirmar", COLOR_PRIMARY, Color.WHITE);
            btnConfirm.setPreferredSize(new Dimension(110, 38));
            ActionListener confirmAction = e -> {
                String passStr = new String(passField.getPassword());
                // The key was found above, so for lists built by loadUsersAndFingerprints it
                // parses as an int. The rest mirrors a fingerprint match, with loginMode
                // "password".
                if (tmpUser.verificaPassword(passStr)) {
                    usuarioLogueadoId = Integer.parseInt(rutInput);
                    loginMode = "password";
                    // Mismo camino que una huella: se registra con la hora vigente
                    // y luego se pide el sentido.
                    dateStaffSincronizadaSnapshot = dateStaffSincronizada;
                    if (resetTimer != null && resetTimer.isRunning())
                        resetTimer.stop();
                    mostrarUsuarioIdentificado(tmpUser.getName(), tmpUser.getRut());
                    habilitarBotonesMarca();
                    textFieldRutIngresoManual.setText("");
                    dialog.dispose();
                } else {
                    // Error legible al lado del campo, no un JOptionPane nativo.
                    UiKit.marcarCampoInvalido(passField, true);
                    passField.setText("");
                    passField.requestFocus();
                }
            };
            btnConfirm.addActionListener(confirmAction);
            // Enter in the password field runs the same confirmation as the button.
            passField.addActionListener(confirmAction); // Enter confirma
            content.add(btnConfirm, gbc);

            dialog.setContentPane(content);
            dialog.pack();
            dialog.setLocationRelativeTo(frame);
            // Focus is requested after the modal dialog has been shown, since setVisible does not
            // return until it closes.
            SwingUtilities.invokeLater(() -> passField.requestFocusInWindow());
            dialog.setVisible(true);

        } else {
            MessageBox.Warning("No se reconoce el rut ingresado");
        }
    }

    // =========================================================================
    // CARGA DATOS
    // =========================================================================
    public void loadUsersAndFingerprints() {
        // Does nothing in contingency. It fetches all fingerprints plus the store's and the
        // client's active users, and builds new lists apart. It then swaps them in under the
        // capture lock. On any failure the old lists stay, and contingency starts only if the
        // connection check also fails.
        if (modoContingencia)
            return;
        try {
            allFingersList = commonApiObj.getAllFingerprints();
            ArrayList<User> storeUsers = commonApiObj.getActiveUsersByStore(tiendaLector);
            ArrayList<User> clientUsers = commonApiObj.getActiveUsersByClient(clienteLector);
            // The new lists are filled apart and put in place at the end, under the lock that a
            // capture holds while it matches, so a capture never sees them half filled.
            UserList usuarios = new UserList();
            LinkedHashMap<String, Finger> huellas = new LinkedHashMap<>();
            // Store users are added first, so a RUT that also appears among client users keeps its
            // store record. For example, RUT 5 in both lists keeps the store entry.
            for (User u : storeUsers) {
                if (!usuarios.exists(String.valueOf(u.getRut())))
                    usuarios.set(String.valueOf(u.getRut()), u);
            }
            for (User u : clientUsers) {
                if (!usuarios.exists(String.valueOf(u.getRut())))
                    usuarios.set(String.valueOf(u.getRut()), u);
            }

            // Each user is compared against every fingerprint. A RUT with several templates
            // contributes all of them, keyed by their Base64 text.
            for (User u : usuarios.getAll().values()) {
                for (Finger f : allFingersList) {
                    if (f.getRut() == u.getRut()) {
                        huellas.put(f.getFingerprint(), f);
                    }
                }
            }
            // The map is refilled in place, so holders of this same object see the new content.
            // userList instead becomes a new object, and holders of the old one keep the old
            // users.
            synchronized (fingerprintList) {
                // The new UserList object replaces the old one. The fingerprint map is refilled in
                // place because it is also the lock object.
                userList = usuarios;
                fingerprintList.clear();
                fingerprintList.putAll(huellas);
            }

            if (activeReader instanceof DpReaderImpl) {
                // Called after every swap when DpReaderImpl is the active reader.
                DpReaderImpl.clearDbCache();
            }

        } catch (Exception e) {
            // On a load error the app switches to contingency only if the server also fails the
            // connection check. Otherwise the lists stay as they were before the load.
            if (!verificaConexionSincrono())
                iniciarModoContingencia();
        }
    }

    // --- HELPERS & LOGS ---
    public void insertReaderDisconnect() {
        // Fetches the reader record, marks it disconnected and sends it back. Any error, including
        // a null record, is ignored.
        if (idReader != null) {
            try {
                Reader r = commonApiObj.getReaderById(idReader);
                r.setConnected(false);
                commonApiObj.add(r, "reader", idReader);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the log record from the type, detail and reader id and pushes it to "log_app_error".
     * It returns true whatever happens to the push.
     */
    public boolean insertAppErrorLog(String type, String detail, int severity, String idReader, String idStore,
            int rut) {
        LogAppError error = new LogAppError();
        error.setDetail(detail);
        error.setIdReader(idReader);
        error.setType(type);
        commonApiObj.push(error, "log_app_error");
        return true;
    }

    /**
     * Same shape as insertAppErrorLog, but pushed to "log_attendance_error".
     */
    public boolean insertErrorLog(String type, String detail, int severity, String idReader, String idStore, int rut) {
        LogAttendanceError error = new LogAttendanceError();
        error.setDetail(detail);
        error.setIdReader(idReader);
        error.setType(type);
        commonApiObj.push(error, "log_attendance_error");
        return true;
    }

    /**
     * One server query. Any result other than 11 counts as offline.
     */
    private boolean verificaConexionSincrono() {
        return (commonApiObj.checkSimpleQuery() == 11);
    }

    /**
     * Sets both flags and repaints the chip, and updates the footer label once it exists. It may
     * run before initialize, from the startup dialog, or from scheduler threads.
     */
    public void iniciarModoContingencia() {
        modoContingencia = true;
        sistemaOnline = false;
        pintarEstadoConexion(false);
        if (lblModoContingencia != null) {
            lblModoContingencia.setText("[MODO CONTINGENCIA]");
            lblModoContingencia.setForeground(COLOR_DANGER);
        }
    }

    /**
     * Any decoding failure becomes an empty array instead of an exception.
     */
    public static byte[] decodeEncryptedFile(InputStream input) {
        try {
            return AppLogic.decodeEncryptedFile(input);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Takes the parent folder of the jar or classes location. On failure it returns "", so local
     * files are then resolved against the working directory.
     */
    public static String getPath() {
        try {
            String path = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath())
                    .getParent();
            return path + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The RUT is grouped with the default locale's separator, commas are turned into dots, and the
     * check digit is appended. With comma grouping, 7654321 becomes "7.654.321-" plus the digit.
     */
    public static String getRutFormateadoCompleto(int rut) {
        return String.format("%,d", rut).replace(",", ".") + "-" + Utils.getDigitoVerificador(rut);
    }

    /**
     * Called from the clock task when the daily flag is set, and only acts online. It reloads the
     * store record and the store clock. It resets tiempoInicial together with dateStaff, so
     * elapsed time restarts from the new base. A null reply leaves both and the flag untouched, so
     * the next tick retries.
     */
    private void forceTimezoneUpdate() {
        if (!modoContingencia) {
            String tzAnterior = (dateStaff != null && dateStaff.getTimeZone() != null) ? dateStaff.getTimeZone().getID() : "?";
            readerStoreObject = commonApiObj.getLocal(tiendaLector);
            Calendar nuevo = commonApiObj.getDateFromStaffAttendanceWeb(readerStoreObject);
            // Si el servidor no respondio no se anula el reloj vigente.
            if (nuevo == null) {
                logger.info("tzUpdate: sin respuesta del servidor, se mantiene " + tzAnterior);
                return;
            }
            dateStaff = nuevo;
            tiempoInicial = System.nanoTime() / 1_000_000;
            timezoneUpdated = false;
            String tzNuevo = dateStaff.getTimeZone().getID();
            if (!tzNuevo.equals(tzAnterior)) {
                logger.info("tzUpdate: zona horaria de la tienda cambio " + tzAnterior + " -> " + tzNuevo
                        + " (hora resincronizada con el servidor)");
            }
        }
    }

    // --- FUNCIONES AUXILIARES VISUALES ---
    private void habilitarBotonesMarca() {
        // Shows the prompt in its "detecting" state and resolves the direction on a worker thread
        // for the identified RUT at the identification time. If another identification happened
        // meanwhile, the worker discards its result. A failed resolution falls back to a resolver
        // limited to the local history.
        estadoProcesoActual = "ESPERANDO CLASIFICACION MARCA";
        panelStatusFeedback.setVisible(false);
        if (lblHintAuto != null)
            lblHintAuto.setVisible(false);
        // El sentido se deduce en segundo plano, en otro hilo.
        promptMarca.mostrarDetectando();
        final int rutIdentificado = usuarioLogueadoId;
        // The snapshot is preferred. The current clock is used only when no snapshot was taken.
        final Calendar momento = dateStaffSincronizadaSnapshot != null ? dateStaffSincronizadaSnapshot
                : dateStaffSincronizada;
        new Thread(() -> {
            DirectionResolver.Decision decision;
            try {
                decision = directionResolver.resolver(rutIdentificado, momento);
            } catch (Exception e) {
                logger.error("No se pudo deducir el sentido de la marca: " + e);
                decision = null;
            }
            // Si el usuario cambio (otra huella) mientras se resolvia, no pisar.
            if (usuarioLogueadoId != rutIdentificado) {
                return;
            }
            // The fallback resolver has no API object and a supplier that always reports
            // contingency, so it decides only from the local history.
            if (decision == null) {
                // Respaldo: se deduce solo con el historial local.
                decision = new DirectionResolver(null, activityLog, () -> true)
                        .resolver(rutIdentificado, momento);
            }
            promptMarca.proponer(decision);
        }, "sentido-marca").start();
    }

    /**
     * Hides the prompt, shows the automatic-direction hint again and forgets the identified user.
     * It runs on failed matches and on every screen reset.
     */
    private void deshabilitarBotonesMarca() {
        estadoProcesoActual = "HUELLA NO RECONOCIDA";
        if (promptMarca != null)
            promptMarca.ocultar();
        if (lblHintAuto != null)
            lblHintAuto.setVisible(true);
        usuarioLogueadoId = -1;
    }

    /** Muestra el estado de conexion con el servidor en el panel superior. */
    private void pintarEstadoConexion(boolean enLinea) {
        // The chip does not exist before initialize, and startup may switch to contingency
        // earlier.
        if (lblConnectionStatus == null) {
            return;
        }
        // Callers include scheduler threads, so the chip is updated on the event thread.
        SwingUtilities.invokeLater(() -> {
            lblConnectionStatus.setText(enLinea ? "EN LÍNEA" : "CONTINGENCIA");
            lblConnectionStatus.setColores(
                    enLinea ? UiKit.SUCCESS_SOFT : UiKit.DANGER_SOFT,
                    enLinea ? UiKit.SUCCESS : UiKit.DANGER);
        });
    }

    /** Vuelve a dibujar las ultimas marcas. */
    private void refrescarActividad() {
        // Shows the five newest local marks. Errors are logged and never interrupt a mark.
        try {
            if (panelActividad != null && activityLog != null) {
                panelActividad.actualizar(activityLog.ultimas(5));
            }
        } catch (Exception e) {
            logger.error("No se pudo refrescar el panel de actividad: " + e);
        }
    }

    /**
     * Button that paints its own rounded background: the normal colour at rest, a brighter one on
     * hover and after release, and a darker one while pressed.
     */
    private class ModernButton extends JButton {
        private Color normalColor;
        private Color hoverColor;
        private Color pressedColor;

        public ModernButton(String text, Color bg, Color fg) {
            super(text);
            this.normalColor = bg;
            // brighter and darker derive the hover and pressed shades from the base colour passed
            // in.
            this.hoverColor = bg.brighter();
            this.pressedColor = bg.darker();
            setForeground(fg);
            setFont(new Font("Segoe UI", Font.BOLD, 14));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    setBackground(hoverColor);
                    repaint();
                }

                public void mouseExited(MouseEvent e) {
                    setBackground(normalColor);
                    repaint();
                }

                public void mousePressed(MouseEvent e) {
                    setBackground(pressedColor);
                    repaint();
                }

                public void mouseReleased(MouseEvent e) {
                    setBackground(hoverColor);
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Usa el fondo asignado (hover/pressed); si es el del Look and Feel,
            // pinta el color normal.
            if (getBackground() != null && !(getBackground() instanceof UIResource))
                g2.setColor(getBackground());
            else
                g2.setColor(normalColor);
            // Fills the whole button with rounded corners of arc 15, in the colour chosen above.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 15, 15);
            g2.dispose();
            // The content area fill is off, so the superclass paints only the text and icon over
            // this background.
            super.paintComponent(g);
        }
    }
}
