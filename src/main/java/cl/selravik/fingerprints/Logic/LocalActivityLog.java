package cl.selravik.fingerprints.Logic;

import cl.selravik.fingerprints.Model.ActivityEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Historial local de marcas, usado como fallback del sentido automático cuando
 * el servidor no está disponible. Se guarda cifrado en attendances.json y se
 * poda a las últimas {@value #MAXIMO} marcas.
 *
 * Las fechas se guardan en GMT, igual que las que devuelve el servidor.
 */
public class LocalActivityLog {

    private static final Logger logger = LoggerFactory.getLogger(LocalActivityLog.class);

    private static final String ARCHIVO = "attendances.json";
    /** Tamaño máximo del historial. */
    private static final int MAXIMO = 300;

    private final String userDir;

    public LocalActivityLog(String userDir) {
        // A null directory becomes "", which makes the file relative to the working directory.
        this.userDir = userDir != null ? userDir : "";
    }

    private File archivo() {
        // Plain concatenation, so userDir must already end with a separator.
        return new File(userDir + ARCHIVO);
    }

    /** Agrega una marca y persiste el historial podado. */
    public synchronized void registrar(ActivityEntry marca) {
        if (marca == null) {
            return;
        }
        try {
            // leerCrudo never throws. An unreadable file reads as empty, so this write replaces it
            // with only the new mark.
            JSONArray arr = leerCrudo();
            JSONObject j = new JSONObject();
            j.put("rut", marca.getRut());
            j.put("date", marca.getFecha());
            j.put("type", marca.getTipo());
            // Null optional fields are left out of the JSON; desdeJson reads them back as "".
            if (marca.getNombre() != null) {
                j.put("name", marca.getNombre());
            }
            if (marca.getOrigen() != null) {
                j.put("source", marca.getOrigen());
            }
            arr.put(j);
            // Keeps the newest MAXIMO entries. For example, with 301 entries, indices 1..300 are
            // copied and index 0 is dropped.
            if (arr.length() > MAXIMO) {
                JSONArray podado = new JSONArray();
                for (int i = arr.length() - MAXIMO; i < arr.length(); i++) {
                    podado.put(arr.get(i));
                }
                arr = podado;
            }
            // The whole array is re-encrypted and rewritten on every mark.
            AppLogic.generateEncryptedFile(
                new ByteArrayInputStream(arr.toString().getBytes(StandardCharsets.UTF_8)), archivo());
        } catch (Exception e) {
            logger.error("No se pudo escribir el historial local de marcas: " + e);
        }
    }

    /** Últimas {@code cuantas} marcas, la más reciente primero. */
    public synchronized List<ActivityEntry> ultimas(int cuantas) {
        List<ActivityEntry> resultado = new ArrayList<>();
        try {
            JSONArray arr = leerCrudo();
            // Entries are appended in order, so walking backwards yields the newest first. A
            // cuantas of 0 or less gives an empty list.
            for (int i = arr.length() - 1; i >= 0 && resultado.size() < cuantas; i--) {
                ActivityEntry e = desdeJson(arr.optJSONObject(i));
                if (e != null) {
                    resultado.add(e);
                }
            }
        } catch (Exception e) {
            logger.error("No se pudo leer el historial local de marcas: " + e);
        }
        return resultado;
    }

    /**
     * Última marca del {@code rut} dentro de las {@code horas} previas a
     * {@code ahoraGmtTienda} (timestamps GMT de tienda). null si no hay ninguna.
     */
    public synchronized ActivityEntry ultimaDe(int rut, long ahoraGmtTienda, int horas) {
        try {
            JSONArray arr = leerCrudo();
            // The 3600L factor keeps the product in long. For example, 18 h gives 64,800,000 ms; a
            // mark exactly at the limit still counts.
            long limite = ahoraGmtTienda - horas * 3600L * 1000L;
            for (int i = arr.length() - 1; i >= 0; i--) {
                ActivityEntry e = desdeJson(arr.optJSONObject(i));
                if (e != null && e.getRut() == rut) {
                    // Solo cuenta la última marca del rut; si quedó fuera de la ventana, no hay antecedente.
                    return e.getFecha() < limite ? null : e;
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("No se pudo revisar el historial local de marcas: " + e);
            return null;
        }
    }

    private ActivityEntry desdeJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        try {
            ActivityEntry e = new ActivityEntry();
            e.setRut(j.optInt("rut", 0));
            e.setFecha(j.optLong("date", 0));
            e.setTipo(j.optInt("type", ActivityEntry.ENTRADA));
            e.setNombre(j.optString("name", ""));
            e.setOrigen(j.optString("source", ""));
            // Entries with rut 0 or date 0, including ones missing those keys, are skipped.
            return (e.getRut() != 0 && e.getFecha() != 0) ? e : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never throws. A missing, empty or unreadable file all give an empty array.
     */
    private JSONArray leerCrudo() {
        File f = archivo();
        if (!f.exists()) {
            return new JSONArray();
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] datos = AppLogic.decodeEncryptedFile(in);
            if (datos == null || datos.length == 0) {
                return new JSONArray();
            }
            return new JSONArray(new String(datos, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("Historial local ilegible, se reinicia: " + e);
            return new JSONArray();
        }
    }

    public static List<ActivityEntry> vacio() {
        return Collections.emptyList();
    }
}
