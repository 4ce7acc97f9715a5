package com.soltevo.spark;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-ins of stubs/ for the tests and reaches what the jobs serve. */
final class Stubs {
    static final Path ROOT = Path.of("").toAbsolutePath().getParent();

    /**
     * Starts stubs/downloads unless it runs, points this JVM at it as SPARK_SUBMIT_OPTS would, and
     * returns the variables that point curl at it.
     */
    static Map<String, String> downloads() throws Exception {
        Process p = new ProcessBuilder(ROOT.resolve("stubs/downloads").toString(), "--start").start();
        String exports = new String(p.getInputStream().readAllBytes());
        Matcher m = Pattern.compile("-D([^= ]+)=([^ ']+)").matcher(exports);
        while (m.find()) {
            System.setProperty(m.group(1), m.group(2));
        }
        Map<String, String> curl = new HashMap<>();
        m = Pattern.compile("(https_proxy|CURL_CA_BUNDLE)=(\\S+)").matcher(exports);
        while (m.find()) {
            curl.put(m.group(1), m.group(2));
        }
        return curl;
    }

    /** Starts stubs/kubernetes unless it runs, with its default driver pod, and points fabric8 at it. */
    static void kubernetes() throws Exception {
        Process p = new ProcessBuilder(ROOT.resolve("stubs/kubernetes").toString()).start();
        String export = new String(p.getInputStream().readAllBytes());
        System.setProperty("kubernetes.master", export.substring(export.indexOf('=') + 1).trim());
    }

    /** Puts name, running script, on the tests' PATH (target/bin, first on it); returns the file. */
    static Path onPath(String name, String script) throws Exception {
        Path tool = Files.createDirectories(Path.of("target/bin")).resolve(name);
        Files.writeString(tool, "#!/bin/sh\n" + script + "\n");
        tool.toFile().setExecutable(true);
        return tool;
    }

    /** This JVM's environment, written as LangUtils writes it, so that child processes see changes. */
    @SuppressWarnings("unchecked")
    static Map<String, String> env() throws Exception {
        Map<String, String> sysenv = System.getenv();
        Field field = sysenv.getClass().getDeclaredField("m");
        field.setAccessible(true);
        return (Map<String, String>) field.get(sysenv);
    }

    /** The first answer of url that is not a refused connection, within a minute. */
    static HttpResponse<String> get(String url) throws Exception {
        var client = HttpClient.newHttpClient();
        for (int i = 0; ; i++) {
            try {
                return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            } catch (java.net.ConnectException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
