/*
 * Immutable value pairing a BackupDirectoryAction with the backup path and rename target it
 * applies to. Instances come only from the two static factories, since the constructor is private.
 */
package cz.talretro.postgresupdater;

import java.nio.file.Path;

public final class BackupDirectoryResolution {
    private final BackupDirectoryAction action;
    private final Path backupPath;
    private final Path renameTarget;

    private BackupDirectoryResolution(BackupDirectoryAction action, Path backupPath, Path renameTarget) {
        this.action = action;
        this.backupPath = backupPath;
        this.renameTarget = renameTarget;
    }

    /**
     * The NONE result carries no paths, so both path getters return null for it.
     */
    static BackupDirectoryResolution none() {
        return new BackupDirectoryResolution(BackupDirectoryAction.NONE, null, null);
    }

    /**
     * Nothing here checks that the paths fit the action, so either path may be null for any
     * action.
     */
    static BackupDirectoryResolution of(BackupDirectoryAction action, Path backupPath, Path renameTarget) {
        return new BackupDirectoryResolution(action, backupPath, renameTarget);
    }

    BackupDirectoryAction getAction() {
        return action;
    }

    Path getBackupPath() {
        return backupPath;
    }

    Path getRenameTarget() {
        return renameTarget;
    }

    /**
     * Only DELETE counts; NONE, RENAME and CANCEL all give false.
     */
    public boolean isDelete() {
        return action == BackupDirectoryAction.DELETE;
    }
}
