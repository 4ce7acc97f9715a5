/*
 * Driver-side Spark plugin that, on init, builds a GHCopilotUtils over a fixed work directory,
 * which starts its Python and R gateway backends, and closes them on shutdown.
 */
package com.soltevo.spark;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.api.plugin.DriverPlugin;
import org.apache.spark.api.plugin.PluginContext;

public class GHCopilotDriverPlugin implements DriverPlugin {

    final Path workDir = Path.of("/opt/spark/work-dir");
    GHCopilotUtils ghCopilotUtils;

    @Override
    public Map<String, String> init(SparkContext sc, PluginContext myContext) {
        ghCopilotUtils = new GHCopilotUtils(sc, workDir);
        // The empty map means no extra configuration is sent to executor plugins.
        return Collections.emptyMap();
    }


    @Override
    public void shutdown() {
        ghCopilotUtils.close();
    }
}
