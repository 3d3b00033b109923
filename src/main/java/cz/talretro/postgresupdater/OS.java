/*
 * Detects the running platform from the os.name property and supplies per-platform values such as
 * the database service user and the null device path. Every static helper calls getOS again, and
 * getOS throws for a system it does not recognise.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.Localization;

public enum OS {
    LINUX("linux"),
    MACOS("mac"),
    WINDOWS("windows");

    private final String osName;

    OS(String name) {
        this.osName = name;
    }

    public static OS getOS() {

        final String osName = System.getProperty("os.name");
        // Case-insensitive substring test in declaration order; e.g. "Mac OS X" lowercased
        // contains "mac" and gives MACOS, while "Windows 10" gives WINDOWS.
        for (OS os : OS.values()) {
            if (osName.toLowerCase().contains(os.osName)) {
                return os;
            }
        }
        throw new RuntimeException(Localization.get(Localization.ERROR_OS_NOT_SUPPORTED, osName));
    }

    public static RuntimeException notSupportedException() {
        return new RuntimeException(Localization.get(Localization.ERROR_OS_NOT_SUPPORTED, getOS()));
    }

    public String getOsName() {
        return osName;
    }

    /**
     * Returns the lowercase match key, so messages show e.g. "linux" rather than the constant
     * name.
     */
    @Override
    public String toString() {
        return this.osName;
    }

    public static boolean isWindows() {
        return getOS() == OS.WINDOWS;
    }

    public static boolean isLinux() {
        return getOS() == OS.LINUX;
    }

    public static boolean isMac() {
        return getOS() == OS.MACOS;
    }

    /**
     * Reads os.version as major.minor; e.g. "10.11.6" gives 10 and 11, so true, while "10.12" or
     * "11.0" gives false. A non-numeric part throws NumberFormatException.
     */
    public static boolean isMacElCapitanOrOlder() {
        if (isMac()) {
            final String version = System.getProperty("os.version");
            final String[] versionArray = version.split("\\.");
            if (versionArray.length >= 2) {
                final int majorVer = Integer.parseInt(versionArray[0]);
                final int minorVer = Integer.parseInt(versionArray[1]);
                return majorVer == 10 && minorVer <= 11;
            }
        }
        return false;
    }

    public static String getPostgresUser() {
        switch (getOS()) {
            case MACOS:
                return "talretro";
            case LINUX:
                return "postgres";
            case WINDOWS:
                return "winpostgr";
            default:
                throw OS.notSupportedException();
        }
    }

    public static String getNullPath() {
        return isWindows() ? "NUL" : "/dev/null";
    }

    public static String getCurrentUsername() {
        return System.getProperty("user.name");
    }
}
