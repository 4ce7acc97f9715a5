/*
 * Prepares the JVM so that Python and R code can share the running SparkContext. initPy4JServer
 * first patches a PySpark context.py so that a new Python SparkContext wraps the JVM's existing
 * one. It tries SPARK_HOME first, then the installed pyspark package, then a copy extracted from
 * sparkDir into workDir. It then reuses a gateway port and secret from a driver connection-info
 * file, or starts its own Py4JServer. initRBackend starts an RBackend on a background thread, the
 * fields keep ports, secrets and pythonPath for callers to pass to child processes, and close
 * stops whichever servers were created.
 */
package com.soltevo.spark;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.apache.spark.SparkContext;
import org.apache.spark.api.python.Py4JServer;
import org.apache.spark.api.r.RAuthHelper;
import org.apache.spark.api.r.RBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class LangUtils {
    static Logger logger = LoggerFactory.getLogger(LangUtils.class);
    /**
     * Swapped in for the stop signature: the method named stop gets a body of pass, and the
     * original body now sits under stop_disabled, so Python code calling stop leaves the shared
     * context running.
     */
    private static final String STOP_REPLACE = "def stop(self) -> None:\n        pass\n\n    def stop_disabled(self) -> None:";
    /**
     * Replaces the statement that builds a fresh JavaSparkContext from jconf; the replacement
     * wraps the result of SparkContext.getOrCreate, so Python attaches to the context already
     * running in this JVM.
     */
    private static final String CONTEXT_REPLACE = "return self._jvm.JavaSparkContext.fromSparkContext(self._jvm.org.apache.spark.SparkContext.getOrCreate(jconf))";

    /**
     * workDir receives the extracted pyspark copy; sparkDir supplies python/lib with pyspark.zip
     * and the py4j zip. Both must be set before the fallback path or unzipPy4j runs.
     */
    Path workDir;
    Path sparkDir;
    Py4JServer py4jServer;
    RBackend rBackend;
    /**
     * Gateway port and secret, either read from the driver connection-info file or taken from the
     * Py4JServer started here.
     */
    int pyport;
    int rbackendPort;
    String secret;
    String rbackendSecret;
    /**
     * Directory to put on the Python path so the patched pyspark is imported; stays null if every
     * patch attempt threw.
     */
    Path pythonPath;

    /**
     * Asks the interpreter named in PYSPARK_PYTHON, or python3, to import pkg and print its
     * directory. env is added on top of the inherited environment and stdout is trimmed, so for
     * pyspark the result is the package folder inside site-packages.
     */
    public Path getPackagePath(String pkg, Map<String, String> env) throws IOException {
        String pysparkPython = System.getenv("PYSPARK_PYTHON");
        String cmd = pysparkPython != null ? pysparkPython : "python3";
        ProcessBuilder processBuilder = new ProcessBuilder(cmd, "-c", "import " + pkg + ", os; print(os.path.dirname(" + pkg + ".__file__))");
        processBuilder.environment().putAll(env);
        Process process = processBuilder.start();

        String pathStr = new String(process.getInputStream().readAllBytes());

        return Path.of(pathStr.trim());
    }

    public Path alterPysparkInitializeContext(boolean disableStop) throws IOException {
        String sparkHome = System.getenv("SPARK_HOME");
        if (sparkHome != null) {
            Path pyWorkDir = Path.of(sparkHome).resolve("python");
            var pysparkPath = pyWorkDir.resolve("pyspark").resolve("context.py");
            var pysparkContextPath = pyWorkDir.resolve("pyspark").resolve("core").resolve("context.py");
            // Older layouts keep context.py directly in pyspark, newer ones in pyspark/core; the
            // || stops after the first file patched. A file that is already patched no longer
            // contains the old statement, so it reports false and the search moves on.
            if (fixContext(pysparkPath, disableStop) || fixContext(pysparkContextPath, disableStop)) {
                // The py4j zip from sparkDir's python/lib is extracted next to the patched sources
                // so both import from one directory.
                unzipPy4j(pyWorkDir);
                return pyWorkDir;
            }
        }
        var path = getPackagePath("pyspark", Map.of());
        var pysparkPath = path.resolve("context.py");
        var pysparkContextPath = path.resolve("core").resolve("context.py");
        if (fixContext(pysparkPath, disableStop) || fixContext(pysparkContextPath, disableStop)) {
            // Returns the parent of the package folder, the directory that contains pyspark, which
            // is what belongs on the Python path.
            return path.getParent();
        }

        // Neither location held an unpatched context.py, so a private copy is extracted and
        // patched instead.
        return alterSecondaryPysparkInitializeContext(disableStop);
    }

    public void unzipPy4j(Path pythonDir) throws IOException {
        // Takes the first file in python/lib whose name starts with py4j and ends with .zip; if
        // there is none, nothing is extracted.
        try(Stream<Path> zipList = Files.list(sparkDir.resolve("python/lib"))) {
            var py4jZip = zipList.filter(p -> p.getFileName().toString().startsWith("py4j"))
                    .filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .findFirst().orElse(null);

            if (py4jZip != null) {
                NotebookUtils.unzip(py4jZip, pythonDir);
            }
        }
    }

    public Path alterSecondaryPysparkInitializeContext(boolean disableStop) throws IOException {
        var pythonDir = workDir.resolve("python");
        Files.createDirectories(pythonDir);
        var pysparkZip = sparkDir.resolve("python/lib/pyspark.zip");
        // Without pyspark.zip only py4j is extracted, and the returned directory holds no pyspark.
        if (Files.exists(pysparkZip)) {
            NotebookUtils.unzip(pysparkZip, pythonDir);
            var pysparkPath = pythonDir.resolve("pyspark").resolve("context.py");
            if (!fixContext(pysparkPath, disableStop)) {
                var pysparkContextPath = pythonDir.resolve("pyspark").resolve("core").resolve("context.py");
                fixContext(pysparkContextPath, disableStop);
            }
        }

        unzipPy4j(pythonDir);

        return pythonDir;
    }

    /**
     * Returns true only when the file exists and still contains the original constructor call,
     * after rewriting it with every occurrence replaced and stop disabled when asked.
     */
    private boolean fixContext(Path pysparkPath, boolean disableStop) throws IOException {
        if (Files.exists(pysparkPath)) {
            var oldStatement = "return self._jvm.JavaSparkContext(jconf)";

            var pyspark = Files.readString(pysparkPath);
            if (pyspark.contains(oldStatement)) {
                pyspark = pyspark.replace(oldStatement, CONTEXT_REPLACE);

                if (disableStop) {
                    var stopStatement = "def stop(self) -> None:";
                    pyspark = pyspark.replace(stopStatement, STOP_REPLACE);
                }

                Files.writeString(pysparkPath, pyspark);
                return true;
            }
        }
        return false;
    }


    void initPy4JServer(SparkContext sc) throws IOException, NoSuchFieldException, IllegalAccessException {
        // Only the literal true, in any letter case, disables stop; a missing key counts as false.
        var disableSessionStop = sc.getConf().get("spark.session.stop.disable", "false").equalsIgnoreCase("true");
        try {
            pythonPath = alterPysparkInitializeContext(disableSessionStop);
        } catch (IOException e) {
            try {
                // An IOException from the first attempt, such as a failed interpreter launch,
                // falls back to the private copy; if that fails too, pythonPath keeps its previous
                // value and startup continues.
                pythonPath = alterSecondaryPysparkInitializeContext(disableSessionStop);
            } catch (IOException ex) {
                logger.error("Failed to alter pyspark initialize context", ex);
            }
        }

        // When set, this points at a file or directory; the first regular file ending in .info
        // found beneath it is read.
        String path = System.getenv("_PYSPARK_DRIVER_CONN_INFO_PATH");

        if (path != null && !path.isEmpty()) {
            Path infopath = Path.of(path);
            if (Files.exists(infopath)) {
                try (Stream<Path> walkStream = Files.walk(infopath)) {
                    walkStream.filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().endsWith(".info"))
                            .findFirst().ifPresent(p -> {
                                try (var connInfo = new DataInputStream(Files.newInputStream(p))) {
                                    // Layout read with DataInputStream: an int gateway port, an
                                    // int client port, then the secret in modified UTF-8.
                                    pyport = connInfo.readInt();
                                    // skip the client port
                                    connInfo.readInt();
                                    secret = connInfo.readUTF();
                                } catch (IOException e) {
                                    logger.error("Failed to delete file: {}", p, e);
                                }
                            });
                }
            }
        }
        // A server is started only when neither the info file nor an earlier call supplied a
        // secret, so an existing gateway is reused rather than duplicated.
        if (secret == null || secret.isEmpty()) {
            py4jServer = new Py4JServer(sc.conf());
            pyport = py4jServer.getListeningPort();
            secret = py4jServer.secret();
            py4jServer.start();

            // write into the JVM's otherwise unmodifiable environment map
            Map<String, String> sysenv = System.getenv();
            // The map returned by getenv wraps a modifiable map in its field m; writing to that
            // inner map makes later getenv calls in this JVM return the gateway settings.
            Field field = sysenv.getClass().getDeclaredField("m");
            field.setAccessible(true);
            Map<String, String> env = (Map<String, String>) field.get(sysenv);
            env.put("PYSPARK_GATEWAY_PORT", Integer.toString(pyport));
            env.put("PYSPARK_GATEWAY_SECRET", secret);
            env.put("PYSPARK_PIN_THREAD", "true");
            logger.info("PYSPARK_GATEWAY_PORT: {}", pyport);
            logger.info("PYSPARK_GATEWAY_SECRET set");
        }
    }

    /**
     * init binds the backend and returns its port together with an auth helper that holds the
     * secret. run blocks while serving, so it is started on the common fork-join pool, and any
     * failure there is only logged.
     */
    void initRBackend() {
        rBackend = new RBackend();
        Tuple2<Object, RAuthHelper> tuple = rBackend.init();
        rbackendPort = (Integer) tuple._1;
        rbackendSecret = tuple._2.secret();

        CompletableFuture.runAsync(() -> {
            try {
                rBackend.run();
            } catch (Exception e) {
                logger.error("Failed to run RBackend", e);
            }
        });
        logger.info("RBACKEND_PORT: {}", rbackendPort);
        logger.info("RBACKEND_SECRET set");
    }

    /**
     * Each server is stopped only if it was created here; when the gateway came from an info file,
     * py4jServer stays null.
     */
    public void close() {
        if (py4jServer != null) {
            py4jServer.shutdown();
        }

        if (rBackend != null) {
            rBackend.close();
        }
    }
}
