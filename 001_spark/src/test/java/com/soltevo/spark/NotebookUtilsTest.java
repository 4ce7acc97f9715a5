/*
 * Tests NotebookUtils helpers one at a time. They cover a git clone into a folder that already
 * holds files, zip extraction, and deciding from a tool's printed output whether it is installed.
 * They also cover the uv install shortcut, the environment variables for the Python and R
 * gateways, and finding a cluster id on a driver pod. The tool checks write executables into
 * target/bin, the first folder on the tests' PATH, and delete them again at the end.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.EnableKubernetesMockClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * fabric8 starts an API server for this class and injects it into the static client; crud mode
 * stores created objects so that later reads find them.
 */
@EnableKubernetesMockClient(crud = true, https = false)
class NotebookUtilsTest {
    static KubernetesClient client;

    @TempDir
    Path tmp;

    @Test
    void cloneIntoNonEmptyFolderChecksOutOriginMainBesideItsFiles() throws Exception {
        Path remote = tmp.resolve("remote");
        try (Git git = Git.init().setInitialBranch("main").setDirectory(remote.toFile()).call()) {
            Files.writeString(remote.resolve("notebook.py"), "print(1)\n");
            git.add().addFilepattern("notebook.py").call();
            git.commit().setMessage("first").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call();
        }
        // work already holds an untracked notes.txt, which a plain clone would refuse; both files
        // must survive side by side.
        Path work = Files.createDirectories(tmp.resolve("work"));
        Files.writeString(work.resolve("notes.txt"), "mine\n");

        NotebookUtils.gitCloneToNonEmpty(remote.toUri().toString(), work);

        assertEquals("print(1)\n", Files.readString(work.resolve("notebook.py")));
        assertEquals("mine\n", Files.readString(work.resolve("notes.txt")));
    }

    @Test
    void unzipOverwritesAndRefusesEntriesThatEscape() throws Exception {
        Path dest = Files.createDirectories(tmp.resolve("dest"));
        Files.writeString(dest.resolve("a.txt"), "old");
        NotebookUtils.unzip(zip("a.txt", "new"), dest);
        assertEquals("new", Files.readString(dest.resolve("a.txt")));

        // "../evil.txt" resolves outside dest, so unzip must throw before writing anything.
        assertThrows(IOException.class, () -> NotebookUtils.unzip(zip("../evil.txt", "x"), dest));
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    /**
     * Writes a one-entry zip into the temp folder; closing the ZipOutputStream finishes the entry
     * and the archive.
     */
    Path zip(String entry, String content) throws IOException {
        Path zip = Files.createTempFile(tmp, "z", ".zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes());
        }
        return zip;
    }

    @Test
    void toolsCountAsInstalledFromWhatTheyPrint() throws Exception {
        // Holds only while no ray is reachable on PATH before the script is written.
        assertFalse(NotebookUtils.isRayInstalled());
        Stubs.onPath("ray", "echo 'ray, version 2.9.0'");
        assertTrue(NotebookUtils.isRayInstalled());

        // isInstalled goes by jupyter's jupyterlab line: "not installed" counts as absent, while a
        // version counts as present.
        Stubs.onPath("jupyter", "echo 'jupyterlab       : not installed'");
        assertFalse(NotebookUtils.isInstalled());
        Stubs.onPath("jupyter", "echo 'jupyterlab       : 4.2.5'");
        assertTrue(NotebookUtils.isInstalled());
        // Removing both scripts makes isInstalled false again and leaves target/bin empty for the
        // other tests.
        Files.delete(Path.of("target/bin/jupyter"));
        Files.delete(Path.of("target/bin/ray"));
        assertFalse(NotebookUtils.isInstalled());
    }

    @Test
    void existingUvIsNotInstalledAgain() throws Exception {
        // uv already sits at .local/bin/uv under the given home, so installUv is expected to
        // return it untouched and fetch no install.sh.
        Path uv = Files.createDirectories(tmp.resolve(".local/bin")).resolve("uv");
        Files.writeString(uv, "mine");
        assertEquals(uv, NotebookUtils.installUv(tmp));
        assertEquals("mine", Files.readString(uv));
        assertFalse(Files.exists(tmp.resolve("install.sh")));
    }

    @Test
    void langEnvSetsOnlyTheVariablesOfTheSecretsGiven() {
        Map<String, String> env = new HashMap<>();
        // A null Python secret leaves out every PYSPARK variable, and only the two R backend
        // variables are set.
        NotebookUtils.langEnv(env, null, 0, "r-secret", 4242);
        assertEquals("4242", env.get("EXISTING_SPARKR_BACKEND_PORT"));
        assertEquals("r-secret", env.get("SPARKR_BACKEND_AUTH_SECRET"));
        assertFalse(env.containsKey("PYSPARK_GATEWAY_PORT"));

        env.clear();
        // The whole map is compared, so exactly these five keys appear when only the Python secret
        // is given, and none for R.
        NotebookUtils.langEnv(env, "py-secret", 25333, null, 0);
        assertEquals(Map.of("PYSPARK_GATEWAY_PORT", "25333", "PYSPARK_GATEWAY_SECRET", "py-secret", "PYSPARK_PIN_THREAD", "true",
                "OPENAI_API_KEY", "ollama", "OPENAI_API_BASE", "http://localhost:11434/v1/"), env);
    }

    @Test
    void clusterIdIsTheDriverPodLabelInTheGivenNamespace() {
        // Pointing kubernetes.master at this server makes a client built inside NotebookUtils
        // reach it as well.
        System.setProperty("kubernetes.master", client.getMasterUrl().toString());
        client.pods().inNamespace("team").resource(new PodBuilder().withNewMetadata().withName("etl-driver")
                .addToLabels("bigdata.spot.io/cluster-id", "osc-1").endMetadata().build()).create();

        // The lookup finds app "etl" through the pod etl-driver; another namespace or an unknown
        // app yields null.
        assertEquals("osc-1", NotebookUtils.getClusterIdFabric8("etl", "team"));
        assertNull(NotebookUtils.getClusterIdFabric8("etl", "other"));
        assertNull(NotebookUtils.getClusterIdFabric8("missing", "team"));
    }
}
