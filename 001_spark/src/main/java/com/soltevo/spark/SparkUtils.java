/*
 * Unpacks a tar archive, read from a URL, into a destination folder. The caller chooses gzip or xz
 * decompression. Each entry's path is resolved and checked against the destination before anything
 * is written. The entry is then created as a folder, a symbolic link or a copied file.
 */
package com.soltevo.spark;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class SparkUtils {

    /**
     * Unpacks a .tar.gz (gzip true) or a .tar.xz (gzip false) under destDirectory, keeping the
     * archive's own top folder. Existing files are overwritten and file modes are left to the
     * caller.
     */
    public static void untar(URL url, Path destDirectory, boolean gzip) throws IOException {
        // The URL's bytes are buffered, then decompressed, then read as tar; closing the tar
        // stream at the end of the try also closes the streams beneath it.
        try (InputStream in = new BufferedInputStream(url.openStream());
             TarArchiveInputStream tarIn = new TarArchiveInputStream(gzip ? new GzipCompressorInputStream(in) : new XZCompressorInputStream(in))) {
            TarArchiveEntry entry = tarIn.getNextTarEntry();
            while (entry != null) {
                String entryName = entry.getName();
                // For example "node-v1-linux-x64/bin/node" lands at
                // dest/node-v1-linux-x64/bin/node, while "../x" normalizes to a sibling of dest
                // and is refused.
                Path entryPath = destDirectory.resolve(entryName);
                // reject entries that escape the destination directory
                if (! entryPath.normalize().startsWith(destDirectory)) {
                    // The throw ends the whole unpack, and entries already written stay on disk.
                    throw new IOException("Entry name contains an invalid path: " + entryName);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // An archive may list a file without a folder entry for its parent, so the
                    // parents are made here as well.
                    Files.createDirectories(entryPath.getParent());
                    if (entry.isSymbolicLink()) {
                        // createSymbolicLink fails when the path exists, so any earlier file or
                        // link goes first; the target is kept exactly as stored.
                        Files.deleteIfExists(entryPath);
                        Files.createSymbolicLink(entryPath, Path.of(entry.getLinkName()));
                    } else {
                        // The tar stream signals end of stream at the close of the current entry,
                        // so copy reads only this file's bytes.
                        Files.copy(tarIn, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                entry = tarIn.getNextTarEntry();
            }
        }
    }
}
