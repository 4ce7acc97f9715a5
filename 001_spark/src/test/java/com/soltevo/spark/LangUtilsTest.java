/*
 * Tests LangUtils, which patches pyspark's context.py so that the Python side reuses the JVM's
 * existing SparkContext. It also tests how LangUtils looks up an installed package's folder. The
 * first test fills this JVM's environment through Stubs.env() and then calls the patch three
 * times. Each call is expected to take the next location that is still unpatched.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangUtilsTest {
    /**
     * Two lines of an unpatched context.py: a stop method and a direct JavaSparkContext
     * construction, both of which the patch rewrites.
     */
    static final String CONTEXT = "    def stop(self) -> None:\n        return self._jvm.JavaSparkContext(jconf)\n";

    @TempDir
    Path tmp;

    /** A pyspark package under dir holding the unpatched context.py, and its context.py. */
    static Path pyspark(Path dir) throws Exception {
        // The empty __init__.py makes the folder an importable regular package.
        Files.createDirectories(dir.resolve("pyspark"));
        Files.writeString(dir.resolve("pyspark/__init__.py"), "");
        return Files.writeString(dir.resolve("pyspark/context.py"), CONTEXT);
    }

    @Test
    void pysparkIsPatchedInSparkHomeThenInTheInstalledPackageThenInWorkDir() throws Exception {
        var utils = new LangUtils();
        utils.workDir = tmp.resolve("work");
        // tmp/spark/python/lib exists but holds no pyspark, so sparkDir offers nothing to patch.
        utils.sparkDir = Files.createDirectories(tmp.resolve("spark/python/lib")).getParent().getParent();
        Path sparkHomeContext = pyspark(tmp.resolve("home/python"));
        Path installedContext = pyspark(tmp.resolve("site"));
        // Writing into the live environment lets LangUtils and any Python it starts see SPARK_HOME
        // and PYTHONPATH.
        Stubs.env().putAll(Map.of("SPARK_HOME", tmp.resolve("home").toString(), "PYTHONPATH", tmp.resolve("site").toString()));

        // With the flag true, SPARK_HOME/python comes first; stop is emptied and its body kept as
        // stop_disabled.
        assertEquals(tmp.resolve("home/python"), utils.alterPysparkInitializeContext(true));
        String patched = Files.readString(sparkHomeContext);
        assertTrue(patched.contains("JavaSparkContext.fromSparkContext(self._jvm.org.apache.spark.SparkContext.getOrCreate(jconf))"), patched);
        assertTrue(patched.contains("def stop(self) -> None:\n        pass\n\n    def stop_disabled(self) -> None:"), patched);

        // an already patched file is passed over for the next location; stop stays without the flag
        assertEquals(tmp.resolve("site"), utils.alterPysparkInitializeContext(false));
        assertEquals(patched, Files.readString(sparkHomeContext));
        assertFalse(Files.readString(installedContext).contains("stop_disabled"));
        assertTrue(Files.readString(installedContext).contains("getOrCreate(jconf)"));

        // Once both are patched, the result falls back to workDir/python.
        assertEquals(utils.workDir.resolve("python"), utils.alterPysparkInitializeContext(false));
    }

    @Test
    void packagePathIsEmptyWhenTheImportFails() throws Exception {
        // A package that cannot be imported yields an empty path rather than null or an exception.
        assertEquals(Path.of(""), new LangUtils().getPackagePath("no_such_package", Map.of()));
    }
}
