/*
 * Spark driver plugin that installs JupyterLab in the background when the driver starts and then
 * launches it, without waiting for either step. The JupyterUtils helper it shares across calls is
 * created in init and closed in shutdown.
 */
package com.soltevo.spark;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.SparkContext;
import org.apache.spark.api.plugin.DriverPlugin;
import org.apache.spark.api.plugin.PluginContext;

public class JupyterDriverPlugin implements DriverPlugin {
    static final String WORK_DIR_CONFIG = "spark.jupyter.work.dir";
    static final String DEFAULT_WORK_DIR = "/opt/spark/work-dir";

    public JupyterUtils jupyterUtils;


    /**
     * The work dir comes from spark.jupyter.work.dir or the default, and falls back to the user's
     * home when that path does not exist. With a SparkContext, install waits for the helper's
     * backend-start future; with none, it starts at once on the common pool.
     */
    public CompletableFuture<String[]> init(SparkContext sc) {
        String workDirStr = sc == null ? DEFAULT_WORK_DIR : sc.getConf().get(WORK_DIR_CONFIG, DEFAULT_WORK_DIR);
        var workDir = Path.of(workDirStr);
        if (!Files.exists(workDir)) {
            workDir = Path.of(System.getProperty("user.home"));
        }

        jupyterUtils = new JupyterUtils(sc, workDir);
        var fut = jupyterUtils.getFuture();
        if (fut == null) {
            return CompletableFuture.supplyAsync(() -> jupyterUtils.installJupyter());
        } else {
            return fut.thenApplyAsync(ignored -> jupyterUtils.installJupyter());
        }
    }

    @Override
    public Map<String, String> init(SparkContext sc, PluginContext myContext) {
        var fut = init(sc);
        // Returns an empty map at once, before Jupyter is up, and install or launch failures are
        // only logged.
        fut.thenApplyAsync(jupyterUtils::launchJupyter).exceptionally(e -> {
            JupyterUtils.logger.error("Failed to start Jupyter", e);
            return null;
        });
        return Collections.emptyMap();
    }

    @Override
    public void shutdown() {
        // Needs init to have run first, because jupyterUtils is only set there.
        jupyterUtils.close();
    }

    /**
     * Runs without a SparkContext. The 1,000,000 ms sleep (about 16.7 minutes) keeps the JVM
     * alive, because the work runs on daemon pool threads.
     */
    public static void main(String[] args) throws InterruptedException {
        var jupyterDriverPlugin = new JupyterDriverPlugin();
        jupyterDriverPlugin.init(null, null);
        Thread.sleep(1000000);
    }
}
