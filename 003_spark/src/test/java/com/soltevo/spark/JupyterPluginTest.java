package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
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
    static final String BASE_URL = "/api/ocean/spark/cluster/osc-0001/app/notebook/notebook";

    @TempDir
    Path work;

    /** Before any TLS use, so that the JVM's default trust store is the one of stubs/downloads. */
    @BeforeAll
    static void startStubs() throws Exception {
        Stubs.downloads();
        Stubs.kubernetes();
    }

    @Test
    void pluginInstallsJupyterLabAndLaunchesItUnderTheClusterBaseUrl() throws Exception {
        var sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("jupyter")
                .set("spark.plugins", JupyterPlugin.class.getName())
                .set("spark.jupyter.work.dir", work.toString()));
        try {
            String page = Stubs.get("http://127.0.0.1:8888" + BASE_URL + "/lab").body();
            assertTrue(page.contains("notebook-dir=" + work + "\n"), page);
            assertTrue(page.contains("app-dir=" + work.resolve("jupyter") + "\n"), page);
            var port = Pattern.compile("PYSPARK_GATEWAY_PORT=(\\d+)").matcher(page);
            assertTrue(port.find(), page);
            new Socket("127.0.0.1", Integer.parseInt(port.group(1))).close();
            assertTrue(Files.exists(work.resolve("jupyter/static/index.html")));
            assertTrue(Files.readString(work.resolve("jupyter/jupyter_kernel_provisioner_proxy/cli.py")).contains("prefix: str"));
        } finally {
            sc.stop();
        }
    }

    @Test
    void withoutClusterLabelTheBaseUrlSettingIsUsed() throws Exception {
        var utils = new JupyterUtils(null, work);
        utils.namespace = "no-driver-here";
        utils.baseUrl = "/custom/base";
        utils.launchJupyter(new String[]{Stubs.ROOT.resolve("stubs/jupyter").toString(), "lab"});
        try {
            assertEquals(200, Stubs.get("http://127.0.0.1:8888/custom/base/lab").statusCode());
            assertEquals(404, Stubs.get("http://127.0.0.1:8888" + BASE_URL + "/lab").statusCode());
        } finally {
            utils.close();
        }
    }
}
