/*
 * Runs a modal enrollment dialog for a DigitalPersona reader. Run builds the panel, which opens
 * the reader, loads active collaborators and their fingerprints into static state, fills
 * EnrollmentUI and starts a capture thread. That thread calls Engine.CreateEnrollmentFmd, whose
 * callback Captura captures images until the engine returns one enrollment template, which
 * saveToDB then stores through DataAccess and CommonApi on the Swing thread. The field hilo works
 * as a token: every capture loop and every posted UI update checks it, so replacing or clearing it
 * retires the old thread. precargar can fill the static lists beforehand, and the constructor then
 * skips one reload.
 */
package cl.selravik.fingerprints;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;
import cl.selravik.fingerprints.ui.ConfirmDialog;
import cl.selravik.fingerprints.ui.EnrollmentUI;
import cl.selravik.fingerprints.ui.LoadingWindow;
import cl.selravik.fingerprints.ui.UiKit;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase para el enrolamiento de Lectores de Huella Digital DigitalPersona (U.are.U). Misma
 * pantalla y mismas reglas que {@link ZkEnrollment}.
 */
public class Enrollment extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(Enrollment.class);

    private static final long serialVersionUID = 8L;

    // DigitalPersona pide 4 capturas del mismo dedo para crear la huella de enrolamiento
    private static final int CAPTURAS = 4;
    // Espera máxima de cada captura; al vencer se revisa si la captura fue cancelada
    private static final int ESPERA_CAPTURA_MS = 1000;

    private final CommonApi commonApiObj;
    private final Reader reader;
    private final Engine engine = UareUGlobal.GetEngine();

    private JDialog m_dlgParent;

    // Interfaz visual
    private EnrollmentUI ui;

    // Lista de Colaboradores
    private static UserList userList = null;

    // Lista de Huellas Dactilares Registrados
    private static Map<String, Finger> existingfingerMap;

    // Identificador de la Tienda donde está ubicado el lector de huella digital
    private static String tiendaLector = "";

    // Si está definido, solo se enrola a este usuario
    private static User targetUser = null;

    // true si el próximo loadUsersAndFingerprints() debe reutilizar la precarga de precargar()
    private static boolean datosPrecargados = false;

    public static void setTargetUser(User u) { targetUser = u; }
    public static void setTiendaLector(String _tiendaLector) { tiendaLector = _tiendaLector; }

    /**
     * Starts at finger 6 until validateFingerRadioButtons picks the first free one of 6, 7 and 8.
     */
    private int dedoSeleccionado = 6; // Índice

    // Hilo de la captura en curso; null cuando no hay captura. Un hilo que deja de ser el actual
    // termina solo y sus avisos a la pantalla se descartan.
    private volatile Thread hilo;
    /**
     * Set once by closeDialog; afterwards iniciarCaptura starts nothing, even when a failed save
     * calls it.
     */
    private boolean cerrado = false;

    Enrollment(Reader reader, CommonApi api) {
        this.reader = reader;
        this.commonApiObj = api;

        // Quien llama detuvo su lector (lo que lo cierra): se abre para el enrolamiento
        try {
            // A failure is only logged; captures then fail inside Captura, which shows the error
            // and retries every second.
            reader.Open(Reader.Priority.COOPERATIVE);
        } catch (UareUException e) {
            logger.warn("Enrolamiento DP: no se pudo abrir el lector (" + e.getMessage() + ")");
        }

        setLayout(new BorderLayout());
        // Must run before the collaborator listing below, which reads userList and
        // existingfingerMap.
        loadUsersAndFingerprints();

        // --- Interfaz visual (ver EnrollmentUI) ---
        ui = new EnrollmentUI("DigitalPersona", CAPTURAS, new EnrollmentUI.Escucha() {
            @Override public void alVolver() {
                closeDialog();
            }

            @Override public void alCambiarUsuario() {
                validateFingerRadioButtons();
                validateUserEmail();
                iniciarCaptura();
            }

            @Override public void alElegirDedo(int dedo) {
                dedoSeleccionado = dedo;
                iniciarCaptura();
            }
        });

        // Listado de Colaboradores
        int disponibles = 0, yaEnrolados = 0;
        // disponibles counts every listed collaborator, yaEnrolados only those with at least one
        // finger index in 0..9.
        for (User u : userList.getAll().values()) {
            List<Integer> dedos = dedosDe(u.getRut());
            ui.agregarColaborador(new EnrollmentUI.Colaborador(u.getRut(), u.getName(), dedos));
            disponibles++;
            if (!dedos.isEmpty())
                yaEnrolados++;
        }
        ui.setContador(yaEnrolados, disponibles);
        ui.avisarSinUsuarios(disponibles == 0);
        add(ui, BorderLayout.CENTER);

        // Inicializar nombre y estado
        validateFingerRadioButtons();
        validateUserEmail();
        iniciarCaptura();
    }

    // ─────────────── Captura ───────────────

    /** Reinicia las capturas y lanza un hilo nuevo de enrolamiento (hilo Swing). */
    private void iniciarCaptura() {
        // The old thread is stopped before the UI is reset, so it cannot post progress over the
        // fresh state.
        detenerCaptura();
        resetEnrollment();
        if (cerrado)
            return;
        hilo = new Thread(this::enrolar, "enrolamiento-dp");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** Cancela la captura en curso y espera que su hilo termine. */
    private void detenerCaptura() {
        Thread t = hilo;
        // Clearing the token first retires the thread: its loops exit and its queued UI updates
        // are dropped, even if the join times out.
        hilo = null;
        if (t == null)
            return;
        try {
            reader.CancelCapture();
        } catch (Exception e) {
        }
        try {
            // Waits at most 2000 ms on the calling thread; errors from the cancel and an
            // interruption are ignored.
            t.join(2L * ESPERA_CAPTURA_MS);
        } catch (InterruptedException e) {
        }
    }

    /** Ejecuta en el hilo Swing solo si el hilo que lo pide sigue siendo la captura actual. */
    private void enSwing(Thread yo, Runnable r) {
        SwingUtilities.invokeLater(() -> {
            // Checked when the task runs, not when it is posted, so updates queued just before a
            // restart are discarded.
            if (hilo == yo)
                r.run();
        });
    }

    private void enrolar() {
        Thread yo = Thread.currentThread();
        Captura captura = new Captura(yo);
        // A null result means GetFmd gave up because this thread was retired, and the loop
        // condition then ends it.
        while (hilo == yo) {
            try {
                // Reset for each attempt so progress counts from 1 again after a rejection.
                captura.hechas = 0;
                Fmd fmd = engine.CreateEnrollmentFmd(Fmd.Format.ANSI_378_2004, captura);
                if (fmd != null && hilo == yo) {
                    byte[] template = fmd.getData();
                    // The template goes to the Swing thread and this thread ends; saveToDB decides
                    // whether a new capture starts.
                    enSwing(yo, () -> saveToDB(template));
                    return;
                }
            } catch (UareUException e) {
                // Alguna captura no corresponde al mismo dedo: se parte de nuevo
                if (hilo != yo)
                    return;
                logger.info("Enrolamiento DP: capturas rechazadas (" + e.getMessage() + ")");
                // The reset runs only if this thread is still current; the loop then begins a new
                // attempt with fresh captures.
                enSwing(yo, () -> {
                    resetEnrollment();
                    ui.estadoError("Use el mismo dedo en todas las capturas");
                });
            }
        }
    }

    /** Entrega a CreateEnrollmentFmd cada captura y muestra el avance. */
    private class Captura implements Engine.EnrollmentCallback {
        private final Thread yo;
        private int hechas = 0;

        Captura(Thread yo) { this.yo = yo; }

        @Override
        public Engine.PreEnrollmentFmd GetFmd(Fmd.Format formato) {
            // The 1000 ms timeout makes Capture return regularly, so this token check runs at
            // least once per second.
            while (hilo == yo) {
                try {
                    Reader.CaptureResult cr = reader.Capture(Fid.Format.ANSI_381_2004,
                            Reader.ImageProcessing.IMG_PROC_DEFAULT, reader.GetCapabilities().resolutions[0],
                            ESPERA_CAPTURA_MS);
                    // Timeouts and cancellations retry silently; the loop condition decides
                    // whether to continue.
                    if (cr == null || cr.quality == Reader.CaptureQuality.TIMED_OUT
                            || cr.quality == Reader.CaptureQuality.CANCELED)
                        continue;
                    if (cr.quality != Reader.CaptureQuality.GOOD || cr.image == null) {
                        enSwing(yo, () -> ui.estadoError("La captura no fue buena, vuelva a poner el dedo"));
                        continue;
                    }
                    Engine.PreEnrollmentFmd pre = new Engine.PreEnrollmentFmd();
                    // Built in the format the engine asks for, from view 0 of the image.
                    pre.fmd = engine.CreateFmd(cr.image, formato);
                    pre.view_index = 0;
                    // Copied to a local because the lambda runs later on the Swing thread, when
                    // hechas may have changed.
                    int n = ++hechas;
                    enSwing(yo, () -> {
                        ui.avanceCapturas(n);
                        ui.estadoInfo(n < CAPTURAS ? "Vuelva a poner el mismo dedo (" + n + " de " + CAPTURAS + ")"
                                : "Procesando la huella...");
                    });
                    return pre;
                } catch (UareUException e) {
                    if (hilo != yo)
                        break;
                    logger.error("Enrolamiento DP: error del lector: " + e.getMessage());
                    enSwing(yo, () -> ui.estadoError("Error del lector: " + e.getMessage()));
                    try {
                        // Pauses one second after a reader error so a failing device does not spin
                        // in a tight error loop.
                        Thread.sleep(ESPERA_CAPTURA_MS);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
            // Reached only once this thread is no longer current.
            return null; // cancelada
        }
    }

    // ─────────────── Guardado (igual que ZkEnrollment) ───────────────

    private void saveToDB(byte[] template) {

        // Validar correo del Usuario (obligatorio). Sin correo la captura queda en pausa hasta
        // que se elija otro dedo u otro colaborador.
        if (!validateUserEmail())
            return;

        int rut = ui.rutSeleccionado();
        if (rut <= 0)
            return;
        String newEmail = ui.correo();

        // Stores the typed email first; the enrolled flag is set separately below, only after the
        // fingerprint was saved.
        commonApiObj.updateUserEnrollment(rut, newEmail, null);

        DataAccess db = new DataAccess(userList, commonApiObj);
        boolean guardado;
        // Three paths: collaborator missing from the loaded list, finger already registered (its
        // stored fingerprint text is passed along), or a new finger for a known collaborator.
        if (!db.UserExists(String.valueOf(rut))) {
            // Usuario fuera de la lista: guarda el dedo y lo marca como enrolado
            guardado = db.insertFingerNewUser(rut, template, dedoSeleccionado);
        } else {
            // Queried from the API at save time, not from existingfingerMap; if a finger appears
            // twice, the last entry wins.
            LinkedHashMap<Integer, String> fingerMap = getFingersRegisteredByRut(rut);
            if (fingerMap.containsKey(dedoSeleccionado)) {
                guardado = db.insertExistingFinger(rut, template, dedoSeleccionado, fingerMap.get(dedoSeleccionado));
            } else {
                guardado = db.insertFingerExistingUser(rut, template, dedoSeleccionado);
            }
        }
        // Si el servidor no guardó la huella no se da por enrolado: se avisa y se captura de nuevo.
        if (!guardado) {
            ui.estadoError("No se pudo guardar la huella, intente otra vez");
            JOptionPane.showMessageDialog(this, "No se pudo guardar la huella en el servidor. Revise la conexión e intente de nuevo.");
            // Restarts with the same collaborator and finger still selected.
            iniciarCaptura();
            return;
        }

        commonApiObj.updateUserEnrollment(rut, null, true);

        ui.estadoOk("Dedo enrolado correctamente");

        // Preguntar al operador si quiere enrolar otro dedo del MISMO colaborador
        boolean otroDedo = ConfirmDialog.preguntarNoPorDefecto(
                m_dlgParent,
                "Huella registrada",
                "La huella de " + ui.nombreSeleccionado()
                        + " quedó registrada correctamente. ¿Desea enrolar otro dedo del mismo colaborador?",
                "Sí, enrolar otro dedo",
                "No, terminar");

        if (otroDedo) {
            // Mismo colaborador, otro dedo: se recargan las huellas y se captura de nuevo
            loadUsersAndFingerprints();
            validateFingerRadioButtons();
            iniciarCaptura();
        } else {
            closeDialog();
        }
    }

    private void resetEnrollment() {
        ui.reiniciarCapturas();
        ui.estadoInfo("Ponga su huella en el lector");
    }

    private void closeDialog() {
        // Both the back action and the window close button reach here; the flag makes the second
        // call do nothing.
        if (cerrado)
            return;
        cerrado = true;
        // Se cancela la captura, termina el hilo y se cierra el lector para que quien llama lo
        // vuelva a abrir
        detenerCaptura();
        try {
            // Closed so the caller can open the reader again; errors are only logged.
            reader.Close();
        } catch (Exception e) {
            logger.warn("Enrolamiento DP: error al cerrar el lector: " + e.getMessage());
        }
        // Falls back to the enclosing window when m_dlgParent was not set by Run.
        Window win = m_dlgParent != null ? m_dlgParent : SwingUtilities.getWindowAncestor(this);
        if (win != null)
            win.dispose();
    }

    // ─────────────── Datos (mismas reglas que ZkEnrollment) ───────────────

    /** Dedos (índices 0..9) que ya tiene enrolados el colaborador indicado. */
    private List<Integer> dedosDe(int rut) {
        List<Integer> salida = new ArrayList<>();
        if (existingfingerMap == null)
            return salida;
        for (Finger f : existingfingerMap.values()) {
            // Keeps indices 0..9 once each; for example, fingers 7, 6, 7 and 12 give [6, 7] after
            // sorting.
            if (f.getRut() == rut && f.getFinger() >= 0 && f.getFinger() < 10 && !salida.contains(f.getFinger()))
                salida.add(f.getFinger());
        }
        Collections.sort(salida);
        return salida;
    }

    /**
     * Reutiliza los colaboradores y huellas ya disponibles en memoria: solo filtra por la tienda,
     * sin llamar a la API. Si hay un colaborador fijado o no hay datos de la tienda, consulta a la API.
     */
    public static void precargar(CommonApi api, String idTienda, UserList usuariosApp, Map<String, Finger> huellasApp) {
        // A null store keeps the previous tiendaLector.
        tiendaLector = idTienda != null ? idTienda : tiendaLector;
        // Set on both paths, so the next constructor skips its own load even when cargarDatos ran
        // here.
        datosPrecargados = true;

        // The in-memory path needs no target collaborator and non-empty data; otherwise, or when
        // the store has no active users, the API is used.
        if (targetUser == null && idTienda != null && usuariosApp != null && huellasApp != null
                && usuariosApp.getAll() != null && !usuariosApp.getAll().isEmpty()) {
            UserList soloTienda = new UserList();
            for (User u : usuariosApp.getAll().values()) {
                if (u != null && u.isActive() && idTienda.equals(u.getIdStore()))
                    soloTienda.set(String.valueOf(u.getRut()), u);
            }
            if (!soloTienda.getAll().isEmpty()) {
                LinkedHashMap<String, Finger> huellas = new LinkedHashMap<>();
                for (Finger f : huellasApp.values()) {
                    if (f != null && soloTienda.exists(String.valueOf(f.getRut())))
                        huellas.put(f.getFingerprint(), f);
                }
                userList = soloTienda;
                existingfingerMap = huellas;
                logger.info("Enrolamiento DP: precarga desde memoria, sin llamadas a la API");
                return;
            }
        }
        cargarDatos(api);
    }

    /** Carga los colaboradores y sus huellas, salvo que recién se hayan precargado (un solo uso). */
    private void loadUsersAndFingerprints() {
        // One-shot: cleared on first use, so the reload after choosing another finger goes to the
        // API.
        if (datosPrecargados) {
            datosPrecargados = false;
            return;
        }
        cargarDatos(commonApiObj);
    }

    private static void cargarDatos(CommonApi api) {
        try {
            ArrayList<User> tmpUserList;
            // A target collaborator replaces the store query, and is kept only if active.
            if (targetUser != null) {
                tmpUserList = new ArrayList<>();
                tmpUserList.add(targetUser);
            } else {
                tmpUserList = api.getActiveUsersByStore(tiendaLector);
            }
            userList = new UserList();
            LinkedHashMap<String, Finger> fingerprintList = new LinkedHashMap<>();
            for (User tmpUser : tmpUserList) {
                if (tmpUser.isActive()) {
                    userList.set(String.valueOf(tmpUser.getRut()), tmpUser);
                    for (Finger f : api.getFingerprintsByRut(tmpUser.getRut()))
                        fingerprintList.put(f.getFingerprint(), f);
                }
            }
            existingfingerMap = fingerprintList;
        } catch (Exception e) {
            logger.error("Enrolamiento DP: error cargando colaboradores y huellas", e);
            MessageBox.Warning("No se pudieron cargar los colaboradores y sus huellas: " + e.getMessage());
        }
    }

    // RUT del colaborador cuyo correo guardado se cargo en el campo.
    private int rutCorreo = 0;

    /** @return true si el correo del colaborador seleccionado es válido */
    private boolean validateUserEmail() {
        int rut = ui.rutSeleccionado();
        if (rut <= 0)
            return false;
        User tmpUser = userList.get(String.valueOf(rut));
        if (tmpUser == null)
            return false;

        // The stored mail is loaded when the collaborator is chosen; a mail typed afterwards is kept.
        if (rut != rutCorreo) {
            // The stored email is loaded only when the collaborator changes, so an email typed for
            // the same collaborator is kept.
            ui.setCorreo(tmpUser.getEmail());
            rutCorreo = rut;
        }
        // On failure the message distinguishes an empty email from a malformed one, focuses the
        // field and shows a dialog; the caller then stops.
        if (!ui.revisarCorreo(true)) {
            ui.estadoError(ui.correo().isEmpty()
                    ? "Escriba el correo del colaborador para poder enrolar"
                    : "El correo del colaborador no tiene un formato válido");
            ui.enfocarCorreo();
            JOptionPane.showMessageDialog(this, ui.correo().isEmpty()
                    ? "Debe indicar el correo del colaborador antes de enrolar."
                    : "El correo indicado no tiene un formato válido (ejemplo: nombre@empresa.cl).");
            return false;
        }
        return true;
    }

    /** Marca los dedos ya registrados y selecciona un dedo disponible (6, 7 u 8). */
    private void validateFingerRadioButtons() {
        ui.limpiarDedos();
        int rutSeleccionado = ui.rutSeleccionado();
        if (rutSeleccionado <= 0)
            return;

        List<Integer> yaEnrolados = dedosDe(rutSeleccionado);
        for (Integer dedo : yaEnrolados)
            ui.marcarDedoEnrolado(dedo, true);
        ui.mostrarDedosEnrolados(yaEnrolados);

        // Preference order is 6, 7, 8; if all three are taken, dedoSeleccionado keeps its previous
        // value.
        for (int candidato : new int[] { 6, 7, 8 }) {
            if (ui.dedoDisponible(candidato)) {
                ui.seleccionarDedo(candidato);
                dedoSeleccionado = candidato;
                break;
            }
        }
    }

    private LinkedHashMap<Integer, String> getFingersRegisteredByRut(int rut) {
        LinkedHashMap<Integer, String> m = new LinkedHashMap<>();
        for (Finger f : commonApiObj.getFingerprintsByRut(rut))
            m.put(f.getFinger(), f.getFingerprint());
        return m;
    }

    public static void Run(Reader reader, CommonApi api) {
        // Modal: setVisible bloquea hasta que closeDialog cierra la ventana
        JDialog dlg = new JDialog((JDialog) null, "Enrolamiento DigitalPersona", true);
        Enrollment p = new Enrollment(reader, api);
        p.m_dlgParent = dlg;
        dlg.setContentPane(p);
        // Cerrar con la X también cancela la captura y cierra el lector
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                p.closeDialog();
            }
        });
        dlg.pack();
        UiKit.ajustarAPantalla(dlg);
        dlg.setLocationRelativeTo(null);
        // La ventana de carga se cierra justo antes de mostrar el enrolamiento.
        LoadingWindow.cerrar();
        // Blocks until closeDialog disposes the dialog.
        dlg.setVisible(true);
    }
}
