/*
 * Driver plugin that starts a VS Code tunnel beside the Spark driver. init takes the work
 * directory from Spark config, falling back to the user's home if it is missing, and creates
 * SparkVSCodeUtils, which starts the Python and R backends. Once both backends are up,
 * launchCodeTunnel runs on another thread and any failure is logged. shutdown closes the utils,
 * including the tunnel process.
 */
package com.soltevo.spark;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.api.plugin.DriverPlugin;
import org.apache.spark.api.plugin.PluginContext;

public class SparkCodeTunnelDriverPlugin implements DriverPlugin {

    static final String WORK_DIR_CONFIG = "spark.code.tunnel.work.dir";
    static final String DEFAULT_WORK_DIR = "/opt/spark/work-dir";

    SparkVSCodeUtils sparkCodeUtils;


    @Override
    public Map<String, String> init(SparkContext sc, PluginContext myContext) {
        String workDirStr = sc.getConf().get(WORK_DIR_CONFIG, DEFAULT_WORK_DIR);
        Path workDir = Path.of(workDirStr);
        if (!Files.exists(workDir)) {
            workDir = Path.of(System.getProperty("user.home"));
        }

        sparkCodeUtils = new SparkVSCodeUtils(sc, workDir);

        sparkCodeUtils.getFuture()
                .thenRunAsync(sparkCodeUtils::launchCodeTunnel).exceptionally(e -> {
                    SparkVSCodeUtils.logger.error("Failed to start the code tunnel", e);
                    return null;
                });
        return Collections.emptyMap();
    }

    @Override
    public void shutdown() {
        sparkCodeUtils.close();
    }
}
