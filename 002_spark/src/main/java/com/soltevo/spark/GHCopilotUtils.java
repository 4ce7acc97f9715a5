/*
 * Runs a gh copilot suggest query as a child process and relays its output. It extends
 * SparkVSCodeUtils, so the SparkContext constructor also starts the Python and R backends, while
 * the no-arg constructor used by main starts nothing. runCopilot echoes the merged output on a
 * background task, sends one stdin reply after a delay, and blocks until the process exits.
 */
package com.soltevo.spark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.SparkContext;

public class GHCopilotUtils extends SparkVSCodeUtils {

    public GHCopilotUtils(SparkContext sc, Path workDir) {
        super(sc, workDir);
    }

    public GHCopilotUtils() {}

    void runCopilot(String query) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("gh", "copilot", "suggest", query);
        // combine stdout and stderr
        pb.redirectErrorStream(true);
        // cat any output to stdout
        Process p = pb.start();
        CompletableFuture.runAsync(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                while (line != null) {
                    System.out.println(line);
                    line = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // sleep 2 seconds
        Thread.sleep(2000);
        // write to stdin
        CompletableFuture.runAsync(() -> {
            // The fixed reply goes out about 2 s after start, and try-with-resources closes stdin
            // only after a further 10 s sleep.
            try (OutputStream out = p.getOutputStream()) {
                out.write("generic shell command".getBytes());
                out.write(System.lineSeparator().getBytes());
                out.flush();
                // sleep 10 second
                Thread.sleep(10000);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Blocks until exit; the echo task ends when the merged stream closes.
        p.waitFor();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new GHCopilotUtils().runCopilot("I need sql for the sum of prices of all products in the database");
    }
}
