/*
 * Counts regular files under a directory by listing it recursively, with an optional suffix filter
 * and depth limit. The static volatile stop flag is shared by all counts: stopRunning sets it from
 * any thread, each loop checks it before every entry, and each public count clears it on entry. As
 * a result, a count started after a stop runs normally.
 */
package com.rennovan.phonecleaner.nativefileutil;

import java.io.File;

/**
 * File counting for scan progress. Each count clears the stop flag when it starts, and
 * stopRunning() makes a count in progress return what it has counted so far.
 */
public class NativeFileUtil {
    private static volatile boolean stopped;

    public static int countFiles(String root) {
        stopped = false;
        // A depth of Integer.MAX_VALUE lets the recursion go as deep as the tree does.
        return count(new File(root), null, Integer.MAX_VALUE);
    }

    /**
     * Counts files ending (ignoring case) with one of the '|'-separated suffixes, in root and
     * in folders down to depth levels below it.
     */
    public static int countFilesExtLimit(String root, String suffixes, int depth) {
        stopped = false;
        // For example, ".JPG|.png" becomes {".jpg", ".png"}, so "A.Png" matches; empty pieces,
        // such as the one produced by "a||b", are skipped in matches.
        return count(new File(root), suffixes.toLowerCase().split("\\|"), depth);
    }

    public static void stopRunning() {
        stopped = true;
    }

    private static int count(File dir, String[] suffixes, int depth) {
        File[] children = dir.listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read, and such a
        // path counts as 0.
        if (children == null) {
            return 0;
        }
        int total = 0;
        for (File child : children) {
            if (stopped) {
                // After a stop, each level returns its partial total up through the recursion.
                break;
            }
            if (child.isDirectory()) {
                // At depth 0, only the files directly inside dir are counted.
                if (depth > 0) {
                    total += count(child, suffixes, depth - 1);
                }
            } else if (child.isFile() && matches(child.getName().toLowerCase(), suffixes)) {
                total++;
            }
        }
        return total;
    }

    private static boolean matches(String name, String[] suffixes) {
        if (suffixes == null) {
            return true;
        }
        for (String suffix : suffixes) {
            if (!suffix.isEmpty() && name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
