/*
 * Runs an editor server beside a Spark driver and connects it to the driver's language gateways.
 * Construction starts two tasks in parallel: one reuses a Py4J gateway that PySpark already
 * published or starts a new one, and the other starts an R backend, recording their ports and
 * secrets; getFuture completes when both are done. Callers then either run installCodeServer and
 * then launchCodeServer, or run launchCodeTunnel. Both launch methods pass the gateway secrets and
 * ports to NotebookUtils.runProcess. The launched process is kept in a field so close can destroy
 * it along with the backends.
 */
package com.soltevo.spark;

import io.undertow.Undertow;
import io.undertow.server.handlers.RedirectHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.apache.spark.SparkContext;
import org.apache.spark.api.python.Py4JServer;
import org.apache.spark.api.r.RAuthHelper;
import org.apache.spark.api.r.RBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class SparkVSCodeUtils {

    /**
     * Shared static logger, also used by the driver plugins to report failed launches.
     */
    static Logger logger = LoggerFactory.getLogger(SparkCodeServerDriverPlugin.class);
    public static final String CODE_SERVER_VERSION = "4.95.3";

    /**
     * One port serves two roles: code-server's bind address and, in tunnel mode, the Undertow
     * redirect server.
     */
    final int CODESERVER_PORT = 8080;
    Path workDir;
    /**
     * Used for SPARK_HOME, for the py4j zip on PYTHONPATH and by LangUtils.
     */
    Path sparkDir;
    Py4JServer py4jServer;
    RBackend rBackend;
    /**
     * pyport and secret come from a PySpark connection file or from a Py4JServer started here; the
     * R backend fields come from initRBackend. Every launch passes all four to the child process.
     */
    int pyport;
    int rbackendPort;
    String secret;
    String rbackendSecret;
    /**
     * Set by LangUtils during initPy4JServer; stays null when both patch attempts fail, and
     * launchCodeServer then leaves it off PYTHONPATH.
     */
    Path pythonPath;
    /**
     * Null only with the no-arg constructor, a case SparkCodeServerDriverPlugin checks for.
     */
    CompletableFuture<Void> fut;
    /**
     * Last launched editor process, destroyed by close.
     */
    Process process;

    /**
     * Leaves every field unset and starts no backend.
     */
    public SparkVSCodeUtils() {
    }

    public SparkVSCodeUtils(SparkContext sc, Path workDir) {
        this.workDir = workDir;
        // Spark home from the context if it is set, else the work directory's parent; for example,
        // /opt/spark/work-dir gives /opt/spark.
        sparkDir = sc.getSparkHome()
                .map(given -> Path.of(given))
                .getOrElse(workDir::getParent);
        // Both backends start concurrently on the common pool; checked failures in the Py4J start
        // are wrapped so they fail fut.
        CompletableFuture<Void> py4jStarted = CompletableFuture.runAsync(() -> {
            try {
                initPy4JServer(sc);
            } catch (IOException | NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        CompletableFuture<Void> rBackendStarted = CompletableFuture.runAsync(this::initRBackend);
        // fut completes normally only when both tasks finish without throwing; otherwise it
        // completes exceptionally and launches chained on it do not run.
        this.fut = CompletableFuture.allOf(py4jStarted, rBackendStarted);
    }

    public CompletableFuture<Void> getFuture() {
        return fut;
    }

    public Path getPythonPath() {
        return pythonPath;
    }

    /**
     *
     * @return whether code-server is installed in the local PATH
     */
    boolean isInstalled() {
        // Counts as installed when code-server --help can be started and waited on, whatever its
        // exit code; any IOException or interruption gives false.
        try {
            NotebookUtils.runProcess(
                    List.of("--help"),
                    Map.of(),
                    "code-server",
                    true,
                    null
            ).waitFor();
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    boolean isMac() {
        // Case-insensitive substring match on os.name, so a value such as "Mac OS X" matches.
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    String[] installCodeServer() {
        return installCodeServer(CODE_SERVER_VERSION);
    }

    String[] installCodeServer(String version) {

        // All download and install work happens only when code-server cannot be run from PATH.
        if (!isInstalled()) {
            // Location the standalone install is expected to use under --prefix workDir; if it
            // already exists, the download and the extension installs are skipped.
            Path codeserver = workDir.resolve("bin").resolve("code-server");
            Path extensions = workDir.resolve("extensions");
            if (!Files.exists(codeserver)) {
                URI url = URI.create("https://code-server.dev/install.sh");
                Path path = workDir.resolve("install.sh");
                try (InputStream in = url.toURL().openStream()) {
                    // copy the stream to the file
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);

                    // set permissions 755
                    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
                    logger.info("installing");

                    // if os is mac run
                    if (isMac()) {
                        // On macOS the script runs through arch -x86_64 and its exit code is not
                        // consulted, so the release-tarball fallback below applies only to other
                        // systems.
                        NotebookUtils.runProcess(
                                List.of("-x86_64", path.toString(), "--version", version, "--method", "standalone", "--prefix", workDir.toString()),
                                Map.of(
                                        "XDG_CACHE_HOME", workDir.resolve(".cache").toString()
                                ),
                                "arch",
                                true,
                                null
                        ).waitFor();
                    } else {
                        Process p = NotebookUtils.runProcess(
                                List.of("--version", version, "--method", "standalone", "--prefix", workDir.toString()),
                                Map.of(
                                        "XDG_CACHE_HOME", workDir.resolve(".cache").toString()
                                ),
                                path.toString(),
                                true,
                                null
                        );
                        int ec = p.waitFor();
                        logger.info("install.sh exit code: {}", ec);
                        // On a non-zero exit the linux-amd64 release tarball is extracted into
                        // workDir and codeserver is repointed; for example, version 4.95.3 gives
                        // workDir/code-server-4.95.3-linux-amd64/bin/code-server. Execute bits are
                        // then set on that launcher and on its lib/node.
                        if (ec != 0) {
                            logger.info("installing from github");
                            SparkUtils.untar(URI.create("https://github.com/coder/code-server/releases/download/v" + version + "/code-server-" + version + "-linux-amd64.tar.gz").toURL(), workDir, true);
                            Path codeserverbase = workDir.resolve("code-server-" + version + "-linux-amd64");
                            codeserver = codeserverbase.resolve("bin").resolve("code-server");
                            Files.setPosixFilePermissions(codeserver, PosixFilePermissions.fromString("rwxr-xr-x"));
                            Files.setPosixFilePermissions(codeserverbase.resolve("lib").resolve("node"), PosixFilePermissions.fromString("rwxr-xr-x"));
                        }
                    }
                    logger.info("installing extensions");
                    // Each extension install runs with HOME set to workDir and the shared
                    // extensions dir, and is awaited before the next one starts; exit codes are
                    // not checked.
                    NotebookUtils.runProcess(
                            List.of("--install-extension", "ms-python.python", "--extensions-dir", extensions.toString(), "--auth", "none"),
                            Map.of("HOME", workDir.toString()),
                            codeserver.toString(),
                            true,
                            null
                    ).waitFor();

                    NotebookUtils.runProcess(
                            List.of("--install-extension", "ms-toolsai.jupyter", "--extensions-dir", extensions.toString(), "--auth", "none"),
                            Map.of("HOME", workDir.toString()),
                            codeserver.toString(),
                            true,
                            null
                    ).waitFor();

                    NotebookUtils.runProcess(
                            List.of("--install-extension", "ms-toolsai.jupyter-keymap", "--extensions-dir", extensions.toString(), "--auth", "none"),
                            Map.of("HOME", workDir.toString()),
                            codeserver.toString(),
                            true,
                            null
                    ).waitFor();

                    NotebookUtils.runProcess(
                            List.of("--install-extension", "ms-toolsai.jupyter-renderers", "--extensions-dir", extensions.toString(), "--auth", "none"),
                            Map.of("HOME", workDir.toString()),
                            codeserver.toString(),
                            true,
                            null
                    ).waitFor();
                } catch (IOException | InterruptedException e) {
                    // Any download, permission or process failure aborts the install and is
                    // rethrown unchecked, so the calling future completes exceptionally and the
                    // plugin logs it.
                    logger.error("Failed to install code-server", e);
                    throw new RuntimeException(e);
                }
            }
            logger.info("code-server installed");
            // Returns the launcher path first and the extensions dir second, the order
            // launchCodeServer reads.
            return new String[]{codeserver.toString(), extensions.toString()};
        }

        // With code-server on PATH, the bare command name and an empty extensions dir are
        // returned; the empty string makes launchCodeServer leave out --extensions-dir.
        return new String[]{"code-server", ""};
    }

    Process launchCodeServer(String[] installed) {
        try {
            // installed must hold at least two entries, as installCodeServer returns.
            String codeserver = installed[0];
            String extensions = installed[1];
            logger.info("starting");
            // code-server listens on every interface at CODESERVER_PORT with password auth and
            // keeps user data in workDir.
            var args = new ArrayList<>(List.of(
                    "--auth",
                    "password",
                    "--bind-addr",
                    "0.0.0.0:" + CODESERVER_PORT,
                    "--user-data-dir",
                    workDir.toString()
            ));
            if (!extensions.isEmpty()) {
                args.addAll(List.of("--extensions-dir", extensions));
            }

            // PYTHONPATH is the py4j source zip under sparkDir/python/lib, followed by ':' and
            // pythonPath when it is set; for example, sparkDir /opt/spark and pythonPath /w/py
            // give /opt/spark/python/lib/py4j-...-src.zip:/w/py. The process is returned without
            // waiting for it.
            process = NotebookUtils.runProcess(
                    args,
                    Map.of("HOME", workDir.toString(),
                            "PYTHONPATH", sparkDir.resolve("python/lib/py4j-0.10.9.7-src.zip") + (getPythonPath() != null ? ":" + getPythonPath().toString() : ""),
                            "SPARK_HOME", sparkDir.toString()
                    ),
                    codeserver,
                    true,
                    null,
                    secret,
                    pyport,
                    rbackendSecret,
                    rbackendPort
            );

            return process;
        } catch (IOException | InterruptedException e) {
            // Rethrown unchecked so the failure reaches the future this method runs in.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets a stable VS Code build for this platform and starts a tunnel. It waits for the first
     * login or access link in the tunnel's output, then redirects every request on CODESERVER_PORT
     * to that link until the tunnel process exits. The calling thread is blocked for the tunnel's
     * whole lifetime.
     */
    void launchCodeTunnel() {
        try {
            boolean isMac = isMac();
            boolean isArm = System.getProperty("os.arch").equals("aarch64");
            // Any macOS gives darwin-universal; otherwise aarch64 gives linux-arm64 and every
            // other architecture gives linux-x64.
            String os = isMac ? "darwin-universal" : isArm ? "linux-arm64" : "linux-x64";
            URL url = URI.create("https://code.visualstudio.com/sha/download?build=stable&os=" + os).toURL();
            Path codePath;
            if (isMac) {
                Path code = Path.of("Visual Studio Code.app").resolve("Contents").resolve("Resources").resolve("app").resolve("bin").resolve("code");
                // On macOS an app already in /Applications is reused; otherwise the zip is
                // unpacked into workDir and the same relative path is used there.
                codePath = Path.of("/Applications").resolve(code);
                if (Files.exists(codePath)) {
                    logger.info("Code already installed");
                } else {
                    codePath = workDir.resolve(code);
                    NotebookUtils.unzip(url.openStream(), workDir);
                    Files.setPosixFilePermissions(codePath, PosixFilePermissions.fromString("rwxr-xr-x"));
                }

            } else {
                Path base = isArm ? Path.of("VSCode-linux-arm64") : Path.of("VSCode-linux-x64");
                Path code = Path.of("code-tunnel");
                codePath = workDir.resolve(base).resolve("bin").resolve(code);
                // On Linux no existing copy is looked for before SparkUtils.untar; the launcher is
                // bin/code-tunnel inside the extracted VSCode-linux-<arch> folder.
                SparkUtils.untar(url, workDir, true);
                try {
                    // A permission failure is only logged, and the launch is still attempted.
                    Files.setPosixFilePermissions(codePath, PosixFilePermissions.fromString("rwxr-xr-x"));
                } catch (Exception e) {
                    logger.warn("Failed to set permissions on code", e);
                }
            }
            // CLI data, server data and extensions all live under workDir, and the license terms
            // are accepted on the command line.
            var tunnelCmd = List.of("tunnel",
                    "--cli-data-dir",
                    workDir.toString(),
                    "--extensions-dir",
                    workDir.resolve("extensions").toString(),
                    "--accept-server-license-terms",
                    "--server-data-dir",
                    workDir.toString()
            );
            process = NotebookUtils.runProcess(
                    tunnelCmd,
                    Map.of("XDG_CACHE_HOME", workDir.resolve(".cache").toString()),
                    codePath.toString(),
                    false,
                    null,
                    secret,
                    pyport,
                    rbackendSecret,
                    rbackendPort
            );

            // stderr is drained to this JVM's stderr on its own task, so a full error pipe cannot
            // stall the child while stdout is being parsed.
            CompletableFuture.runAsync(() -> {
                try {
                    process.getErrorStream().transferTo(System.err);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            String openLinkPrefix = "Open this link in your browser";
            String grantAccessPrefix = "To grant access to the server";
            // Hand-off between the stdout reader and this thread. The reader puts each link it
            // finds, and its finally adds an empty string when output ends or reading fails, so
            // take below returns even if no link ever appears.
            BlockingQueue<String> linkQueue = new LinkedBlockingQueue<>();
            CompletableFuture.runAsync(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line = br.readLine();
                    while (line != null) {
                        if (line.startsWith(openLinkPrefix) || line.startsWith(grantAccessPrefix)) {
                            String[] linkSplit = line.substring(line.indexOf("https://")).trim().split(" ");
                            String uri = linkSplit[0];
                            linkQueue.put(uri);
                            String codeTunnelJson;
                            if (linkSplit.length > 1) {
                                // Built by string concatenation and used only for the log line.
                                codeTunnelJson = "{\"url\":\"" + uri + "\",\"code\":\"" + linkSplit[linkSplit.length - 1] + "\"}";
                            } else {
                                codeTunnelJson = "{\"url\":\"" + uri + "\"}";
                            }

                            logger.info("Code tunnel json: " + codeTunnelJson);
                        }
                        line = br.readLine();
                    }
                } catch (IOException | InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    linkQueue.add("");
                }
            });
            // Only the first link is used, and later ones stay in the queue; an empty string means
            // the output ended without a link.
            String uri = linkQueue.take();
            if (uri.isEmpty()) {
                throw new IOException("Code tunnel ended without a link");
            }
            // Start Undertow server
            Undertow server = Undertow.builder()
                    .addHttpListener(CODESERVER_PORT, "0.0.0.0") // Listen on port CODESERVER_PORT
                    .setHandler(new RedirectHandler(uri)) // Redirect all traffic to `uri`
                    .build();
            // Undertow answers every request on CODESERVER_PORT with a redirect to the tunnel
            // link.
            server.start();
            try {
                // The redirect server lives exactly as long as the tunnel process; the finally
                // stops it even if waiting is interrupted.
                process.waitFor();
            } finally {
                server.stop();
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * First patches PySpark context initialisation through LangUtils. It then takes the gateway
     * port and secret from a connection file that PySpark published or, failing that, from a
     * Py4JServer started here. Reflection exceptions propagate to the constructor's task and fail
     * fut.
     */
    private void initPy4JServer(SparkContext sc) throws IOException, NoSuchFieldException, IllegalAccessException {
        // Any casing of "true" enables the flag, and the flag is passed to both LangUtils
        // variants.
        var disableSessionStop = sc.getConf().get("spark.session.stop.disable", "false").equalsIgnoreCase("true");
        var langUtils = new LangUtils();
        langUtils.workDir = workDir;
        langUtils.sparkDir = sparkDir;
        try {
            // If the primary patch throws IOException the secondary variant is tried; if that also
            // fails the error is only logged and pythonPath stays null.
            pythonPath = langUtils.alterPysparkInitializeContext(disableSessionStop);
        } catch (IOException e) {
            try {
                pythonPath = langUtils.alterSecondaryPysparkInitializeContext(disableSessionStop);
            } catch (IOException ex) {
                logger.error("Failed to alter pyspark initialize context", ex);
            }

        }


        // When set, this variable names a path that is walked for the first regular file ending in
        // .info.
        String path = System.getenv("_PYSPARK_DRIVER_CONN_INFO_PATH");
        if (path != null && !path.isEmpty()) {
            Path infopath = Path.of(path);
            if (Files.exists(infopath)) {
                try (Stream<Path> walkStream = Files.walk(infopath)) {
                    walkStream.filter(Files::isRegularFile)    // Only regular files (no directories)
                            .filter(p -> p.getFileName().toString().endsWith(".info"))
                            .findFirst().ifPresent(p -> {
                                // read header from file
                                try (var connInfo = new DataInputStream(Files.newInputStream(p))) {
                                    // The file is read as an int port, a skipped int, then a
                                    // modified-UTF-8 secret, in DataInputStream layout; a read
                                    // error is only logged and leaves the fields unchanged.
                                    pyport = connInfo.readInt();
                                    connInfo.readInt();
                                    secret = connInfo.readUTF();
                                } catch (IOException e) {
                                    logger.error("Failed to delete file: " + p, e);
                                }
                            });
                }
            }
        }
        // Without a secret from a connection file, a new gateway is started from the Spark conf,
        // and its port and secret are kept for the launches.
        if (secret == null || secret.isEmpty()) {

            py4jServer = new Py4JServer(sc.conf());
            pyport = py4jServer.getListeningPort();
            secret = py4jServer.secret();
            py4jServer.start();
            Map<String, String> sysenv = System.getenv();
            // System.getenv returns a read-only view whose private field m holds the backing map.
            // Writing to that map through reflection makes later System.getenv lookups in this JVM
            // see the gateway port, secret and pin-thread setting.
            Field field = sysenv.getClass().getDeclaredField("m");
            field.setAccessible(true);
            Map<String, String> env = (Map<String, String>) field.get(sysenv);
            env.put("PYSPARK_GATEWAY_PORT", Integer.toString(pyport));
            env.put("PYSPARK_GATEWAY_SECRET", secret);
            env.put("PYSPARK_PIN_THREAD", "true");
            logger.info("PYSPARK_GATEWAY_PORT: {}", pyport);
        }
    }

    /**
     * init binds the backend and returns its port and auth helper. run serves connections and
     * blocks, so it runs as a separate async task, and this method returns as soon as the port and
     * secret are known.
     */
    private void initRBackend() {

        rBackend = new RBackend();
        Tuple2<Object, RAuthHelper> tuple = rBackend.init();
        // The Scala tuple holds the port as an Object, so it is cast to Integer.
        rbackendPort = (Integer) tuple._1;
        rbackendSecret = tuple._2.secret();

        CompletableFuture.runAsync(() -> {
            try {
                rBackend.run();
            } catch (Exception e) {
                // A failure while serving is only logged and does not affect fut, which depends
                // only on this method returning.
                logger.error("Failed to run RBackend", e);
            }
        });

        logger.info("RBACKEND_PORT: {}", rbackendPort);
    }

    public void close() {
        // Each resource is released only if it exists: process after a launch, py4jServer only
        // when this instance started its own gateway, and rBackend after initRBackend has run.
        if (process != null) {
            process.destroy();
        }
        if (py4jServer != null) {
            py4jServer.shutdown();
        }
        if (rBackend != null) {
            rBackend.close();
        }
    }
}
