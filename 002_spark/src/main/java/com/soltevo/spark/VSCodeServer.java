/*
 * Standalone entry point that runs code-server for a Spark session without the plugin mechanism.
 * It reuses the driver plugin's init to install, launches code-server, blocks until the process
 * exits, then closes the backends and stops the session.
 */
package com.soltevo.spark;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.spark.sql.SparkSession;

public class VSCodeServer {
    public static void main(String[] args) throws ExecutionException, InterruptedException {
        SparkSession spark = SparkSession.builder().appName("CodeServer").getOrCreate();
        SparkCodeServerDriverPlugin plugin = new SparkCodeServerDriverPlugin();
        CompletableFuture<String[]> installed = plugin.init(spark.sparkContext());
        var fut = installed.thenApply(plugin.sparkCodeUtils::launchCodeServer);
        try {
            Process process = fut.get();
            process.waitFor();
        } finally {
            plugin.shutdown();
            spark.stop();
        }
    }
}
