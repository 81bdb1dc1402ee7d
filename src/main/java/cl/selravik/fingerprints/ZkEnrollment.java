package cl.selravik.fingerprints;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Drivers.ZkReaderImpl;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Model.UserList;
import cl.selravik.fingerprints.ui.ConfirmDialog;
import cl.selravik.fingerprints.ui.EnrollmentUI;
import cl.selravik.fingerprints.ui.LoadingWindow;
import cl.selravik.fingerprints.ui.UiKit;

import com.zkteco.biometric.FingerprintSensorEx;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * Clase para el enrolamiento de Lectores de Huella Digital ZK
 */
public class ZkEnrollment extends JPanel implements ActionListener {

    private static final Logger logger = LoggerFactory.getLogger(ZkEnrollment.class);

    private static final long serialVersionUID = 7L;

    private CommonApi commonApiObj;
    private ZkReaderImpl zkReader;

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
    public static User targetUser = null;
    public static void setTargetUser(User u) { targetUser = u; }

    // --- Estado del Lector ---
    private static final int CAPTURAS = 3; // ZKTeco captura la huella 3 veces
    /**
     * The starting value 6 matches the first candidate tried in validateFingerRadioButtons.
     */
    private int dedoSeleccionado = 6; // Índice
    private int enrollIdx = 0;
    private byte[][] regTempArray = new byte[CAPTURAS][2048];

    private boolean isEnrolling = true;
    private Thread workThread;

    // Establece la lista de colaboradores
    public static void setUsers(UserList _userList) { userList = _userList; }
    // Establece la tienda
    public static void setTiendaLector(String _tiendaLector) { tiendaLector = _tiendaLector; }
    // Lista de huellas existentes para comparar al momento de validar la huella del usuario
    public static void setFingerprints(Map<String, Finger> _fingerprintsList) { existingfingerMap = _fingerprintsList; }
    public void setDialog(JDialog dlg) { m_dlgParent = dlg; }

    private ZkEnrollment(ZkReaderImpl reader, CommonApi api) {
        this.zkReader = reader;
        this.commonApiObj = api;

        // A handle of 0 means the reader is not open. If reopening fails, the message is shown but
        // the screen is still built and the thread started.
        if (zkReader.getDeviceHandle() == 0L) {
            System.out.println("ZkEnrollment: Re-abriendo lector...");
            if (!zkReader.open()) {
                JOptionPane.showMessageDialog(this, "Error al abrir el lector ZK para enrolamiento.");
            }
        }

        initialize();
        startEnrollmentThread();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        loadUsersAndFingerprints();

        // --- Interfaz visual (ver EnrollmentUI) ---
        ui = new EnrollmentUI("ZKTeco", CAPTURAS, new EnrollmentUI.Escucha() {
            @Override public void alVolver() {
                closeDialog();
            }

            @Override public void alCambiarUsuario() {
                validateFingerRadioButtons();
                validateUserEmail();
            }

            @Override public void alElegirDedo(int dedo) {
                dedoSeleccionado = dedo;
                resetEnrollment();
            }
        });

        // Listado de Colaboradores
        int disponibles = 0, yaEnrolados = 0;
        // disponibles counts every loaded collaborator. yaEnrolados counts only those with at
        // least one finger in 0..9.
        for (Map.Entry<String, User> tmpEntry : userList.getAll().entrySet()) {
            User u = tmpEntry.getValue();
            List<Integer> dedos = dedosDe(u.getRut());
            ui.agregarColaborador(new EnrollmentUI.Colaborador(u.getRut(), u.getName(), dedos));
            disponibles++;
            if (!dedos.isEmpty()) {
                yaEnrolados++;
            }
        }
        ui.setContador(yaEnrolados, disponibles);
        ui.avisarSinUsuarios(disponibles == 0);
        add(ui, BorderLayout.CENTER);

        // Inicializar nombre y estado
        validateFingerRadioButtons();
        validateUserEmail();
        resetEnrollment();
    }

