/*
 * Runs JupyterDriverPlugin.main with a jupyter command on PATH that hands its arguments to
 * stubs/jupyter. The served lab page is expected to show that no Spark gateway or app dir was
 * passed. Cleanup ends jupyter, removes the command and interrupts the main thread.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in stubs/pod as the driver notebook-driver; target/bin stands first on PATH. */
class JupyterDriverPluginTest {
    @TempDir
    Path home;

    @Test
    void mainLaunchesTheJupyterOnPathWithoutSpark() throws Exception {
        Stubs.kubernetes();
        Path jupyter = Stubs.onPath("jupyter", "exec " + Stubs.ROOT.resolve("stubs/jupyter") + " \"$@\"");
        // Points the home folder at a temporary folder for anything that main writes there.
        System.setProperty("user.home", home.toString());
        var main = new Thread(() -> {
            try {
                JupyterDriverPlugin.main(new String[0]);
            } catch (InterruptedException ignored) {
            }
        });
        // As a daemon the thread cannot keep the JVM alive if the interrupt leaves it blocked.
        main.setDaemon(true);
        main.start();
        try {
            String page = Stubs.get("http://127.0.0.1:8888" + JupyterPluginTest.BASE_URL + "/lab").body();
            // Empty app-dir and PYSPARK_GATEWAY_PORT values show that jupyter started without
            // Spark.
            assertTrue(page.contains("app-dir=\n") && page.contains("PYSPARK_GATEWAY_PORT=\n"), page);
        } finally {
            JupyterLabTest.stopJupyter();
            Files.delete(jupyter);
            main.interrupt();
        }
    }
}
