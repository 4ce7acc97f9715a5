/*
 * Builds and starts child processes for notebook, Python and R work, and prepares the tools they
 * need. getProcess assembles the command line and environment for both runProcess overloads, and
 * one of those overloads also adds the Spark gateway and R backend variables through langEnv.
 * Other helpers probe for jupyter, ray and node by running them, install uv and Node.js into a
 * work directory on demand, and extract zip files. They also fetch a git repository into an
 * existing directory and read a label from the driver's Kubernetes pod. State is limited to the
 * two flags that record the latest probes.
 */
package com.soltevo.spark;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.URIish;

public class NotebookUtils {
    /**
     * Node release fetched when no version is given.
     */
    static final String DEFAULT_NODE_VERSION = "v22.11.0";
    /**
     * These hold the result of the latest probe; the probe methods rerun their command on every
     * call instead of returning the stored value.
     */
    static boolean isInstalled = false;
    static boolean isRayInstalled = false;

    /**
     * Adds entries to env in place. The Python gateway variables are written only when secret is
     * non-null, and the R backend ones only when rbackendSecret is non-null, so a caller without a
     * gateway passes null rather than relying on the port value.
     */
    public static void langEnv(Map<String, String> env, String secret, int pyport, String rbackendSecret, int rbackendPort) {
        if (secret != null) {
            env.put("PYSPARK_GATEWAY_PORT", Integer.toString(pyport));
            env.put("PYSPARK_GATEWAY_SECRET", secret);
            env.put("PYSPARK_PIN_THREAD", "true");
        }

        if (rbackendSecret != null) {
            env.put("EXISTING_SPARKR_BACKEND_PORT", Integer.toString(rbackendPort));
            env.put("SPARKR_BACKEND_AUTH_SECRET", rbackendSecret);
        }

        // local ollama
        env.put("OPENAI_API_KEY", "ollama");
        // Points client variables that read these keys at a server on localhost port 11434
        // whenever langEnv is applied.
        env.put("OPENAI_API_BASE", "http://localhost:11434/v1/");
    }

