/*
 * Tests the code-server plug-in, the VSCodeServer program and the fallback install of code-server.
 * Each launch is checked over HTTP on port 8080, first as a visitor redirected to login, then
 * signed in with the password from its config. Stubs.downloads() supplies the curl variables for
 * the download-based tests. The fallback test removes those variables from the environment.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SparkCodeServerPluginTest {
    @TempDir
    Path work;

    /**
     * code-server on 8080 sends a visitor to its login; signed in with the password of its config, its
     * page names its user data dir and a live gateway port.
     */
    void assertServedFor(Path workDir) throws Exception {
        // Stubs.get retries refused connections, so this call also waits for code-server to start
        // listening.
        assertEquals("./login", Stubs.get("http://127.0.0.1:8080/").headers().firstValue("Location").orElse(null));
        // (?s) lets .* cross lines, so the whole config.yaml reduces to the value after "password:
        // ".
        String password = Files.readString(workDir.resolve(".config/code-server/config.yaml")).replaceAll("(?s).*password: (\\S+).*", "$1");
        // The cookie manager keeps the session cookie from the login, and redirects are followed
        // to the page that it leads to.
        var client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        String page = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("password=" + password)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("user-data-dir=" + workDir + "\n"), page);
        var port = Pattern.compile("PYSPARK_GATEWAY_PORT=(\\d+)").matcher(page);
        assertTrue(port.find(), page);
        new Socket("127.0.0.1", Integer.parseInt(port.group(1))).close();
    }

    @Test
    void pluginInstallsCodeServerThroughInstallShAndLaunchesIt() throws Exception {
        // Putting https_proxy and CURL_CA_BUNDLE into the live environment makes curl in child
        // processes use stubs/downloads.
        Stubs.env().putAll(Stubs.downloads());
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("code-server")
                .set("spark.plugins", SparkCodeServerPlugin.class.getName())
                .set("spark.vscode.work.dir", work.toString()));
        try {
            assertServedFor(work);
            // The install is expected to leave bin/code-server as a symlink and to install the
            // Jupyter renderers extension.
            assertTrue(Files.isSymbolicLink(work.resolve("bin/code-server")));
            assertTrue(Files.isDirectory(work.resolve("extensions/ms-toolsai.jupyter-renderers")));
        } finally {
            sc.stop();
        }
    }

    @Test
    void vsCodeServerEndsWhenCodeServerEnds() throws Exception {
        Stubs.env().putAll(Stubs.downloads());
        // VSCodeServer.main takes its settings from system properties, as no SparkConf is passed.
        System.setProperty("spark.master", "local[1]");
        System.setProperty("spark.vscode.work.dir", work.toString());
        var main = new Thread(() -> {
            try {
                VSCodeServer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.start();
        assertServedFor(work);
        // Destroys every descendant whose command line mentions code-server, which should make
        // main return.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().arguments().map(a -> String.join(" ", a).contains("code-server")).orElse(false))
                .forEach(ProcessHandle::destroy);
        // Waits up to 60 s; a still-running main fails the assertion.
        main.join(60000);
        assertFalse(main.isAlive());
    }

    @Test
    void failingInstallShFallsBackToTheGitHubTarball() throws Exception {
        // Without the curl variables the install.sh route fails, which leaves the GitHub tarball.
        Stubs.env().keySet().removeAll(Stubs.downloads().keySet());
        var utils = new SparkVSCodeUtils();
        utils.workDir = work;

        String[] installed = utils.installCodeServer("4.95.3");

        Path codeserver = work.resolve("code-server-4.95.3-linux-amd64/bin/code-server");
        // The result pairs the binary inside the unpacked tarball folder with the extensions
        // folder.
        assertArrayEquals(new String[]{codeserver.toString(), work.resolve("extensions").toString()}, installed);
        assertTrue(Files.isExecutable(codeserver));
        assertTrue(Files.isDirectory(work.resolve("extensions/ms-python.python")));
    }
}
