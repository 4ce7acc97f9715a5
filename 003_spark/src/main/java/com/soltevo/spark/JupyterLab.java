/*
 * Standalone entry point that starts a Spark session and installs and launches JupyterLab. It
 * starts the SparkApplication and Service watchers on pool threads, then blocks until the Jupyter
 * process exits before closing the helper and stopping Spark.
 */
package com.soltevo.spark;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.spark.sql.SparkSession;

public class JupyterLab {
    public static void main(String[] args) throws ExecutionException, InterruptedException {
        SparkSession spark = SparkSession.builder().appName("JupyterLab").getOrCreate();
        JupyterDriverPlugin plugin = new JupyterDriverPlugin();
        var jupyter = plugin.init(spark.sparkContext());
        var fut = jupyter.thenApply(plugin.jupyterUtils::launchJupyter);
        fut.thenRunAsync(plugin.jupyterUtils::listenToSparkApplications);
        fut.thenRunAsync(plugin.jupyterUtils::listenToService);
        try {
            Process process = fut.get();
            process.waitFor();
        } finally {
            plugin.shutdown();
            spark.stop();
        }
    }
}