    /**
     * Synchronized so that concurrent callers cannot download and run the installer twice. The
     * installer runs with HOME, CARGO_HOME and XDG_CACHE_HOME inside workDir, and the existence of
     * workDir/.local/bin/uv is what marks the install as done. Download, run and interrupt
     * failures are rethrown unchecked.
     */
    public synchronized static Path installUv(Path workDir) throws IOException {
        Path uv = workDir.resolve(".local").resolve("bin").resolve("uv");
        Path cargoDir = workDir.resolve(".cargo");
        if (!Files.exists(uv)) {
            Path cacheDir = workDir.resolve(".cache");

            URI url = URI.create("https://astral.sh/uv/install.sh");
            Path path = workDir.resolve("install.sh");
            try (InputStream in = url.toURL().openStream()) {
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
                // waitFor blocks until the script exits; its exit code is not checked.
                runProcess(List.of(), Map.of("HOME", workDir.toString(), "CARGO_HOME", cargoDir.toString(), "XDG_CACHE_HOME", cacheDir.toString()), path.toString(), true, null).waitFor();
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        return uv;
    }

    /**
     * Starts the command without waiting; the caller owns the returned Process and any pipes it
     * exposes.
     */
    public static Process runProcess(List<String> arguments, Map<String, String> environment, String processName, boolean inheritOutput, Path dir) throws IOException, InterruptedException {
        var pb = getProcess(arguments, environment, processName, inheritOutput, dir);

        return pb.start();
    }

    /**
     * langEnv runs after the caller's environment has been merged, so the gateway, backend and
     * endpoint values replace any entries of the same name that the caller passed.
     */
    public static Process runProcess(List<String> arguments, Map<String, String> environment, String processName, boolean inheritOutput, Path dir, String secret, int pyport, String rbackendSecret, int rbackendPort) throws IOException, InterruptedException {
        var pb = getProcess(arguments, environment, processName, inheritOutput, dir);

        Map<String, String> env = pb.environment();

        langEnv(env, secret, pyport, rbackendSecret, rbackendPort);

        return pb.start();
    }

    /**
     * The command is processName followed by arguments, so jupyter with [--version] runs jupyter
     * --version. stderr always goes to this JVM's stderr, while stdout is inherited only when
     * inheritOutput is true and otherwise stays a pipe the caller must read. The environment
     * starts as a copy of this JVM's, with the entries from environment layered on top.
     */
    public static ProcessBuilder getProcess(List<String> arguments, Map<String, String> environment, String processName, boolean inheritOutput, Path dir) throws IOException, InterruptedException {
        ArrayList<String> args = new ArrayList<>(Collections.singleton(processName));
        args.addAll(arguments);
        var pb = new ProcessBuilder(args);
        if (dir != null) {
            pb.directory(dir.toFile());
        }
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        if (inheritOutput) {
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        }

        Map<String, String> env = pb.environment();

        if (environment != null) {
            env.putAll(environment);
        }

        return pb;
    }

    public static boolean isMac() {
        // Matches any os.name containing mac in any letter case.
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * Copies the two classpath resources into the current working directory, overwriting older
     * copies; if either resource is absent, neither file is written.
     */
    public static void writeContextPatch() throws IOException {
        Path patchPath = Path.of("context.patch");
        Path applyPath = Path.of("apply_context_patch.sh");

        try(InputStream patchIn = NotebookUtils.class.getResourceAsStream("/context.patch");
            InputStream applyIn = NotebookUtils.class.getResourceAsStream("/apply_context_patch.sh")) {

            if (patchIn != null && applyIn != null) {
                Files.copy(patchIn, patchPath, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(applyIn, applyPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static boolean isInstalled() {
        try {
            var process = getProcess(List.of("--version"), Map.of(), "jupyter", false, null).start();
            String output = new String(process.getInputStream().readAllBytes());
            // jupyter --version prints one line per component. The result is true when some line
            // mentions jupyterlab without saying not installed, so a line like jupyterlab : not
            // installed gives false, and a failed launch also gives false.
            isInstalled = Arrays.stream(output.split("\n")).filter(s -> s.contains("jupyterlab")).anyMatch(s -> !s.contains("not installed"));
        } catch (IOException | InterruptedException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    public static boolean isRayInstalled() {
        try {
            var process = getProcess(List.of("--version"), Map.of(), "ray", false, null).start();
            String output = new String(process.getInputStream().readAllBytes());
            // Any output line containing ray counts as installed; a missing binary makes start
            // throw, which is caught and recorded as false.
            isRayInstalled = Arrays.stream(output.split("\n")).anyMatch(s -> s.contains("ray"));
        } catch (IOException | InterruptedException e) {
            isRayInstalled = false;
        }

        return isRayInstalled;
    }

    public static Path installNode(Path workDir) throws IOException {
        return installNode(workDir, DEFAULT_NODE_VERSION);
    }

    /**
     * Returns the bin directory of a freshly extracted Linux x64 build, or null when node already
     * runs, so callers must treat null as meaning node is already available.
     */
    public static Path installNode(Path workDir, String nodeVersion) throws IOException {
        if (! isNodeInstalled()) {
            String url = "https://nodejs.org/dist/" + nodeVersion + "/node-" + nodeVersion + "-linux-x64.tar.xz";

            // The archive is fetched and extracted straight into workDir, producing the
            // node-<version>-linux-x64 folder resolved below.
            SparkUtils.untar(URI.create(url).toURL(), workDir, false);

            var nodepath = workDir.resolve("node-" + nodeVersion + "-linux-x64").resolve("bin");

            // Every entry in bin is given rwxr-xr-x so that the launchers there can be executed.
            try(var flist = Files.list(nodepath)) {
                for (Path p: flist.collect(Collectors.toUnmodifiableList())) {
                    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
                }
            }

            return nodepath;
        }

        return null;
    }

    public static boolean isNodeInstalled() {
        try {
            // Only a failure to start, or an interrupt, counts as absent. The exit status is
            // ignored, and the --help output goes to this JVM's stdout.
            runProcess(List.of("--help"), Map.of(), "node", true, null).waitFor();
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Opens the file and delegates to the stream version, closing the file afterwards.
     */
    public static void unzip(Path zipFilePath, Path destDirectory) throws IOException {
        try (InputStream is = Files.newInputStream(zipFilePath)) {
            unzip(is, destDirectory);
        }
    }

    /**
     * Entries are written in stream order; parent directories are created as needed and existing
     * files are overwritten.
     */
    public static void unzip(InputStream is, Path destDirectory) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(is)) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                // Resolving then normalizing turns a name like ../x into a path outside
                // destDirectory, which the check below refuses before anything is written.
                Path entryPath = destDirectory.resolve(entryName);
                // reject entries that escape the destination directory
                if (! entryPath.normalize().startsWith(destDirectory)) {
                    throw new IOException("Entry name contains an invalid path: " + entryName);
                }
                if (!entry.isDirectory()) {
                    Files.createDirectories(entryPath.getParent());
                    Files.copy(zipIn, entryPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.createDirectories(entryPath);
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    /**
     * Git init works on a directory that already holds files, which a plain clone would not
     * accept. The remote is then added as origin and fetched, and origin/main is checked out, so
     * the remote must have a main branch.
     */
    public static void gitCloneToNonEmpty(String repoUrl, Path destDirectory) throws Exception {
        try (Git git = Git.init().setDirectory(destDirectory.toFile()).call()) {
            git.remoteAdd()
                    .setName("origin")
                    .setUri(new URIish(repoUrl))
                    .call();
            git.fetch()
                    .setRemote("origin")
                    .call();
            git.checkout()
                    .setName("origin/main")
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                    .setStartPoint("origin/main")
                    .call();
        }
    }

    public static String getAppName() throws UnknownHostException {
        String hostName = InetAddress.getLocalHost().getHostName();
        // Drops the text from the last dash onward, so a host named app-name-driver yields
        // app-name; a host name with no dash makes substring throw.
        return hostName.substring(0, hostName.lastIndexOf('-'));
    }

    /**
     * Reads the cluster-id label of pod "<appName>-driver" in the given namespace. Any failure,
     * including a missing pod, yields null.
     */
    public static String getClusterIdFabric8(String appName, String namespace) {
        String podName = appName + "-driver";
        // The client is built from default configuration, either a kubeconfig or the in-cluster
        // service account, and is closed after the lookup.
        try (final KubernetesClient client = new KubernetesClientBuilder().build()) {
            Pod pod = client.pods().inNamespace(namespace).withName(podName).get();
            // A missing pod makes get return null, so pod.getMetadata throws and the catch turns
            // that into null.
            Map<String, String> labels = Objects.requireNonNull(pod.getMetadata()).getLabels();

            // A pod without this label yields null, and one with no labels at all fails on the
            // null map and also returns null.
            return labels.get("bigdata.spot.io/cluster-id");
        } catch (Throwable e) {
            return null;
        }
    }
}
