/*
 * Enumerates the choices a resolver can make for an existing backup path.
 */
package cz.talretro.postgresupdater;

enum BackupDirectoryAction {
    NONE,
    DELETE,
    RENAME,
    CANCEL
}