    private void startEnrollmentThread() {
        isEnrolling = true;
        workThread = new Thread(() -> {
            // These sizes are used when the reader reports no dimensions: 256 × 360 gives a
            // 92160-byte image buffer.
            int w = zkReader.getWidth() > 0 ? zkReader.getWidth() : 256;
            int h = zkReader.getHeight() > 0 ? zkReader.getHeight() : 360;
            byte[] imgbuf = new byte[w * h];
            byte[] template = new byte[2048];
            int[] templateLen = new int[1];
            // The handle is read once when the thread starts. A reader reopened later is not
            // picked up by this loop.
            long devHandle = zkReader.getDeviceHandle();

            while (isEnrolling) {
                // The call writes the captured length into templateLen[0], so it is reset to the
                // 2048-byte buffer capacity before every read.
                templateLen[0] = 2048;
                int ret = FingerprintSensorEx.AcquireFingerprint(devHandle, imgbuf, template, templateLen);
                if (ret == 0) {
                    // A copy: the next read reuses the buffer before the event thread may use it.
                    processCapture(template.clone(), templateLen[0]);
                    try {
                        // Together with the 100 ms sleep below, at least 600 ms pass after an
                        // accepted capture before the next read.
                        Thread.sleep(500); // Pequeña pausa entre capturas
                    } catch (Exception e) {
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        });
        workThread.start();
    }

    private void processCapture(byte[] template, int len) {
        // The worker thread only hands captures over here. enrollIdx, regTempArray and the UI are
        // read and changed on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            // Once three captures are stored, further reads are dropped until resetEnrollment sets
            // enrollIdx back to 0. saveToDB also uses this to pause when the email is invalid.
            if (enrollIdx >= CAPTURAS)
                return;

            // ZKTeco ya extrajo el template en raw en AcquireFingerprint.
            if (enrollIdx > 0) {
                // Match local para no falsear la union
                int matchScore = FingerprintSensorEx.DBMatch(zkReader.getDBHandle(), regTempArray[enrollIdx - 1], template);
                // Each capture is matched only against the one just before it. A score of 0 or
                // less rejects it without advancing, so the operator repeats that step with the
                // same finger.
                if (matchScore <= 0) {
                    ui.estadoError("Use el mismo dedo en todas las capturas");
                    return;
                }
            }

            System.arraycopy(template, 0, regTempArray[enrollIdx], 0, 2048);
            enrollIdx++;
            ui.avanceCapturas(enrollIdx);

            if (enrollIdx < CAPTURAS) {
                ui.estadoInfo("Vuelva a poner el mismo dedo (" + (enrollIdx) + " de " + CAPTURAS + ")");
            } else {
                ui.estadoInfo("Procesando la huella...");
                finishEnrollment();
            }
        });
    }

    private void finishEnrollment() {
        byte[] regTemp = new byte[2048];
        int[] retLen = new int[1];
        retLen[0] = 2048;

        // DBMerge takes exactly three captures, matching CAPTURAS = 3. Changing CAPTURAS requires
        // changing this call as well.
        int ret = FingerprintSensorEx.DBMerge(zkReader.getDBHandle(), regTempArray[0], regTempArray[1],
                regTempArray[2], regTemp, retLen);
        if (ret == 0) {
            // Éxito
            saveToDB(regTemp);
        } else {
            ui.estadoError("No se pudo unir las capturas, intente otra vez");
            JOptionPane.showMessageDialog(this, "Fallo al mezclar huellas (Intente de nuevo). Err: " + ret);
            resetEnrollment();
        }
    }

    private void saveToDB(byte[] template) {

        // Validar correo del Usuario (obligatorio)
        if (!validateUserEmail()) {
            // Setting enrollIdx to CAPTURAS makes processCapture ignore new reads. Capturing
            // resumes only after resetEnrollment, for example when a finger is chosen again.
            enrollIdx = CAPTURAS; // pausar
            return;
        }

        // Obtener email del Usuario seleccionado
        int rut = ui.rutSeleccionado();
        if (rut <= 0)
            return;
        String newEmail = ui.correo();

        // The email is stored before the template. The enrollment flag is set to true only after
        // the template insert below.
        commonApiObj.updateUserEnrollment(rut, newEmail, null);

        DataAccess db = new DataAccess(userList, commonApiObj);
        boolean guardado;
        if (!db.UserExists(String.valueOf(rut))) {
            // Usuario fuera de la lista: guarda el dedo y lo marca como enrolado
            guardado = db.insertFingerNewUser(rut, template, dedoSeleccionado);
        } else {
            // Registered fingers are queried from the API rather than from existingfingerMap. If
            // the chosen finger already exists, its stored fingerprint key is passed along so that
            // record is used.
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
            resetEnrollment();
            return;
        }

        commonApiObj.updateUserEnrollment(rut, null, true);

        ui.estadoOk("Dedo enrolado correctamente");

        // Preguntar al operador si quiere enrolar otro dedo del MISMO colaborador
        boolean otroDedo = ConfirmDialog.preguntarNoPorDefecto(
                m_dlgParent,
                "Huella registrada",
                "La huella de " + nombreSeleccionado()
                        + " quedó registrada correctamente. ¿Desea enrolar otro dedo del mismo colaborador?",
                "Sí, enrolar otro dedo",
                "No, terminar");

        if (otroDedo) {
            // Regresar a la pantalla para elegir otro dedo, dejando al mismo colaborador
            // seleccionado
            loadUsersAndFingerprints();
            resetEnrollment();
            validateFingerRadioButtons();
        } else {
            closeDialog();
        }
    }

    /** Nombre del colaborador seleccionado, para mostrarlo en los mensajes. */
    private String nombreSeleccionado() {
        return ui.nombreSeleccionado();
    }

    /** Dedos (índices 0..9) que ya tiene enrolados el colaborador indicado. */
    private List<Integer> dedosDe(int rut) {
        List<Integer> salida = new ArrayList<>();
        try {
            // Returns only indices 0..9, without duplicates and sorted. The result is empty when
            // no map is loaded; an error returns what was gathered so far.
            if (existingfingerMap == null) return salida;
            for (Finger f : existingfingerMap.values()) {
                if (f.getRut() == rut && f.getFinger() >= 0 && f.getFinger() < 10
                        && !salida.contains(f.getFinger())) {
                    salida.add(f.getFinger());
                }
            }
            Collections.sort(salida);
        } catch (Exception ignorar) { }
        return salida;
    }

    private void resetEnrollment() {
        enrollIdx = 0;
        ui.reiniciarCapturas();
        ui.estadoInfo("Ponga su huella en el lector");
    }

    private void closeDialog() {
        // Stops the capture loop. The join waits at most 200 ms, so the thread may still be inside
        // AcquireFingerprint when the dialog is disposed.
        isEnrolling = false;
        try {
            if (workThread != null)
                workThread.join(200);
        } catch (Exception e) {
        }
        if (m_dlgParent != null) {
            m_dlgParent.dispose();
        } else {
            Window win = SwingUtilities.getWindowAncestor(this);
            if (win != null)
                win.dispose();
        }
    }

    /**
     * Precarga los colaboradores de la tienda y sus huellas antes de abrir la pantalla de enrolamiento;
     * al abrir se reutilizan sin volver a consultar.
     */
    public static void precargar(CommonApi api, String idTienda) {
        // A null store id keeps the previously set store.
        tiendaLector = idTienda != null ? idTienda : tiendaLector;
        cargarDatos(api);
        datosPrecargados = true;
    }

    /**
     * Variante que reutiliza los colaboradores y huellas ya disponibles en memoria: solo filtra por la tienda,
     * sin llamar a la API. Si hay un colaborador fijado o no hay datos de la tienda, consulta a la API.
     */
    public static void precargar(CommonApi api, String idTienda, UserList usuariosApp, Map<String, Finger> huellasApp) {
        tiendaLector = idTienda != null ? idTienda : tiendaLector;

        // Sin colaborador fijado: se filtra solo la tienda desde los datos ya disponibles. Si no llegan datos,
        // se consulta a la API
        if (targetUser == null && idTienda != null && usuariosApp != null && huellasApp != null && usuariosApp.getAll() != null
                && !usuariosApp.getAll().isEmpty()) {
            UserList soloTienda = new UserList();
            for (User u : usuariosApp.getAll().values()) {
                // Only active users of the given store are kept. If none match, the code falls
                // back to the API.
                if (u != null && u.isActive() && idTienda.equals(u.getIdStore())) {
                    soloTienda.set(String.valueOf(u.getRut()), u);
                }
            }
            if (!soloTienda.getAll().isEmpty()) {
                LinkedHashMap<String, Finger> huellas = new LinkedHashMap<>();
                for (Finger f : huellasApp.values()) {
                    if (f != null && soloTienda.exists(String.valueOf(f.getRut()))) {
                        // Fingerprints are keyed by their fingerprint string, so entries with the
                        // same string keep only the last one.
                        huellas.put(f.getFingerprint(), f);
                    }
                }
                userList = soloTienda;
                setFingerprints(huellas);
                datosPrecargados = true;
                logger.info("Enrolamiento: precarga desde memoria, sin llamadas a la API (" + resumenPrecarga() + ")");
                return;
            }
        }

        cargarDatos(api);
        datosPrecargados = true;
    }

    private static String resumenPrecarga() {
        int usuarios = userList != null && userList.getAll() != null ? userList.getAll().size() : 0;
        int huellas = existingfingerMap != null ? existingfingerMap.size() : 0;
        return usuarios + " colaboradores, " + huellas + " huellas";
    }

    // true si loadUsersAndFingerprints() debe reutilizar la precarga de precargar() sin volver a llamar a la API.
    private static boolean datosPrecargados = false;

    /**
     * Carga los colaboradores de la tienda y el conjunto de huellas registradas a la memoria.
     */
    public void loadUsersAndFingerprints() {
        if (datosPrecargados) {
            // Single-use flag: only the first load after precargar skips the API. Later loads
            // always query it.
            datosPrecargados = false; // de un solo uso: evita servir datos viejos si se vuelve a enrolar después
            logger.info("Enrolamiento: se usan los datos precargados (" + resumenPrecarga() + "), sin consultar la API");
            return;
        }
        cargarDatos(commonApiObj);
    }

    private static void cargarDatos(CommonApi commonApiObj) {
        try {
            // Libros de Registros de Usuarios
            ArrayList<User> tmpUserList;

            // A fixed collaborator replaces the store list. It is still filtered by isActive
            // below, so an inactive one yields an empty list.
            if (targetUser != null) {
                tmpUserList = new ArrayList<>();
                tmpUserList.add(targetUser);
            } else {
                // Obtener todos los Usuarios según la tienda
                tmpUserList = commonApiObj.getActiveUsersByStore(tiendaLector);
            }

            // Crear un nuevo Directorio de Usuarios (agregar a memoria)
            userList = new UserList();

            // Libros sobre huellas de los usuarios
            LinkedHashMap<String, Finger> fingerprintList = new LinkedHashMap<>();

            for (User tmpUser : tmpUserList) {
                if (tmpUser.isActive()) {
                    // Agregar el usuario a memoria
                    userList.set(String.valueOf(tmpUser.getRut()), tmpUser);

                    // Buscar los codigos de huellas del usuario en la API
                    for (Finger f : commonApiObj.getFingerprintsByRut(tmpUser.getRut())) {
                        fingerprintList.put(f.getFingerprint(), f);
                    }
                }
            }

            // Guardar las Huellas de la Tienda en Memoria
            setFingerprints(fingerprintList);

        } catch (Exception e) {
            // If the failure happens after userList is replaced, the collaborator list may be
            // partial or empty while the previous fingerprint map stays in place: the operator is
            // told.
            e.printStackTrace();
            MessageBox.Warning("No se pudieron cargar los colaboradores y sus huellas: " + e.getMessage());
        }
    }

    // RUT del colaborador cuyo correo guardado se cargo en el campo.
    private int rutCorreo = 0;

    /**
     * Valida el email del usuario
     *
     * @return true si el correo del colaborador seleccionado es válido
     */
    private boolean validateUserEmail() {
        int rut = ui.rutSeleccionado();
        // A rut of 0 or less means no collaborator is selected.
        if (rut <= 0)
            return false;

        User tmpUser = userList.get(String.valueOf(rut));
        if (tmpUser == null)
            return false;

        // The stored mail is loaded when the collaborator is chosen; a mail typed afterwards is kept.
        if (rut != rutCorreo) {
            ui.setCorreo(tmpUser.getEmail());
            rutCorreo = rut;
        }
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

    /**
     * Marca los dedos ya registrados y selecciona un dedo disponible.
     */
    public void validateFingerRadioButtons() {
        ui.limpiarDedos();

        int rutSeleccionado = ui.rutSeleccionado();
        if (rutSeleccionado <= 0) return;

        // Marcar en la ilustración y en la lista cada dedo que ya está enrolado
        List<Integer> yaEnrolados = dedosDe(rutSeleccionado);
        for (Integer dedo : yaEnrolados) {
            ui.marcarDedoEnrolado(dedo, true);
        }
        ui.mostrarDedosEnrolados(yaEnrolados);

        // Elegir el primer dedo libre entre los índices 6, 7 y 8.
        for (int candidato : new int[] { 6, 7, 8 }) {
            if (ui.dedoDisponible(candidato)) {
                ui.seleccionarDedo(candidato);
                dedoSeleccionado = candidato;
                break;
            }
        }
    }

    public LinkedHashMap<Integer, String> getFingersRegisteredByRut(int rut) {
        LinkedHashMap<Integer, String> m = new LinkedHashMap<>();
        for (Finger f : commonApiObj.getFingerprintsByRut(rut)) {
            m.put(f.getFinger(), f.getFingerprint());
        }
        return m;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    public static void Run(ZkReaderImpl reader, CommonApi api) {
        // The dialog is modal, so setVisible blocks until closeDialog disposes it.
        JDialog dlg = new JDialog((JDialog) null, "Enrolamiento ZKTeco", true);
        ZkEnrollment p = new ZkEnrollment(reader, api);
        p.setDialog(dlg);
        dlg.setContentPane(p);
        // Cerrar con la X también detiene la captura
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
        dlg.setVisible(true);
    }
}
