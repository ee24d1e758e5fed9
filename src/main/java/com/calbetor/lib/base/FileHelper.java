package com.calbetor.lib.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes small UTF-8 config files.
 */
public class FileHelper {

    /**
     * Null when the file is absent or unreadable.
     */
    public static String readCfgFile(String path) {
        try {
            // Reads the whole file at once, so it only suits small files; any I/O error or missing
            // file gives null.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null content deletes the file.
     */
    public static void saveCfgFile(String path, String content) {
        try {
            File file = new File(path);
            if (content == null) {
                // A missing file is not an error here, so deleting nothing is fine.
                file.delete();
            } else {
                // Replaces any earlier content entirely. Errors from either branch are not passed
                // on to the caller.
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
        }
    }
}
