/*
 * Starts the local servers the tests call and provides the polling helpers. start() probes a port,
 * launches a child process with its output appended to a log, registers a shutdown hook, and polls
 * until the port answers. await idles the Robolectric main looper between checks. kept fetches the
 * stub server's whole state and picks out one list.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servers the app calls, on this machine: Azurite (blob storage, 127.0.0.1:10000) and the stub
 * server (stubs/server/StubServer.java, 127.0.0.1:443 and :80). up() starts each as a child process
 * unless its port already answers (Robolectric may load this class once per sandbox), waits for it,
 * and stops what it started when the JVM exits. Their output goes to target/stub-logs/. await() waits
 * for the app's answers, kept() reads what the stub server holds.
 */
public class StubServices {

    /**
     * synchronized so two callers in one JVM cannot both find a port silent and start a second
     * copy.
     */
    public static synchronized void up() throws Exception {
        start(10000, "azurite", "stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "10000",
                "--location", "target/azurite", "--disableTelemetry");
        // The stub server is probed on port 80 only. Its source file is run directly by the java
        // launcher, with the data file and the keystore as arguments.
        start(80, "stub-server", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("stubs.classpath"),
                "stubs/server/StubServer.java", "stubs/stub-data.json", "target/stub-tls/stub.p12", "changeit");
    }

    private static void start(int port, String name, String... command) throws Exception {
        // A port that already answers counts as running, whoever started it; such a process is
        // never stopped by this class.
        if (answers(port)) {
            return;
        }
        File log = new File("target/stub-logs/" + name + ".log");
        log.getParentFile().mkdirs();
        // Standard error is merged into the log, and appendTo keeps the output of earlier runs.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // The hook destroys only processes that this JVM started.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms up to 600 times, about 60 s plus connect time, and fails early if the
        // process has already exited.
        for (int i = 0; i < 600 && !answers(port); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException(name + " stopped, see " + log);
            }
            Thread.sleep(100);
        }
        if (!answers(port)) {
            throw new IllegalStateException(name + " does not answer on port " + port + ", see " + log);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            // Connect timeout is 500 ms. Any IOException, refused or timed out, counts as not
            // answering.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Idles the main looper (where Volley and AsyncTask answers arrive) until the condition holds; 30 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms sleep give the 30 s. The looper is idled before each check, so
        // callbacks posted there have already run.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, which ends the calling test.
        fail("not in time");
    }

    /** What the stub server holds of one kind for one key (GET /stub/state); key null for the pdfs list. */
    static JSONArray kept(String kind, String key) throws Exception {
        JSONObject state;
        // The state is fetched fresh on every call, so polling sees entries added since the last
        // call.
        try (InputStream in = new URL("https://api.pelledex365.example/stub/state").openStream()) {
            state = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // With a key, the kind is an object of per-key arrays. A missing key gives an empty array
        // instead of null, so length() is 0 before the first entry.
        JSONArray list = key == null ? state.getJSONArray(kind) : state.getJSONObject(kind).optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }
}
