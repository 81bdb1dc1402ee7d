/*
 * Runs the Python API server as a child process for the tests, keeping its state, outbox, manifest
 * and log files under one directory. The constructor picks a free port and points the system
 * properties for the API base URL, token endpoint and update manifest at it, so it must run before
 * any client reads them. start launches the process and polls the port until it accepts; stop ends
 * it, and a later start on the same object reuses the port and the state file. state and outbox
 * read back what the server wrote to disk.
 */
package cl.selravik.fingerprints;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The API stand-in (stubs/api/server.py) for the tests: a fresh state from its seed in dir, on a
 * free port of 127.0.0.1, serving dir/manifest.json as the update manifest once a test writes it.
 * Building it points Utils (and so every CommonApi and the update check) at it.
 */
public class ApiStandIn {

    public final Path dir;
    public final int port;
    private Process process;

    public ApiStandIn(Path dir) throws Exception {
        this.dir = dir;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the Python
        // process can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        System.setProperty("staffattendance.api.url", base);
        System.setProperty("staffattendance.auth.endpoint", base + "/oauth/token");
        System.setProperty("staffattendance.update.manifest", base + "/manifest.json");
    }

    /** Starts the server (keeping the state of an earlier start) and waits until it answers. */
    public ApiStandIn start() throws Exception {
        process = new ProcessBuilder("python3", "stubs/api/server.py", String.valueOf(port),
                "--state", dir.resolve("state.json").toString(), "--outbox", dir.resolve("outbox.jsonl").toString(),
                "--manifest", dir.resolve("manifest.json").toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile()))
                .start();
        // The server gets 15 seconds to accept; each failed try costs up to 500 ms of connect
        // timeout plus a 100 ms pause.
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return this;
            } catch (Exception e) {
                // A process that already exited fails at once instead of waiting out the deadline;
                // either way the message carries server.log, which collects output across
                // restarts.
                if (!process.isAlive() || System.currentTimeMillis() > limite)
                    throw new IllegalStateException("the API stand-in did not start: "
                            + Files.readString(dir.resolve("server.log")));
                Thread.sleep(100);
            }
        }
    }

    public void stop() throws Exception {
        if (process != null) {
            // Waiting for exit frees the port before a later start on it and the files before the
            // directory is deleted.
            process.destroy();
            process.waitFor();
        }
    }

    /** The stand-in's whole state, as it wrote it last. */
    public JSONObject state() throws Exception {
        return new JSONObject(Files.readString(dir.resolve("state.json")));
    }

    /** The mails sent so far, oldest first. */
    public List<JSONObject> outbox() throws Exception {
        List<JSONObject> mails = new ArrayList<>();
        Path f = dir.resolve("outbox.jsonl");
        // Before any mail is sent the file may not exist, giving an empty list; blank lines are
        // skipped and every other line is one JSON object.
        if (Files.exists(f)) {
            for (String linea : Files.readAllLines(f))
                if (!linea.isBlank())
                    mails.add(new JSONObject(linea));
        }
        return mails;
    }
}
