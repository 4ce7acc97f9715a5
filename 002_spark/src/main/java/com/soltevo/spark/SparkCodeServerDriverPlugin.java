/*
 * Driver plugin that installs and starts code-server next to the Spark driver. The public
 * init(SparkContext) reads the work directory and version from Spark config, creates
 * SparkVSCodeUtils, which starts the Python and R gateways, and chains the install after both
 * gateways are up. The plugin init then chains launchCodeServer and logs any failure, so driver
 * startup is not blocked. VSCodeServer calls init(SparkContext) directly, and shutdown closes the
 * shared utils.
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

public class SparkCodeServerDriverPlugin implements DriverPlugin {

    static final String WORK_DIR_CONFIG = "spark.vscode.work.dir";
    static final String CODE_SERVER_VERSION_CONFIG = "spark.code.server.version";


    SparkVSCodeUtils sparkCodeUtils;

    public CompletableFuture<String[]> init(SparkContext sc) {
        String workDirStr = sc.getConf().get(WORK_DIR_CONFIG, "/opt/spark/work-dir");
        Path workDir = Path.of(workDirStr);
        // A configured path that does not exist falls back to the user's home directory.
        if (!Files.exists(workDir)) {
            workDir = Path.of(System.getProperty("user.home"));
        }
        // An explicit spark.code.server.version overrides the built-in default version.
        String codeServerVersion = sc.getConf().contains(CODE_SERVER_VERSION_CONFIG) ?
                sc.getConf().get(CODE_SERVER_VERSION_CONFIG) : SparkVSCodeUtils.CODE_SERVER_VERSION;

        sparkCodeUtils = new SparkVSCodeUtils(sc, workDir);
        CompletableFuture<Void> fut = sparkCodeUtils.getFuture();
        if (fut == null) {
            return CompletableFuture.supplyAsync(() -> sparkCodeUtils.installCodeServer(codeServerVersion));
        } else {
            return fut.thenApplyAsync((ign) -> sparkCodeUtils.installCodeServer(codeServerVersion));
        }
    }

    @Override
    public Map<String, String> init(SparkContext sc, PluginContext myContext) {
        CompletableFuture<String[]> fut = init(sc);
        // The launched Process is not used here; SparkVSCodeUtils keeps it in a field so shutdown
        // can destroy it.
        fut.thenApplyAsync(sparkCodeUtils::launchCodeServer).exceptionally(e -> {
            SparkVSCodeUtils.logger.error("Failed to start code-server", e);
            return null;
        });
        return Collections.emptyMap();
    }


    @Override
    public void shutdown() {
        sparkCodeUtils.close();
    }
}
