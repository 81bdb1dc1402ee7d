/*
 * Exercises CommonApi over real HTTP against one ApiStandIn shared by the whole class, started in
 * @BeforeAll and removed with its temp directory in @AfterAll. Each test builds its own CommonApi
 * with a null argument, while the server's state carries over from test to test because only one
 * process runs. Tests check reads of seeded data, writes through add and push, token renewal after
 * a restart, the 18 hour window of getUltimaMarca, enrollment key outcomes, the store's time zone
 * and mail delivery to the outbox file.
 */
package cl.selravik.fingerprints.BD;

import static org.junit.jupiter.api.Assertions.*;

import cl.selravik.fingerprints.ApiStandIn;
import cl.selravik.fingerprints.Model.Attendance;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.Reader;
import cl.selravik.fingerprints.Model.Store;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CommonApi against the API stand-in (stubs/api/server.py), started here on a free port. */
class CommonApiTest {

	/**
	 * One hour in milliseconds, used to build the desde windows passed to getUltimaMarca.
	 */
	private static final long HORA = 3600L * 1000;
	private static ApiStandIn standIn;

	@BeforeAll
	static void iniciarStandIn() throws Exception {
		standIn = new ApiStandIn(Files.createTempDirectory("commonapi-test")).start();
	}

	@AfterAll
	static void detenerStandIn() throws Exception {
		standIn.stop();
		try (var archivos = Files.walk(standIn.dir)) {
			// Reverse order of the walked paths puts children before their parents, so each
			// directory is already empty when it is deleted.
			archivos.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/** Store wall-clock time written as GMT, the way the kiosk dates marks. */
	private static Calendar ahoraSantiago() {
		return Calendar.getInstance(TimeZone.getTimeZone("America/Santiago"));
	}

	private static Attendance marca(int rut, Calendar cal, int type, boolean activa) {
		// Every mark uses the same client and store codes; only the rut, time, type and active
		// flag vary.
		Attendance a = new Attendance(rut, cal, type, "CL-001", "ST-001", "ST-001");
		a.setSource("test");
		a.setActive(activa);
		return a;
	}

	/**
	 * Sends a raw POST outside CommonApi so a test can present a wrong client secret or a made-up
	 * bearer token and see the status code; the body is never read.
	 */
	private static int post(String ruta, String cuerpo, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.port + ruta).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (auth != null) {
			c.setRequestProperty("Authorization", auth);
		}
		c.getOutputStream().write(cuerpo.getBytes(StandardCharsets.UTF_8));
		int status = c.getResponseCode();
		c.disconnect();
		return status;
	}

	@Test
	void tokenSeObtieneYSeRenuevaTrasReiniciarElServidor() throws Exception {
		// Both a token request with a wrong secret and a call with an unknown bearer token must be
		// refused with 401.
		assertEquals(401, post("/oauth/token",
				"grant_type=client_credentials&client_id=staffattendance-kiosk&client_secret=otra", null));
		assertEquals(401, post("/validarClaveEnrolamiento", "{}", "Bearer inventado"));

		CommonApi api = new CommonApi(null);
		// The tests expect 11 from checkSimpleQuery whenever the server answers.
		assertEquals(11, api.checkSimpleQuery());
		Attendance a = marca(33333333, ahoraSantiago(), 1, true);
		assertEquals("success", api.add(a, "attendance", a.getIdAttendance()));

		// The restart forgets the token: the next call gets 401, fetches a new one and retries.
		standIn.stop();
		// The new process keeps the same port and state file, so the mark added before the restart
		// is still there.
		standIn.start();
		assertEquals(11, api.checkSimpleQuery());
		// Starting the window one hour before the mark's own date keeps that mark inside it.
		long desde = a.getDate() - HORA;
		JSONObject ultima = api.getUltimaMarca(33333333, desde);
		assertNotNull(ultima, "the state file outlives the restart");
		assertEquals(a.getDate().longValue(), ultima.getLong("date"));
	}

	@Test
	void consultasRespondenConLosDatosSemilla() {
		CommonApi api = new CommonApi(null);
		User ana = api.getUsuarioRut(12345678);
		assertEquals("Ana Pérez", ana.getName());
		assertTrue(ana.verificaPassword("1111"));
		// An unknown rut gives null rather than an exception.
		assertNull(api.getUsuarioRut(99999999));
		assertTrue(api.UsuarioExiste("22222222"));
		assertFalse(api.UsuarioExiste("99999999"));

		ArrayList<User> tienda1 = api.getActiveUsersByStore("ST-001");
		assertTrue(tienda1.stream().anyMatch(u -> u.getRut() == 12345678));
		// Only active users are listed, so the seeded inactive user must be absent.
		assertTrue(tienda1.stream().noneMatch(u -> u.getRut() == 22222222), "inactive users are left out");
		ArrayList<User> cliente2 = api.getActiveUsersByClient("CL-002");
		assertEquals(1, cliente2.size());
		assertEquals(33333333, cliente2.get(0).getRut());

		Store st = api.getLocal("ST-001");
		assertEquals("CL-001", st.getIdClient());
		assertEquals("Comercial Andes SpA", api.getCliente("CL-001").getCompanyName());
		assertEquals("America/Santiago", api.getTimezone(st.getIdTimezone()).getGmt());
		assertNull(api.getLocal("NO-EXISTE"));
		assertNotNull(api.getCargo("POS-01"));
		assertNotNull(api.getEST("76123456-0"));
		// The seed has one rotation exception for this rut and date; a date without any gives the
		// literal empty array.
		assertTrue(new org.json.JSONArray(api.getRotationsException("12345678", "2025-01-15")).length() == 1);
		assertEquals("[]", api.getRotationsException("12345678", "2000-01-01"));
	}

	@Test
	void lectorSeActualizaSinDuplicarse() {
		CommonApi api = new CommonApi(null);
		// Counting before the update proves that add with an existing reader id updates that
		// reader instead of inserting a second one.
		int total = api.getAllReaders().size();
		Reader r = api.getReaderById("ZK-0001");
		assertEquals("ST-001", r.getIdStore());
		r.setLastPing(1234567L);
		r.setIpLastPing("127.0.0.1");
		r.setLastVersion(Utils.getVersion());
		r.setConnected(true);
		assertEquals("success", api.add(r, "reader", "ZK-0001"));

		// Going through Gson's JSON tree checks the stored values by their serialized field names.
		JsonObject leido = new Gson().toJsonTree(api.getReaderById("ZK-0001")).getAsJsonObject();
		assertEquals(1234567L, leido.get("lastPing").getAsLong());
		assertTrue(leido.get("connected").getAsBoolean());
		assertEquals(total, api.getAllReaders().size());
		assertNull(api.getReaderById("XX-9999"));
	}

	@Test
	void huellaSeAgregaYSeReemplazaPorSuTemplate() {
		CommonApi api = new CommonApi(null);
		// push inserts a new finger; the add below passes the old template as its id to replace
		// it.
		assertEquals("success", api.push(new Finger("QUFBQQ==", 11111111, 1), "finger"));
		ArrayList<Finger> huellas = api.getFingerprintsByRut(11111111);
		assertEquals(1, huellas.size());
		assertEquals(1, huellas.get(0).getFinger());

		// DataAccess.insertExistingFinger: the id is the stored template being replaced.
		assertEquals("success", api.add(new Finger("QkJCQg==", 11111111, 1), "finger", "QUFBQQ=="));
		huellas = api.getFingerprintsByRut(11111111);
		assertEquals(1, huellas.size());
		assertEquals("QkJCQg==", huellas.get(0).getFingerprint());
		assertTrue(api.getAllFingerprints().stream().anyMatch(f -> f.getRut() == 11111111));
		assertTrue(api.getFingerprintsByRut(12345678).isEmpty());

		// The email is sent with surrounding spaces and must read back trimmed.
		assertEquals("success", api.updateUserEnrollment(11111111, " nuevo@example.cl ", true));
		assertEquals("nuevo@example.cl", api.getUsuarioRut(11111111).getEmail());
	}

	@Test
	void ultimaMarcaSoloDentroDeLaVentanaDe18Horas() {
		CommonApi api = new CommonApi(null);
		Calendar ahora = ahoraSantiago();
		// The store-zone time is turned into the GMT value marks are dated with; 18 hours before
		// it is the window start, so at 12:00 the window opens at 18:00 the day before.
		long ahoraGmt = Utils.gmtTiendaToGMT(ahora.getTimeInMillis(), ahora.getTimeZone());
		long desde = ahoraGmt - 18 * HORA;

		Calendar antigua = ahoraSantiago();
		antigua.add(Calendar.HOUR_OF_DAY, -20);
		// Twenty hours back lies outside the 18 hour window, so nothing is returned yet.
		Attendance vieja = marca(12345678, antigua, 1, true);
		assertEquals("success", api.add(vieja, "attendance", vieja.getIdAttendance()));
		assertNull(api.getUltimaMarca(12345678, desde), "a mark older than desde is not returned");

		Calendar hace2 = ahoraSantiago();
		hace2.add(Calendar.HOUR_OF_DAY, -2);
		Attendance entrada = marca(12345678, hace2, 1, true);
		api.add(entrada, "attendance", entrada.getIdAttendance());
		Calendar hace1 = ahoraSantiago();
		hace1.add(Calendar.HOUR_OF_DAY, -1);
		// A later mark of type 2 that is inactive; it must be skipped, leaving the type 1 mark
		// from two hours ago as the latest.
		Attendance anulada = marca(12345678, hace1, 2, false);
		api.add(anulada, "attendance", anulada.getIdAttendance());

		JSONObject ultima = api.getUltimaMarca(12345678, desde);
		assertEquals(1, ultima.getInt("type"), "inactive marks do not count");
		assertEquals(entrada.getDate().longValue(), ultima.getLong("date"));
	}

	@Test
	void claveDeEnrolamiento() {
		CommonApi api = new CommonApi(null);
		// Four outcomes: right key, wrong key, a client without a key, and an unknown client.
		assertEquals("ok", api.validarClaveEnrolamiento("CL-001", "1234"));
		assertEquals("clave_incorrecta", api.validarClaveEnrolamiento("CL-001", "9999"));
		assertEquals("sin_clave_configurada", api.validarClaveEnrolamiento("CL-002", "1234"));
		assertEquals("cliente_no_existe", api.validarClaveEnrolamiento("CL-999", "1234"));
	}

	@Test
	void fechaHoraEnLaZonaDeLaTiendaYCorreoAlOutbox() throws Exception {
		CommonApi api = new CommonApi(null);
		long antes = System.currentTimeMillis();
		// Store ST-002 must come back in its own zone, with an instant within 10 seconds of the
		// local clock.
		Calendar cal = api.getDateFromStaffAttendanceWeb(api.getLocal("ST-002"));
		assertEquals("America/Punta_Arenas", cal.getTimeZone().getID());
		assertTrue(Math.abs(cal.getTimeInMillis() - antes) < 10000);

		JSONObject mail = new JSONObject();
		mail.put("to", "ana@example.cl");
		mail.put("subject", "Comprobante de marca");
		mail.put("html_body", "<p>Entrada registrada</p>");
		// sendMail returns the HTTP status; the server appends the mail to outbox.jsonl, which
		// outbox reads back.
		assertEquals(200, api.sendMail(mail));
		List<JSONObject> outbox = standIn.outbox();
		assertTrue(outbox.stream().anyMatch(m -> "ana@example.cl".equals(m.optString("to"))));
		assertTrue(outbox.toString().contains("Comprobante de marca"));
	}
}
