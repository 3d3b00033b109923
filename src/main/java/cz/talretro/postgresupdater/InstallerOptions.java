/*
 * Turns the installer's positional arguments into fields whose meaning depends on the OS. On
 * Windows they are install dir, data dir and an optional VC redist; on Linux they are old port,
 * new port and optional old and new versions. Getters for required values throw
 * IllegalStateException when the field was not filled for the current OS or argument count, so
 * callers may only ask for what their platform supplies.
 */
package cz.talretro.postgresupdater;

import java.io.File;

public final class InstallerOptions {
    private String installDir = null;
    private String dataDir = null;
    private String vcRedist = null;
    private String oldVersion = null;
    private String oldPort = null;
    private String newVersion = null;
    private String newPort = null;

    private InstallerOptions() {
    }

    public static InstallerOptions fromArguments(final String[] args) {
        final OS os = OS.getOS();
        final InstallerOptions io = new InstallerOptions();
        // macOS has no case, so on it the switch is skipped and every field stays null.
        switch (os) {
            case WINDOWS:
                if (args.length < 2) {
                    throw new IllegalStateException("Insufficient updater arguments for installer on " + os + " OS.");
                }
                final String vcRedist = args.length > 2 ? args[2] : null;
                io.installDir = args[0];
                io.dataDir = args[1];
                // An empty third argument counts as absent; e.g. {"C:\\pg", "C:\\data", ""} leaves
                // vcRedist null, the same as two arguments.
                io.vcRedist = (vcRedist != null && !vcRedist.isEmpty()) ? vcRedist : null;
                break;
            case LINUX:
                if (args.length < 2) {
                    throw new IllegalStateException("Insufficient updater arguments for installer on " + os + " OS.");
                }
                io.oldPort = args[0];
                io.newPort = args[1];
                // Versions are not checked at parse time; with only two Linux arguments,
                // getOldVersion and getNewVersion throw later instead.
                io.oldVersion = args.length > 2 ? args[2] : null;
                io.newVersion = args.length > 3 ? args[3] : null;
                break;
        }
        return io;
    }

    public File getInstallDir() {
        if (installDir == null) {
            throw new IllegalStateException("installDir is not available");
        }
        return new File(installDir);
    }

    public File getDataDir() {
        if (dataDir == null) {
            throw new IllegalStateException("dataDir is not available");
        }
        return new File(dataDir);
    }

    /**
     * Unlike the other getters, this one returns null rather than throwing when the value is
     * absent.
     */
    public String getVCRedist() {
        return vcRedist;
    }

    public String getOldVersion() {
        if (oldVersion == null) {
            throw new IllegalStateException("oldVersion is not available");
        }
        return oldVersion;
    }

    public String getOldPort() {
        if (oldPort == null) {
            throw new IllegalStateException("oldPort is not available");
        }
        return oldPort;
    }

    public String getNewVersion() {
        if (newVersion == null) {
            throw new IllegalStateException("newVersion is not available");
        }
        return newVersion;
    }

    public String getNewPort() {
        if (newPort == null) {
            throw new IllegalStateException("newPort is not available");
        }
        return newPort;
    }
}
