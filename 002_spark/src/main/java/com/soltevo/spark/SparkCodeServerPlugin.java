/*
 * Spark plugin entry point that installs SparkCodeServerDriverPlugin on the driver; executorPlugin
 * returns null, so executors get no plugin component.
 */
package com.soltevo.spark;

import org.apache.spark.api.plugin.DriverPlugin;
import org.apache.spark.api.plugin.ExecutorPlugin;
import org.apache.spark.api.plugin.SparkPlugin;

public class SparkCodeServerPlugin implements SparkPlugin {

    @Override
    public DriverPlugin driverPlugin() {
        return new SparkCodeServerDriverPlugin();
    }

    @Override
    public ExecutorPlugin executorPlugin() {
        return null;
    }
}
