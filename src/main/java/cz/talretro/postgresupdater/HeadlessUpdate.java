/*
 * Command-line entry point, Linux only, that runs the updater without a window. It finds the
 * current data path, checks disk space and copies the databases, in that order. Any failure is
 * logged through the updater and then rethrown, so the process still ends with the error.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.Localization;

public final class HeadlessUpdate {
    private HeadlessUpdate() {
    }

    public static void main(String[] args) {
        if (!OS.isLinux()) {
            throw new RuntimeException(Localization.get(Localization.ERROR_OS_NOT_SUPPORTED, OS.getOS()));
        }
        final Updater updater = new Updater(null, InstallerOptions.fromArguments(args));
        try {
            updater.getCurrentPGSQLDataPath();
            updater.checkDiskSpace();
            updater.copyDatabases();
        } catch (Throwable t) {
            updater.logMessage(t.getLocalizedMessage());
            throw t;
        }
    }
}
