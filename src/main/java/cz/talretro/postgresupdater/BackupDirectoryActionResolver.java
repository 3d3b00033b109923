/*
 * Single-method callback that picks a BackupDirectoryAction from a data directory, old and new
 * version strings and a backup path.
 */
package cz.talretro.postgresupdater;

import java.nio.file.Path;

@FunctionalInterface
interface BackupDirectoryActionResolver {
    BackupDirectoryAction resolve(Path dataDirectory, String oldVersion, String newVersion, Path backupPath);
}
