/*
 * Tests JupyterPlugin inside a SparkContext and JupyterUtils without one. The plug-in should
 * install JupyterLab into the work folder. It should launch JupyterLab on port 8888 under a base
 * URL built from the driver pod's cluster label. The launched server should refuse a write that
 * lacks its _xsrf cookie. Without a cluster label, the base URL setting is expected to be used
 * instead.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in stubs/pod as the driver notebook-driver of namespace spark-apps, labelled osc-0001 by stubs/kubernetes. */
class JupyterPluginTest {
    /**
     * The base URL expected for cluster osc-0001, app notebook, under which the lab is served.
     */
    static final String BASE_URL = "/api/ocean/spark/cluster/osc-0001/app/notebook/notebook";

    @TempDir
    Path work;

    /** Before any TLS use, so that the JVM's default trust store is the one of stubs/downloads. */
    @BeforeAll
    static void startStubs() throws Exception {
        // Starting both before any test sets the trust store and points fabric8 at
        // stubs/kubernetes.
        Stubs.downloads();
        Stubs.kubernetes();
    }

    @Test
    void pluginInstallsJupyterLabAndLaunchesItUnderTheClusterBaseUrl() throws Exception {
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("jupyter")
                .set("spark.plugins", JupyterPlugin.class.getName())
                .set("spark.jupyter.work.dir", work.toString()));
        try {
            var lab = Stubs.get("http://127.0.0.1:8888" + BASE_URL + "/lab");
            String page = lab.body();
            // The lab page is expected to show the notebook dir as the work folder and the app dir
            // as work/jupyter.
            assertTrue(page.contains("notebook-dir=" + work + "\n"), page);
            assertTrue(page.contains("app-dir=" + work.resolve("jupyter") + "\n"), page);
            var port = Pattern.compile("PYSPARK_GATEWAY_PORT=(\\d+)").matcher(page);
            assertTrue(port.find(), page);
            new Socket("127.0.0.1", Integer.parseInt(port.group(1))).close();
            // The installed lab's static files and the patched provisioner proxy must exist in
            // work/jupyter.
            assertTrue(Files.exists(work.resolve("jupyter/static/index.html")));
            assertTrue(Files.readString(work.resolve("jupyter/jupyter_kernel_provisioner_proxy/cli.py")).contains("prefix: str"));
            // a request from another site lacks the _xsrf cookie of the lab's pages and is refused
            var create = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8888" + BASE_URL + "/api/contents")).POST(HttpRequest.BodyPublishers.noBody());
            var client = HttpClient.newHttpClient();
            assertEquals(403, client.send(create.build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            // Strips the first Set-Cookie header down to the value of _xsrf.
            String xsrf = lab.headers().firstValue("Set-Cookie").orElseThrow().replaceAll("_xsrf=([^;]*).*", "$1");
            // Sending the value as both cookie and X-XSRFToken header lets the same POST create
            // content, giving 201.
            assertEquals(201, client.send(create.header("Cookie", "_xsrf=" + xsrf).header("X-XSRFToken", xsrf).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            sc.stop();
        }
    }

    @Test
    void withoutClusterLabelTheBaseUrlSettingIsUsed() throws Exception {
        // No SparkContext is passed; a namespace holding no driver pod leaves no cluster label, so
        // baseUrl applies.
        var utils = new JupyterUtils(null, work);
        utils.namespace = "no-driver-here";
        utils.baseUrl = "/custom/base";
        // Launches stubs/jupyter directly, with "lab" as its argument.
        utils.launchJupyter(new String[]{Stubs.ROOT.resolve("stubs/jupyter").toString(), "lab"});
        try {
            assertEquals(200, Stubs.get("http://127.0.0.1:8888/custom/base/lab").statusCode());
            // The cluster base URL must not be served at the same time, so it answers 404.
            assertEquals(404, Stubs.get("http://127.0.0.1:8888" + BASE_URL + "/lab").statusCode());
        } finally {
            // close ends the launched jupyter, whatever the assertions gave.
            utils.close();
        }
    }
}
