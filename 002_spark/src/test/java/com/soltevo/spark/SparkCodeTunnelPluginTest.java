/*
 * Tests the code tunnel through its plug-in and through SparkVSCodeUtils.launchCodeTunnel. A log4j
 * appender added once to the root logger copies all log output into a shared StringWriter. The
 * tests poll that writer for the JSON lines of the tunnel's links. The device sign-in is expected
 * first; writing token.json then leads to the tunnel link, while an empty token.json makes the
 * launch fail.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SparkCodeTunnelPluginTest {
    @TempDir
    Path work;
    /**
     * Static and never cleared, so a line logged by one test stays visible to the next.
     */
    static final StringWriter log = new StringWriter();

    @BeforeAll
    static void captureLog() throws Exception {
        // Sets the system properties that stubs/downloads prints before any Spark or log4j use.
        Stubs.downloads();
        var context = (LoggerContext) LogManager.getContext(false);
        var appender = WriterAppender.newBuilder().setName("test").setTarget(log).build();
        appender.start();
        // Null level and filter let the appender receive every event that reaches the root logger.
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
    }

    /** Waits a little for the log line that the tunnel logs just after it hands on the link. */
    boolean logged(Pattern line) throws InterruptedException {
        // Up to 50 polls of 100 ms, then one last check for the result.
        for (int i = 0; i < 50 && !line.matcher(log.toString()).find(); i++) {
            Thread.sleep(100);
        }
        return line.matcher(log.toString()).find();
    }

    /** Waits for the redirect on 8080 and returns its Location. */
    String redirect() throws Exception {
        var response = Stubs.get("http://127.0.0.1:8080/");
        // Anything but a 302 redirect fails here, before the Location header is read.
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void pluginRedirectsToTheDeviceSignInAndLogsItsCodeThenTheTunnelLink() throws Exception {
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("tunnel")
                .set("spark.plugins", SparkCodeTunnelPlugin.class.getName())
                .set("spark.code.tunnel.work.dir", work.toString()));
        try {
            assertEquals("https://github.com/login/device", redirect());
            // The code has the form of two groups of four upper-case hex digits joined by a dash,
            // such as 1A2B-3C4D.
            assertTrue(logged(Pattern.compile("Code tunnel json: \\{\"url\":\"https://github.com/login/device\",\"code\":\"[0-9A-F]{4}-[0-9A-F]{4}\"}")), log.toString());
            // Writing the token file lets the tunnel continue past sign-in to its vscode.dev link.
            Files.writeString(work.resolve("token.json"), "{}");
            assertTrue(logged(Pattern.compile("Code tunnel json: \\{\"url\":\"https://vscode.dev/tunnel/[^\"]+\"}")), log.toString());
        } finally {
            sc.stop();
        }
    }

    @Test
    void tunnelEndingWithoutALinkFailsTheLaunch() throws Exception {
        // An empty token file is expected to end the tunnel before any link appears.
        Files.writeString(work.resolve("token.json"), "");
        var utils = new SparkVSCodeUtils();
        utils.workDir = work;
        var tunnel = CompletableFuture.runAsync(utils::launchCodeTunnel);
        // get wraps the failure of launchCodeTunnel in an ExecutionException, and 60 s bounds the
        // wait.
        var failure = assertThrows(ExecutionException.class, () -> tunnel.get(60, TimeUnit.SECONDS));
        // String.valueOf turns a null message into "null", so the check fails instead of throwing.
        assertTrue(String.valueOf(failure.getCause().getMessage()).contains("without a link"), String.valueOf(failure.getCause()));
    }
}
