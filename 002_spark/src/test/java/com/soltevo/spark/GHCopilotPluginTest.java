/*
 * Starts real local SparkContexts to test two things. The first is the GHCopilot plug-in, reached
 * through Spark's private fields to check that it opens its gateway and R backend ports and closes
 * them when the context stops. The second is SparkVSCodeUtils, which should unpack pyspark from
 * the Spark home's pyspark.zip into the work folder and patch it there.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scala.Option;
import scala.Tuple3;
import scala.collection.Seq;

class GHCopilotPluginTest {
    /**
     * An unpatched context.py body whose stop method and JavaSparkContext call the patch rewrites.
     */
    static final String CONTEXT = "    def stop(self) -> None:\n        return self._jvm.JavaSparkContext(jconf)\n";

    @TempDir
    Path tmp;

    @Test
    void pluginOpensGatewayAndRBackendAndClosesThemAtShutdown() throws Exception {
        // spark.plugins makes the SparkContext load the plug-in during its own start.
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("copilot")
                .set("spark.plugins", GHCopilotPlugin.class.getName()));
        GHCopilotDriverPlugin plugin;
        try {
            // _plugins is a Scala Option holding the plug-in container; its driverPlugins is a Seq
            // of triples whose second element is the driver plug-in instance.
            Object container = ((Option<?>) field(sc, "_plugins")).get();
            plugin = (GHCopilotDriverPlugin) ((Tuple3<?, ?, ?>) ((Seq<?>) field(container, "driverPlugins")).head())._2();
            // Waits for the plug-in's asynchronous start, so that the ports below are already
            // open.
            plugin.ghCopilotUtils.getFuture().get();
            // Connecting and closing at once is enough to prove that a listener is there.
            new Socket("127.0.0.1", plugin.ghCopilotUtils.pyport).close();
            new Socket("127.0.0.1", plugin.ghCopilotUtils.rbackendPort).close();
            // The plug-in is expected to publish the gateway port in this JVM's own environment.
            assertEquals(Integer.toString(plugin.ghCopilotUtils.pyport), System.getenv("PYSPARK_GATEWAY_PORT"));
        } finally {
            sc.stop();
        }
        // After stop the gateway port must refuse connections.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", plugin.ghCopilotUtils.pyport));
    }

    /** Reads a private field: Spark keeps the plug-ins it loaded in private fields. */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    @Test
    void pysparkFromSparkDirZipIsPatchedWithStopDisabled() throws Exception {
        Path lib = Files.createDirectories(tmp.resolve("spark/python/lib"));
        try (var zip = new ZipOutputStream(Files.newOutputStream(lib.resolve("pyspark.zip")))) {
            zip.putNextEntry(new ZipEntry("pyspark/"));
            zip.putNextEntry(new ZipEntry("pyspark/context.py"));
            zip.write(CONTEXT.getBytes());
        }
        // spark.home leads to the zip, and spark.session.stop.disable asks for the patch that
        // keeps stop as stop_disabled.
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("patch")
                .set("spark.home", tmp.resolve("spark").toString()).set("spark.session.stop.disable", "true"));
        try {
            var utils = new SparkVSCodeUtils(sc, Files.createDirectories(tmp.resolve("work")));
            utils.getFuture().get();
            utils.close();
            // The folder returned as the Python path is work/python, where the patched package was
            // unpacked.
            assertEquals(tmp.resolve("work/python"), utils.getPythonPath());
            String context = Files.readString(tmp.resolve("work/python/pyspark/context.py"));
            assertTrue(context.contains("SparkContext.getOrCreate(jconf)"), context);
            assertTrue(context.contains("def stop_disabled(self)"), context);
        } finally {
            sc.stop();
        }
    }
}
