/*
 * Runs JupyterLab.main in a thread with a local Spark master. It waits for the lab page, then
 * creates a SparkApplication in spark-apps and two Services. The expected result is a kernel.json
 * only for the Service named after the application, pointing at that Service's cluster DNS name
 * under the cluster's base URL. Killing jupyter must end main within a minute.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.GenericKubernetesResourceBuilder;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in stubs/pod as the driver notebook-driver of namespace spark-apps, labelled osc-0001 by stubs/kubernetes. */
class JupyterLabTest {
    @TempDir
    Path work;

    /** Ends the jupyter that the program launched, and so the program. */
    static void stopJupyter() {
        // Matches processes with an argument exactly "lab", which is how jupyter lab was started.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().arguments().map(a -> List.of(a).contains("lab")).orElse(false))
                .forEach(ProcessHandle::destroy);
    }

    @Test
    void remoteKernelIsInstalledForAServiceOfASeenSparkApplication() throws Exception {
        Stubs.downloads();
        Stubs.kubernetes();
        // JupyterLab.main reads the Spark master and work dir from system properties.
        System.setProperty("spark.master", "local[1]");
        System.setProperty("spark.jupyter.work.dir", work.toString());
        var main = new Thread(() -> {
            try {
                JupyterLab.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.start();
        // A name that varies from run to run, so that a kernel from an earlier run cannot satisfy
        // the check.
        String app = "etl" + System.nanoTime() % 100000;
        Path kernels = work.resolve(".local/share/jupyter/kernels");
        try (var client = new KubernetesClientBuilder().build()) {
            Stubs.get("http://127.0.0.1:8888" + JupyterPluginTest.BASE_URL + "/lab");
            Thread.sleep(3000); // both watchers start once jupyter is launched
            // SparkApplication is a custom resource, so it is reached through the generic client
            // with its group, version and plural.
            var sparkApplications = new CustomResourceDefinitionContext.Builder().withGroup("sparkoperator.k8s.io")
                    .withVersion("v1beta2").withScope("Namespaced").withPlural("sparkapplications").build();
            client.genericKubernetesResources(sparkApplications).inNamespace("spark-apps").resource(new GenericKubernetesResourceBuilder()
                    .withApiVersion("sparkoperator.k8s.io/v1beta2").withKind("SparkApplication")
                    .withNewMetadata().withName(app).endMetadata().build()).create();
            Path spec = kernels.resolve(app).resolve("kernel.json");
            // "other-<app>-svc" must be ignored and "<app>-ui-svc" must produce the kernel; the
            // check before each creation proves the first added none.
            for (String service : List.of("other-" + app + "-svc", app + "-ui-svc")) {
                assertFalse(Files.exists(spec), "a Service that matches no SparkApplication installed a kernel");
                client.services().inNamespace("spark-apps")
                        .resource(new ServiceBuilder().withNewMetadata().withName(service).endMetadata().build()).create();
                Thread.sleep(2000);
            }
            // Up to 300 polls of 100 ms, 30 s in all, for the kernel file.
            for (int i = 0; i < 300 && !Files.exists(spec); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(spec).contains("\"url\": \"http://" + app + "-ui-svc.spark-apps.svc.cluster.local:8888"
                    + "/api/ocean/spark/cluster/osc-0001/app/" + app + "/notebook\""), Files.readString(spec));
        } finally {
            // Ending jupyter is what ends main, so join returns rather than timing out.
            stopJupyter();
            main.join(60000);
        }
        assertFalse(main.isAlive());
    }
}
