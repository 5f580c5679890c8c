/*
 * Deletes a file or a directory tree depth first, so every child is removed before its parent.
 * deleteSelf decides whether the top entry goes too, so with false only a directory's contents are
 * cleared.
 */
package cn.renvodor.v6app;

import java.io.File;

public class FileDeleter {
    public static void deleteRecursively(File directory, boolean deleteSelf) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child, true);
                }
            }
        }

        if (deleteSelf) {
            directory.delete();
        }
    }
}
