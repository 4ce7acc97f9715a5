/*
 * Spark plugin entry point that installs SparkCodeTunnelDriverPlugin on the driver; executorPlugin
 * returns null, so executors get no plugin component.
 */
package com.soltevo.spark;

import org.apache.spark.api.plugin.DriverPlugin;
import org.apache.spark.api.plugin.ExecutorPlugin;
import org.apache.spark.api.plugin.SparkPlugin;

public class SparkCodeTunnelPlugin implements SparkPlugin {

    @Override
    public DriverPlugin driverPlugin() {
        return new SparkCodeTunnelDriverPlugin();
    }

    @Override
    public ExecutorPlugin executorPlugin() {
        return null;
    }
}
