/*
 * Checks that SparkUtils.untar unpacks both compression kinds and keeps the archive's top folder.
 * The system tar builds each archive from a one-file tree.
 */
package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SparkUtilsTest {

    @ParameterizedTest
    @CsvSource({"z,tar.gz,true", "J,tar.xz,false"})
    void untarKeepsTheTopFolder(String flag, String ext, boolean gzip, @TempDir Path tmp) throws Exception {
        Files.createDirectories(tmp.resolve("src/node-v1-linux-x64/bin"));
        Files.writeString(tmp.resolve("src/node-v1-linux-x64/bin/node"), "#!/bin/sh\n");
        Path archive = tmp.resolve("node." + ext);
        // -C makes every entry begin with node-v1-linux-x64/, which untar must keep under dest.
        new ProcessBuilder("tar", "-c" + flag + "f", archive.toString(), "-C", tmp.resolve("src").toString(), "node-v1-linux-x64")
                .inheritIO().start().waitFor();

        Path dest = Files.createDirectories(tmp.resolve("dest"));
        SparkUtils.untar(archive.toUri().toURL(), dest, gzip);

        assertEquals("#!/bin/sh\n", Files.readString(dest.resolve("node-v1-linux-x64/bin/node")));
    }
}
