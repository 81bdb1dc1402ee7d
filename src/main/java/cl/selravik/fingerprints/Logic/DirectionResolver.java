package cl.selravik.fingerprints.Logic;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.ActivityEntry;
import cl.selravik.fingerprints.Utils;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decide el SENTIDO automático (entrada/salida) de una marca: lo intenta en el
 * servidor y, si está en contingencia o no responde, cae al historial local.
 *
 * Principios:
 *  - El servidor manda mientras hay conexión; fuera de línea decide el local.
 *  - Umbral de 18 horas GMT.
 */
public class DirectionResolver {

    /**
     * Entries from this resolver log at info level, including when the server is skipped.
     */
    private static final Logger logger = LoggerFactory.getLogger(DirectionResolver.class);

    /** Umbral para considerar la última marca como "la misma jornada". */
    public static final int VENTANA_HORAS = 18;

    /** Cuánto esperar al servidor en el camino de la marca. Superado el tope se usa el local. */
    private static final long TOPE_SERVIDOR_MS = 4000;

    private final CommonApi api;
    private final LocalActivityLog historial;
    private final BooleanSupplier enContingencia;

    public enum Fuente { SERVIDOR, LOCAL, SIN_ANTECEDENTES }

    /** Resultado de la decisión: qué sentido proponer y sobre qué se fundamentó. */
    public static class Decision {
        /** Sentido propuesto: {@link ActivityEntry#ENTRADA} o {@link ActivityEntry#SALIDA}. */
        public final int sentido;
        public final Fuente fuente;
        /** Marca previa inmediata usada de referencia; null si no hubo antecedentes. */
        public final ActivityEntry anterior;

        Decision(int sentido, Fuente fuente, ActivityEntry anterior) {
            this.sentido = sentido;
            this.fuente = fuente;
            this.anterior = anterior;
        }

        public boolean esEntrada() {
            return sentido == ActivityEntry.ENTRADA;
        }

        /** Etiqueta corta del botón vigente: "ENTRADA" | "SALIDA". */
        public String etiqueta() {
            return esEntrada() ? "ENTRADA" : "SALIDA";
        }

        /** Texto explicativo para la UI. */
        public String motivo() {
            if (anterior == null) {
                return "Primera marca de la jornada";
            }
            return (anterior.esEntrada() ? "Entrada registrada a las " : "Salida registrada a las ")
                    + anterior.hora();
        }
    }

    public DirectionResolver(CommonApi api, LocalActivityLog historial,
                             BooleanSupplier enContingencia) {
        this.api = api;
        this.historial = historial;
        // A null supplier is treated as never being in contingency, so the server is always tried
        // when api is set.
        this.enContingencia = enContingencia != null ? enContingencia : () -> false;
    }

    /**
     * Resuelve el sentido para {@code rut} en el instante {@code ahora} (hora de tienda).
     * Con marca previa se propone SIEMPRE el tipo opuesto; sin antecedentes, entrada.
     */
    public Decision resolver(int rut, Calendar ahora) {
        // A null ahora uses the system clock directly, without going through Utils.gmtTiendaToGMT.
        long ahoraGmt = ahora != null
                ? Utils.gmtTiendaToGMT(ahora.getTimeInMillis(), ahora.getTimeZone())
                : System.currentTimeMillis();
        // Server lookback is the same span VENTANA_HORAS gives the local log.
        long desde = ahoraGmt - VENTANA_HORAS * 3600L * 1000;

        // Primero el servidor, salvo en contingencia.
        if (!enContingencia.getAsBoolean() && api != null) {
            try {
                JSONObject j = consultarServidorConTope(rut, desde);
                // Null covers a timeout, an interruption or a failed query; all of these fall
                // through to the local history.
                if (j != null) {
                    ActivityEntry previa = new ActivityEntry();
                    previa.setRut(rut);
                    // A missing "type" reads as ENTRADA, so the proposal becomes SALIDA.
                    previa.setTipo(j.optInt("type", ActivityEntry.ENTRADA));
                    // A missing "date" reads as 0 and only affects the time shown by motivo().
                    previa.setFecha(j.optLong("date", 0));
                    Decision d = new Decision(opuesto(previa.getTipo()), Fuente.SERVIDOR, previa);
                    logger.info("Sentido automatico rut=" + rut + " -> " + d.etiqueta() + " (servidor, previa "
                            + previa.etiquetaTipo() + " " + previa.hora() + ")");
                    return d;
                }
            } catch (Exception e) {
                // This catches failures while building the decision from the JSON; query failures
                // are already handled inside consultarServidorConTope.
                logger.info("Sentido automatico: falló la consulta al servidor, se usa el historial local: " + e);
            }
        }

        // Sin red o sin respuesta: fallback al historial local.
        ActivityEntry local = historial != null ? historial.ultimaDe(rut, ahoraGmt, VENTANA_HORAS) : null;
        if (local != null) {
            Decision d = new Decision(opuesto(local.getTipo()), Fuente.LOCAL, local);
            logger.info("Sentido automatico rut=" + rut + " -> " + d.etiqueta() + " (historial local, previa "
                    + local.etiquetaTipo() + " " + local.hora() + ")");
            return d;
        }

        // With no reference mark from either source, ENTRADA is proposed.
        Decision d = new Decision(ActivityEntry.ENTRADA, Fuente.SIN_ANTECEDENTES, null);
        logger.info("Sentido automatico rut=" + rut + " -> ENTRADA (sin marcas previas en " + VENTANA_HORAS + "h)");
        return d;
    }

    /** Consulta al servidor con un tope de espera. */
    private JSONObject consultarServidorConTope(int rut, long desde) {
        // Each call gets its own executor. The thread is a daemon, so a query that never returns
        // cannot keep the JVM alive.
        ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ultima-marca");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<JSONObject> f = ex.submit(new Callable<JSONObject>() {
                @Override
                public JSONObject call() {
                    return api.getUltimaMarca(rut, desde);
                }
            });
            // Waits at most TOPE_SERVIDOR_MS (4000 ms) before giving up on the server.
            return f.get(TOPE_SERVIDOR_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) { // TimeoutException, interrupción o error de la consulta
            logger.info("Sentido automatico: el servidor no respondió a tiempo, se usa el historial local");
            return null;
        } finally {
            // Runs on every path and interrupts the worker if it is still running.
            ex.shutdownNow();
        }
    }

    /**
     * Any value other than ENTRADA counts as SALIDA, so unknown types yield ENTRADA.
     */
    private static int opuesto(int tipo) {
        return tipo == ActivityEntry.ENTRADA ? ActivityEntry.SALIDA : ActivityEntry.ENTRADA;
    }
}
