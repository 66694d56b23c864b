/*
 * Turns a numeric mode into POSIX permissions and applies it, creates chains of folders with one
 * mode, and copies a stream into a file under new 0755 folders. copyFromStream relies on
 * makeDirectories, which calls chmod for each folder it creates.
 */
package com.googlecode.jalberel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File helpers: octal modes such as 0755 applied to files and folders, copies from streams.
 */
public class FileUtils {

    /**
     * Indexed by bit position, from bit 0 (others execute) up to bit 8 (owner read): the usual rwx
     * triplets read from the low end.
     */
    private static final PosixFilePermission[] BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    public static int chmod(File path, int mode) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // Only the low nine bits count. For 0755 (binary 111 101 101), bits 0, 2, 3, 5, 6, 7 and 8
        // are set, which gives the owner rwx and gives group and others read and execute.
        for (int bit = 0; bit < BITS.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                permissions.add(BITS[bit]);
            }
        }
        Files.setPosixFilePermissions(path.toPath(), permissions);
        // Always returns 0; failures come as exceptions from Files instead.
        return 0;
    }

    public static boolean makeDirectories(File directory, int mode) throws IOException {
        File parent = directory.getParentFile();
        if (parent != null && !parent.exists()) {
            // Parents are created first, so the mode applies to every folder this call creates.
            // Folders that already exist keep their permissions.
            makeDirectories(parent, mode);
        }
        if (!directory.exists()) {
            // The parent's result isn't checked, so a parent that couldn't be created shows up
            // here, when mkdir fails and this returns false.
            if (!directory.mkdir()) {
                return false;
            }
            chmod(directory, mode);
        }
        return true;
    }

    public static boolean copyFromStream(String name, InputStream input) throws IOException {
        File file = new File(name);
        makeDirectories(file.getParentFile(), 0755);
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed, including the caller's input, even when a read or write
            // fails.
            output.close();
            input.close();
        }
        return true;
    }
}
