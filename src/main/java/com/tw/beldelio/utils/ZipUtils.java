package com.tw.beldelio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file under outDir. It creates folders as needed and overwrites
 * files that already exist. Exceptions go to the caller, and anything already written stays on
 * disk.
 */
public class ZipUtils {

    public static void UnZipFolder(String zipPath, String outDir) throws Exception {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved under outDir, for example "login-1.0.2/index.html"
                // becomes outDir/login-1.0.2/index.html.
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are needed for archives that list files without listing their
                // directory entries first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so each inner loop copies exactly one file.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
