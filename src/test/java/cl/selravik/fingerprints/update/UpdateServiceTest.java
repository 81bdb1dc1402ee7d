/*
 * Checks that an update manifest whose installer arguments span several lines yields the default
 * arguments of a new UpdateInfo.Artefacto, using a local API server that serves files from a
 * temporary folder.
 */
package cl.selravik.fingerprints.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cl.selravik.fingerprints.ApiStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check against a manifest served by the API stand-in. */
class UpdateServiceTest {

    @Test
    void argumentosDelInstaladorEnVariasLineasSeCambianPorLosDeSiempre(@TempDir Path tmp) throws Exception {
        ApiStandIn api = new ApiStandIn(tmp).start();
        try {
            Files.writeString(tmp.resolve("manifest.json"), "{\"version\":\"99.0.0\",\"instalador\":{"
                    + "\"url\":\"https://descargas.appupdates.example/setup.exe\",\"sha256\":\"" + "ab".repeat(32)
                    + "\",\"argumentos\":\"/VERYSILENT\\n/NORESTART\\n/LOG\"}}");
            // The installed 3.2.0 is older than the manifest's 99.0.0, so an update is expected
            // and info.instalador is read.
            UpdateInfo info = new UpdateService("http://127.0.0.1:" + api.port + "/manifest.json", "3.2.0")
                    .buscarActualizacion();
            assertEquals(new UpdateInfo.Artefacto().argumentos, info.instalador.argumentos);
        } finally {
            // Stopping in finally frees the server even when the assertion fails.
            api.stop();
        }
    }
}
