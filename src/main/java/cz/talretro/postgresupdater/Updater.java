/*
 * Upgrades a local PostgreSQL data directory to the installed server version. It locates the
 * current data and binary directories per OS, downloads and unpacks older binaries, and starts the
 * old server (on a temporary port outside Linux) and the installed one. It then initialises a new
 * cluster, pipes pg_dumpall into psql while rewriting selected lines, and finally swaps the new
 * directory in place of the old one. Lazily filled paths, the downloaded archive path, stop tasks
 * queued in shutdownHooks and progress flags are shared between calls. Fields like dataPath and
 * newDataPath are read directly, so getCurrentPGSQLDataPath and setNewDataPath must run before the
 * steps that use them.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.Localization;
import cz.talretro.service.WSPostgreRestore;

import static cz.talretro.postgresupdater.wizard.Localization.*;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.sql.SQLException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Holds the mutable state of one upgrade run; the cached path and version fields have no reset, so
 * once filled they keep their first value for the life of the instance.
 */
public class Updater {

    /**
     * Ends with a slash because it is concatenated directly with "Data" for the macOS data
     * directory; getTmpDir also uses it as the base of the temporary directory on macOS.
     */
    public static final String MACOS_DB_USER_HOME = "/Library/Application Support/FlexiBee/";
    public static final String FLEXI_RESTORE_LOG = "FlexiRestore.log";
    public static final String FLEXI_ERROR_RESTORE_LOG = "FlexiErrorRestore.log";
    public static final String FLEXI_ERROR_DUMP_LOG = "FlexiErrorDump.log";
    /**
     * icacls permission spec: object inherit and container inherit with modify rights, so new
     * files and subfolders get the grant as well.
     */
    public static final String MODIFY_PERM = "(OI)(CI)M";
    /**
     * icacls switch that applies the grant to all existing files and subdirectories under the
     * path.
     */
    public static final String RECURSE = "/T";
    public static final String GRANT = "/grant";
    public static final String ICACLS = "icacls";
    /**
     * Required free space is the data size times this factor, e.g. 10 GiB of data needs more than
     * 11 GiB usable.
     */
    private static final float FREE_SPACE_NEEDED_MULT = 1.1f;
    /**
     * Port passed to the old server through pg_ctl -o and used by pg_dumpall on non-Linux systems,
     * so the old server can run beside the installed one.
     */
    private static final String TEMP_PORT = "54322";
    /**
     * Matches system_user as a whole word with no double quote directly before or after it;
     * fixSystemUser wraps such occurrences in quotes and leaves already quoted ones alone.
     */
    private static final Pattern BARE_SYSTEM_USER = Pattern.compile("(?<!\")\\bsystem_user\\b(?!\")");

    public static final String VCREDIST_URL_PREFIX = "vcredist";
    public static final String PGSQL_URL_PREFIX = "pgsql";
    private static final String PG_VERSION_FILE = "PG_VERSION";
    /**
     * Joins the legacy backup name and the version, e.g. "data_old" and "9.6" become
     * "data_old_PG9_6".
     */
    private static final String VERSIONED_BACKUP_INFIX = "_PG";
    /**
     * Accepts "16" or "9.6"; rejects "9.6.1", an empty string and anything with letters or spaces.
     */
    private static final Pattern PGSQL_VERSION_PATTERN = Pattern.compile("^[0-9]+(\\.[0-9]+)?$");
    /**
     * Ordered list of stop tasks and Cleanup instances; shutdown runs them in insertion order, so
     * a server's stop task comes before the Cleanup added after it.
     */
    private final List<Runnable> shutdownHooks;
    private final UpdateWizard wizard;
    private final InstallerOptions installerOptions;
    private final File logFile;
    private final FlexiConfig config;

    /**
     * Filled only by getCurrentPGSQLDataPath; startOldPgsql, initNewDb and getOldDataSize read the
     * field directly and see null until that getter has run.
     */
    private String dataPath = null;
    /**
     * Set only through setNewDataPath; getNewDataPath, removeUpgradeDataDir and getNewDataSize
     * depend on it being set first.
     */
    private String newDataPath = null;
    private String installedBinDir = null;
    private String oldVersion = null;
    private String postgresArchive = null;
    /**
     * Set by a successful finalizeUpgrade so getDataDirBackupPath keeps returning the directory
     * actually used, instead of computing a new free name.
     */
    private Path archivedDataPath = null;
    /**
     * Chooses what to do with a leftover legacy backup; defaults to a dialog and can be replaced
     * through the package-private setter.
     */
    private BackupDirectoryActionResolver backupDirectoryActionResolver;
    /**
     * Non-null while the matching server is running under this instance; isOldStarted and
     * isNewStarted report exactly this.
     */
    private Runnable oldPgsqlStopTask;
    private Runnable newPgsqlStopTask;
    private boolean initDone = false;
    private boolean upgradeDone = false;
    private boolean upgradeFailed = false;
    /**
     * When false the PostgreSQL archive was not downloaded by this run, and removeDownloadedZip
     * leaves it on disk.
     */
    private boolean downloadBin = true;

    private static final String POSTGRESQLCONF = "postgresql.conf";
    private static final String PG_HBACONF = "pg_hba.conf";

    /**
     * Uses a default FlexiConfig; the package-private constructor below accepts any config
     * instead.
     */
    public Updater(UpdateWizard wizard, InstallerOptions installerOptions) {
        this(wizard, installerOptions, new FlexiConfig());
    }

    Updater(UpdateWizard wizard, InstallerOptions installerOptions, FlexiConfig config) {
        this.wizard = wizard;
        this.installerOptions = installerOptions;
        // The log lives in the shared temporary directory, which getTmpDir creates if needed.
        logFile = new File(getTmpDir(), "FlexiPgUpgradeLog.txt");
        shutdownHooks = new ArrayList<>();
        this.config = config;
        // Interactive default; the setter can swap in another resolver without showing Swing
        // dialogs.
        this.backupDirectoryActionResolver = this::askToResolveBackupDirectory;
        try {
            // A failure here is only printed; logMessage then finds the file unwritable and logs
            // to stdout alone.
            logFile.createNewFile();
        } catch (IOException ex) {
            System.out.println(ex.getLocalizedMessage());
        }
    }

    public Updater(InstallerOptions installerOptions) {
        this(null, installerOptions);
    }

    //<editor-fold defaultstate="collapsed" desc="getters">
    public String getCurrentPGSQLDataPath() {
        // Resolved once and cached. Linux asks the running server for its data directory, macOS
        // uses a fixed path, and Windows takes the installer's data directory, which must exist.
        // Any failure throws unchecked and leaves dataPath empty, so the next call tries again.
        if (isStringEmpty(dataPath)) {
            switch (OS.getOS()) {
                case LINUX:
                    try {
                        // The connection is closed by try-with-resources as soon as the directory
                        // name has been read.
                        try (QueryUtil util = new QueryUtil(config)) {
                            util.createConnection();
                            dataPath = util.getDataDir();
                        }
                    }
                    catch (ClassNotFoundException | SQLException ex) {
                        throw new RuntimeException(
                                get(ERROR_CONNECTION), ex);
                    }
                    break;
                case MACOS:
                    dataPath = MACOS_DB_USER_HOME + "Data";
                    break;
                case WINDOWS:
                    File file = installerOptions.getDataDir();

                    if (!file.isDirectory()) {
                        throw new IllegalStateException(
                                get(ERROR_DATA_DIR_NOT_FOUND));
                    }

                    dataPath = file.getAbsolutePath();
                    break;
                default:
                    throw OS.notSupportedException();
            }
        }

        return dataPath;
    }

    /**
     * Derived from the current path, e.g. "/srv/pg/data" gives "/srv/pg/data_update"; this does
     * not set the newDataPath field.
     */
    public String getNewPGSQLDataPath() {
        return getCurrentPGSQLDataPath() + "_update";
    }

    private boolean isStringEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Cached after the first call; on Windows both the install directory and its pgsql\bin
     * subdirectory must already exist or an IllegalStateException is thrown.
     */
    public String getInstalledPGSQLPath() {
        if (isStringEmpty(installedBinDir)) {
            switch (OS.getOS()) {
                case LINUX:
                    installedBinDir = "/usr/bin";
                    break;
                case MACOS:
                    installedBinDir = "/Library/TalreTro-PostgreSQL/bin";
                    break;
                case WINDOWS:
                    File file = installerOptions.getInstallDir();
                    if (!file.isDirectory()) {
                        throw new IllegalStateException(get(ERROR_INSTALL_DIR_NOT_FOUND));
                    }
                    File binDir = new File(file, "pgsql\\bin");
                    if (!binDir.isDirectory()) {
                        throw new IllegalStateException(get(ERROR_PGSQL_DIR_NOT_FOUND, binDir));
                    }
                    installedBinDir = binDir.getAbsolutePath();
                    break;
                default:
                    throw OS.notSupportedException();
            }
        }
        return installedBinDir;
    }

    /**
     * Reads and caches the version of the current data directory; an unreadable or malformed
     * PG_VERSION turns into an IllegalStateException.
     */
    public String getCurrentPGSQLVersion() {
        if (isStringEmpty(oldVersion)) {
            try {
                String dataDir = getCurrentPGSQLDataPath();
                File versionFile = new File(dataDir, PG_VERSION_FILE);
                // Logged for diagnosis only; readPGSQLVersion resolves the same file again from
                // the directory.
                logMessage("Version file location: " + versionFile.getAbsolutePath());
                oldVersion = readPGSQLVersion(Paths.get(dataDir));
            } catch (IOException ex) {
                throw new IllegalStateException(get(ERROR_PG_VERSION), ex);
            }
        }
        return oldVersion;
    }

    /**
     * Uses only the first line, trimmed, e.g. "16\n" gives "16". An unreadable file, an empty file
     * or a first line failing the version pattern all throw IOException.
     */
    static String readPGSQLVersion(Path dataDir) throws IOException {
        Path versionFile = dataDir.resolve(PG_VERSION_FILE);

        if (!Files.isReadable(versionFile)) {
            throw new IOException("Version file is not readable: " + versionFile);
        }

        return Files.readAllLines(versionFile, StandardCharsets.UTF_8).stream()
                .findFirst()
                .map(String::trim)
                .filter(Updater::isValidPGSQLVersion)
                .orElseThrow(() -> new IOException("Invalid PostgreSQL version file: " + versionFile));
    }

    /**
     * Compares through numeric sort keys, so "9.6" sorts before "10" even though the text would
     * sort the other way.
     */
    static int comparePGSQLVersions(String version, String otherVersion) {
        return Integer.compare(getPGSQLVersionSortKey(version), getPGSQLVersionSortKey(otherVersion));
    }

    /**
     * Before 10 the minor part is significant: "9.6" gives 9006 and "9.10" gives 9010. From 10 on
     * only the major counts: "10" gives 10000 and "12.3" gives 12000, equal to "12". The input
     * must match the version pattern or parseInt throws.
     */
    private static int getPGSQLVersionSortKey(String version) {
        int decimalPoint = version.indexOf('.');
        int major = Integer.parseInt(decimalPoint == -1 ? version : version.substring(0, decimalPoint));
        int minor = decimalPoint == -1 ? 0 : Integer.parseInt(version.substring(decimalPoint + 1));

        return major < 10 ? major * 1000 + minor : major * 1000;
    }

    private static boolean isValidPGSQLVersion(String version) {
        return PGSQL_VERSION_PATTERN.matcher(version).matches();
    }
    //</editor-fold>

    public String getDownloadUrl(String prefix, String file) {
        // The base comes from the download.url system property or the default; it must end with a
        // slash because prefix and file are appended with only one slash between them.
        return System.getProperty("download.url", "https://download.example/download/") + prefix + "/" + file;
    }

    public String getPostgresDownloadUrl(String version) {
        // E.g. version "9.6" gives base + "pgsql/<os name>/postgresql-9.6.zip".
        return getDownloadUrl(PGSQL_URL_PREFIX + "/" + OS.getOS().getOsName(), getPgArchiveName(version));
    }

    private String getPgArchiveName(
            String version) {
        // The "_release" suffix is added only for 8.3 on El Capitan or older macOS; every other
        // case uses the plain name.
        return "postgresql-" + version
                + (OS.isMacElCapitanOrOlder() && "8.3".equals(version) ? "_release" : "") + ".zip";
    }

    //<editor-fold defaultstate="collapsed" desc="download, install">
    public String downloadPostgresWithProgress(String version, JProgressBar bar) throws IOException {
        // Stores the returned path in postgresArchive so removeDownloadedZip can delete it later.
        String zipFile = getPgArchiveName(version);
        String url = getPostgresDownloadUrl(version);
        return postgresArchive = downloadFileWithProgress(url, zipFile, bar);
    }

    /**
     * Downloads into the temporary directory under the given name. A non-200 response throws, and
     * an existing file whose length equals the reported content length is reused without
     * downloading again.
     */
    private String downloadFileWithProgress(String url, String file, JProgressBar bar) throws IOException {
        File outFile = new File(getTmpDir(), file);

        logMessage("Download location: " + outFile.getAbsolutePath());
        logMessage("Download URL: " + url);

        URL fileUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException(get(ERROR_DOWNLOAD, connection.getResponseMessage()));
        }

        // Read before the early return so the cached-file check and the progress percentages share
        // one size.
        final long fileSize = connection.getContentLengthLong();

        if (outFile.canRead()
                && outFile.length() == fileSize) {
            return outFile.getAbsolutePath();
        }

        logMessage("Starting download, fileSize: " + fileSize);
        try (
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                OutputStream fos = Files.newOutputStream(outFile.toPath());
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024)) {
            byte[] data = new byte[1024];
            long downloaded = 0;
            int count;
            while ((count = bis.read(data, 0, 1024)) >= 0) {
                downloaded += count;
                // Percent of the reported size, e.g. 512 KiB of 2 MiB gives 25.
                int currentProgress = (int) ((downloaded * 100) / fileSize);
                String progressMessage = formatSize(downloaded) + " / " + formatSize(fileSize);

                // Swing components are updated on the event dispatch thread; the lambda captures
                // per-iteration copies of the values.
                SwingUtilities.invokeLater(() -> {
                    bar.setValue(currentProgress);
                    bar.setString(progressMessage);
                });
                bos.write(data, 0, count);
            }
        }

        return outFile.getAbsolutePath();
    }

    /**
     * Downloads the redistributable, runs it silently with /q and waits; a non-zero exit or any
     * exception becomes a RuntimeException with a localized message.
     */
    public void downloadAndInstallVCRedist(String file, JProgressBar bar) {
        String redist = null;
        try {
            redist = downloadFileWithProgress(getDownloadUrl(VCREDIST_URL_PREFIX, file), file, bar);

            SwingUtilities.invokeLater(() -> bar.setIndeterminate(true));

            logMessage("Installing " + file);

            ProcessBuilder pb = new ProcessBuilder(redist, "/q");
            Process proc = pb.start();
            if (proc.waitFor() != 0) {
                throw new IllegalStateException();
            }
        } catch (Exception ex) {
            throw new RuntimeException(get(ERROR_INSTALL_VCREDIST), ex);
        } finally {
            // Runs on success and failure; removeFile ignores the null left when the download
            // itself failed.
            removeFile(redist);
        }
    }

    /**
     * macOS uses the fixed application directory as base, other systems java.io.tmpdir; the
     * "flexi-upgrade" subdirectory is created on every call if missing.
     */
    public static String getTmpDir() {
        String tmpdir;
        if (OS.isMac()) {
            tmpdir = MACOS_DB_USER_HOME;
        } else {
            tmpdir = System.getProperty("java.io.tmpdir");
        }
        File tmp = new File(tmpdir, "flexi-upgrade");
        try {
            Files.createDirectories(tmp.toPath());
        } catch (IOException e) {
            throw new RuntimeException(get(ERROR_CREATE_DIR, tmp.getAbsolutePath()), e);
        }
        return tmp.getAbsolutePath();
    }

    /**
     * Assumes the archive unpacks to pgsql/bin under the temporary directory; startOldPgsql,
     * fixBinaryPermissions and removeExtractedPgsql rely on the same layout.
     */
    public String getDownloadedBinDir() {
        return Paths.get(getTmpDir(), "pgsql", "bin").toString();
    }

    /**
     * Extracts into target, overwriting files that already exist. macOS uses the system unzip
     * tool, and other systems extract inside the JVM.
     */
    public void unzipFile(String zipFile, String target) throws IOException, InterruptedException {
        logMessage("Unzipping archive: " + zipFile + ", to destination: " + target);
        if (OS.isMac()) {
            unzipFileMac(zipFile, target);
        } else {
            Path targetDir = Paths.get(target).toAbsolutePath().normalize();
            try (InputStream is = Files.newInputStream(Paths.get(zipFile));
                    ZipInputStream zis = new ZipInputStream(is)) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // Each entry is normalized and must stay under the target, so an entry such as
                    // "../x" is rejected with IOException.
                    Path newPath = targetDir.resolve(zipEntry.getName()).normalize();
                    if (!newPath.startsWith(targetDir)) {
                        throw new IOException("Zip entry is outside of the target directory: "
                                + zipEntry.getName());
                    }
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(newPath);
                    } else {
                        // Archives may list files without their directory entries, so parents are
                        // created on demand.
                        if (newPath.getParent() != null) {
                            if (Files.notExists(newPath.getParent())) {
                                Files.createDirectories(newPath.getParent());
                            }
                        }
                        Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        logMessage("Unzipping archive done.");
    }

    private void unzipFileMac(String zipFile, String target) throws IOException, InterruptedException {

        // -o overwrites existing files without prompting and -q suppresses the listing; a non-zero
        // exit throws with the tool's stderr.
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/unzip", "-q", "-o", zipFile, "-d", target);

        printPbCmd(pb);

        Process p = pb.start();

        if (p.waitFor() != 0) {
            throw new RuntimeException("Unzip failed: " + getErrOut(p));
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="permissions">
    public void fixBinaryPermissions() {

        // On Linux and macOS, hands everything under the temporary directory to the postgres user,
        // then marks regular files in the downloaded bin directory executable for all users. The
        // user lookup also runs on Windows, where nothing else happens.
        try {
            UserPrincipal userPrincipal = getUserPrincipal();
            if (OS.isMac() || OS.isLinux()) {
                logMessage("Changing owner of files.");
                // The walk includes the temporary directory itself; NOFOLLOW_LINKS changes the
                // owner of links rather than their targets.
                try (Stream<Path> paths = Files.walk(Paths.get(getTmpDir()))) {
                    paths.forEach(f -> {
                        try {
                            Files.setAttribute(f, "posix:owner", userPrincipal, LinkOption.NOFOLLOW_LINKS);
                        } catch (IOException e) {
                            throw new RuntimeException(get(ERROR_SET_PERM, f), e);
                        }
                    });
                }

                logMessage("Making binaries executable.");
                String execPath = getDownloadedBinDir();
                // The false argument grants execute permission to everyone, not just the owner.
                try (Stream<Path> paths = Files.walk(Paths.get(execPath))) {
                    paths
                            .filter(path -> Files.isRegularFile(path))
                            .forEach(f -> f.toFile().setExecutable(true, false));
                }

            }

        } catch (IOException e) {
            throw new RuntimeException(get(ERROR_SET_PERM, "psql"), e);
        }
    }

    /**
     * Only the final path gets the new owner or ACL; intermediate directories created here keep
     * their default ownership.
     */
    public void createDirsWithPostgresOwner(Path path) {
        try {
            Files.createDirectories(path);
            setFileOwnerToPostgres(path);
        } catch (IOException ex) {
            throw new RuntimeException(get(ERROR_SET_PERM, path), ex);
        }
    }

    /**
     * Unix sets the POSIX owner. Windows grants recursive modify rights both to the current user
     * and to the postgres user, since ownership is not changed there.
     */
    public void setFileOwnerToPostgres(Path path) {
        try {
            UserPrincipal userPrincipal = getUserPrincipal();
            if (OS.isLinux() || OS.isMac()) {
                Files.setAttribute(path, "posix:owner", userPrincipal, LinkOption.NOFOLLOW_LINKS);
            } else if (OS.isWindows()) {
                setWinModifyACL(path.toString(), OS.getCurrentUsername());
                setWinModifyACL(path.toString(), userPrincipal.getName());
            }
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(get(ERROR_SET_PERM, path), ex);
        }
    }

    public void setWinModifyACL(String path, String user) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder();
        // Builds: icacls <path> /grant <user>:(OI)(CI)M /T.
        pb.command(ICACLS, path, GRANT, user + ":" + MODIFY_PERM, RECURSE);
        // Standard output goes to the null device so only stderr remains for the error message.
        pb.redirectOutput(new File(OS.getNullPath()));
        printPbCmd(pb);

        Process p = pb.start();

        if (p.waitFor() != 0) {
            throw new RuntimeException(get(ERROR_SET_PERM, getErrOut(p)));
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="user / command prefix">
    private UserPrincipal getUserPrincipal() throws IOException {
        // Looks up the account named by OS.getPostgresUser; an unknown name throws IOException,
        // which callers wrap.
        UserPrincipalLookupService lookupService
                = FileSystems.getDefault().getUserPrincipalLookupService();
        return lookupService.lookupPrincipalByName(OS.getPostgresUser());
    }

    /**
     * Yields "su <user> -c"; su expects the rest as one command string, which is why
     * prepareCommandsForOs joins the arguments on Unix. Windows returns null and callers add no
     * prefix.
     */
    private String[] getSwitchUserPrefix() {
        switch (OS.getOS()) {
            case LINUX:
            case MACOS:
                return new String[]{
                    "su", OS.getPostgresUser(), "-c",};
            case WINDOWS:
                return null;
            default:
                throw OS.notSupportedException();
        }
    }
    //</editor-fold>    

    //<editor-fold defaultstate="collapsed" desc="pgsql management">
    public void logMessage(String str) {
        // Prints to stdout and appends a timestamped line to the log file only when it is
        // writable; APPEND without CREATE relies on the constructor having created the file. Write
        // errors are printed, never thrown.
        System.out.println(str);
        if (logFile.canWrite()) {
            try {
                // Local date-time without offset, e.g. "2024-01-31T10:15:30.123".
                str = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(OffsetDateTime.now()) + " - " + str;
                Files.write(logFile.toPath(), (str + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            } catch (IOException ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Collects the process's whole stderr as lines joined by newlines; returns null when reading
     * fails.
     */
    private String getErrOut(Process p) {
        String out = null;
        // Capture stderr
        try (
                InputStream is = p.getErrorStream();
                InputStreamReader isr = new InputStreamReader(is, Charset.defaultCharset());
                BufferedReader reader = new BufferedReader(isr)) {
            out = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException ex) {
            logMessage(ex.getLocalizedMessage());
        }
        return out;
    }

    /**
     * Only Windows executables get the .exe suffix.
     */
    private String getExecutableName(String file) {
        if (OS.isWindows()) {
            return file + ".exe";
        }
        return file;
    }

    /**
     * On Unix the arguments become one string for su -c with spaces escaped, e.g.
     * ["/usr/bin/pg_ctl", "start", "-D", "/my data"] gives "/usr/bin/pg_ctl start -D /my\ data".
     * Windows keeps the list unchanged.
     */
    private List<String> prepareCommandsForOs(List<String> cmd) {
        if (OS.isWindows()) {
            return cmd;
        }
        return Collections.singletonList(cmd.stream()
                .map(this::quoteParam)
                .collect(Collectors.joining(" ")));
    }

    /**
     * Runs pg_ctl <action> -w -D <dir> -l <log> [-o "<opts>"] as the postgres user where
     * applicable; -w makes pg_ctl wait for completion, so a zero exit means the action finished.
     */
    private void pgCtlAction(String dataPath, File pgCtl, String logFileName,
            String action, String overrideOpts) throws IOException, InterruptedException {
        if (!pgCtl.canExecute()) {
            throw new IllegalStateException("Nelze provést " + action + " PostgreSQL: "
                    + pgCtl.getAbsolutePath());
        }

        List<String> cmd = new ArrayList<>();
        // A null prefix on Windows means pg_ctl is started directly under the current user.
        String[] su = getSwitchUserPrefix();
        if (su != null) {
            cmd.addAll(Arrays.asList(su));
        }

        List<String> subCommand = new ArrayList<>();
        subCommand.add(pgCtl.getAbsolutePath());
        subCommand.add(action);
        subCommand.add("-w");
        subCommand.add("-D");
        subCommand.add(dataPath);
        subCommand.add("-l");
        subCommand.add(new File(getTmpDir(), logFileName).getAbsolutePath());
        if (!isStringEmpty(overrideOpts)) {
            subCommand.add("-o");
            // Wrapped in quotes so the options reach pg_ctl as one argument; quoteParam leaves
            // values that start with a quote unescaped.
            subCommand.add("\"" + overrideOpts + "\"");
        }

        cmd.addAll(prepareCommandsForOs(subCommand));

        ProcessBuilder pb = new ProcessBuilder(cmd);

        printPbCmd(pb);

        Process p = pb.start();

        if (p.waitFor() != 0) {
            throw new RuntimeException(get(ERROR_PG_ACTION, action) + "\n" + getErrOut(p));
        }
    }

    /**
     * On Unix, escapes spaces with a backslash unless the value already starts with a quote;
     * Windows values are returned as they are.
     */
    private String quoteParam(String param) {
        if ((OS.isMac() || OS.isLinux()) && !param.startsWith("\"")) {
            return param.replace(" ", "\\ ");
        }
        return param;
    }

    /**
     * Protected so the start step can be replaced without running pg_ctl.
     */
    protected void startPostgres(String dataPath, File pgCtl, String logFileName,
            String overrideOpts) throws IOException, InterruptedException {
        pgCtlAction(dataPath, pgCtl, logFileName, "start", overrideOpts);
    }

    public void stopPostgres(String dataPath, File pgCtl, String logFileName) throws IOException, InterruptedException {
        pgCtlAction(dataPath, pgCtl, logFileName, "stop", null);
    }

    /**
     * Runs initdb as the postgres user with a Czech locale, the configured superuser and a
     * password read from a temporary file. It then appends the port and connection settings to the
     * new postgresql.conf and copies pg_hba.conf from the current data directory. That step reads
     * the dataPath field, so getCurrentPGSQLDataPath must already have run.
     */
    public void initNewDb(String binDir, String initDataPath) throws IOException, InterruptedException {
        Path pwFile = Paths.get(getTmpDir(), "pw_file.txt");

        List<String> cmd = new ArrayList<>();
        String[] su = getSwitchUserPrefix();
        if (su != null) {
            cmd.addAll(Arrays.asList(su));
        }

        List<String> subCommand = new ArrayList<>();
        subCommand.add(new File(binDir, getExecutableName("initdb")).getAbsolutePath());
        subCommand.add("--locale=" + getCZLocale());
        subCommand.add("--pgdata=" + initDataPath);
        subCommand.add("--username=" + config.getUser());
        subCommand.add("--pwfile=" + pwFile);

        cmd.addAll(prepareCommandsForOs(subCommand));

        ProcessBuilder pb = new ProcessBuilder(cmd);

        printPbCmd(pb);

        // initdb's normal output goes into the upgrade log; its stderr stays on the process for
        // the error message.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
        Files.write(pwFile, "DB_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));

        Process p = null;
        try {
            // Ownership moves to the postgres user so initdb, running under su, can read the file.
            setFileOwnerToPostgres(pwFile);
            p = pb.start();

            if (p.waitFor() != 0) {
                throw new RuntimeException(get(ERROR_PG_INIT) + "\n" + getErrOut(p));
            }
        } finally {
            // Deleted in finally, so the password file is removed whether initdb succeeds, fails
            // or cannot start.
            Files.delete(pwFile);
        }

        Path newpostgresqlconf = Paths.get(initDataPath, POSTGRESQLCONF);
        Path postgresqlconf = Paths.get(dataPath, POSTGRESQLCONF);
        // The leading line separator starts the settings on a fresh line even if the file lacks a
        // trailing newline; PostgreSQL uses the last occurrence of a setting, so these appended
        // values win.
        Files.write(newpostgresqlconf,
                (System.lineSeparator() + "port = " + config.getPort() + System.lineSeparator()
                + "max_connections = 200" + System.lineSeparator()
                + "password_encryption = md5" + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        Path newpghba = Paths.get(initDataPath, PG_HBACONF);
        Path pghba = Paths.get(dataPath, PG_HBACONF);
        // COPY_ATTRIBUTES keeps the old file's timestamps and permissions; REPLACE_EXISTING
        // overwrites the file initdb created.
        Files.copy(pghba, newpghba, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

        // copyDatabases checks this flag to decide whether the dump should drop objects before
        // recreating them.
        initDone = true;
    }

    /**
     * Windows expects its own locale naming, other systems the POSIX form.
     */
    private String getCZLocale() {
        if (OS.isWindows()) {
            return "Czech_Czech Republic.1250";
        }
        return "cs_CZ.UTF-8";
    }

    /**
     * PGPASSWORD lets the client tools authenticate without a prompt; on Windows the client
     * encoding is forced to UTF8 to match the UTF-8 reader and writer used in copyDatabases.
     */
    private void setPostgresOptions(ProcessBuilder pb, String pgPassword) {
        pb.environment().put("PGPASSWORD", pgPassword);
        if (OS.isWindows()) {
            pb.environment().put("PGCLIENTENCODING", "UTF8");
        }
    }

    /**
     * True only on Linux where "which pg_lsclusters" exits with 0; on other systems the &&
     * short-circuits and no process is spawned.
     */
    private boolean isClusteredLinux() {
        try {
            return OS.isLinux() &&
                    (Runtime.getRuntime().exec("which pg_lsclusters").waitFor() == 0);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams pg_dumpall from the old server into psql on the new one, connecting to the postgres
     * database, with ON_ERROR_STOP so psql aborts on the first failing statement. Both tools come
     * from the installed binary directory. Dump output passes through transferData, and the stderr
     * of both tools and psql's stdout are appended to files in the temporary directory.
     */
    public void copyDatabases() {
        final boolean isClusteredLinux = isClusteredLinux();
        // Linux dumps from the old port in the installer options; other systems from TEMP_PORT,
        // where startOldPgsql runs the old server.
        ArrayList<String> dumpAllCmd = new ArrayList<>(Arrays.asList(
                getPgBinFile(getInstalledPGSQLPath(), "pg_dumpall").getAbsolutePath(),
                "-U", config.getUser(),
                "-p", OS.isLinux() ? installerOptions.getOldPort() : TEMP_PORT, "-h", config.getHost()));
        // Outside Linux, when no new cluster was initialised here, the restore targets an existing
        // cluster, so the dump drops each object (if present) before creating it.
        if (!isInitDone() && !OS.isLinux()) {
            dumpAllCmd.add("-c");
            dumpAllCmd.add("--if-exists");
        }
        // Clustered Linux selects the source and target clusters by version through --cluster.
        if (isClusteredLinux) {
            dumpAllCmd.add("--cluster");
            dumpAllCmd.add(installerOptions.getOldVersion() + "/flexibee");
        }
        ProcessBuilder pbDump = new ProcessBuilder(dumpAllCmd);
        ArrayList<String> pbRestoreCmd = new ArrayList<>(Arrays.asList(
                getPgBinFile(getInstalledPGSQLPath(), "psql").getAbsolutePath(),
                "-U", config.getUser(),
                "-p", OS.isLinux() ? installerOptions.getNewPort() : config.getPort(),
                "-d", "postgres", "-h", config.getHost(), "-v", "ON_ERROR_STOP=on"));
        if (isClusteredLinux) {
            pbRestoreCmd.add("--cluster");
            pbRestoreCmd.add(installerOptions.getNewVersion() + "/flexibee");
        }
        ProcessBuilder pbRestore = new ProcessBuilder(pbRestoreCmd);

        setPostgresOptions(pbDump, config.getPassword());
        setPostgresOptions(pbRestore, config.getPassword());

        String tmpDir = getTmpDir();
        File dumpErr = new File(tmpDir, FLEXI_ERROR_DUMP_LOG);
        File restoreErr = new File(tmpDir, FLEXI_ERROR_RESTORE_LOG);

        // psql's stdout and stderr are appended to separate files; reusing the names accumulates
        // output across runs.
        pbRestore.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(tmpDir,
                FLEXI_RESTORE_LOG)));
        pbRestore.redirectError(ProcessBuilder.Redirect.appendTo(restoreErr));
        pbDump.redirectError(ProcessBuilder.Redirect.appendTo(dumpErr));

        try {
            printPbCmd(pbDump);
            Process dump = pbDump.start();

            printPbCmd(pbRestore);
            Process restore = pbRestore.start();

            Charset utf8 = StandardCharsets.UTF_8;
            // Closing the writer at the end of this block gives psql end of input; restore.waitFor
            // below must come after it, or psql would keep waiting for more statements.
            try (InputStream is = dump.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, utf8);
                    BufferedReader reader = new BufferedReader(isr);
                    OutputStream os = restore.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, utf8);
                    BufferedWriter writer = new BufferedWriter(osw)) {
                // The Scanner path is chosen by passing the bare InputStreamReader; MultiReader
                // decides by the reader's type.
                transferData(isUseScanner() ? isr : reader, writer);
            }

            // The dump result is checked first; each failure message points to the matching error
            // log.
            if (dump.waitFor() != 0) {
                logMessage("Dump ended with non-zero value: " + dump.exitValue());
                throw new RuntimeException(get(ERROR_DUMP, dumpErr.getAbsolutePath()));
            }

            if (restore.waitFor() != 0) {
                logMessage("Restore ended with non-zero value: " + restore.exitValue());
                throw new RuntimeException(get(ERROR_RESTORE, restoreErr.getAbsolutePath()));
            }
        } catch (IOException | InterruptedException ex) {
            logMessage(ex.getLocalizedMessage());
            throw new RuntimeException(get(ERROR_COPY), ex);
        }
    }

    /**
     * Presence of the marker file use_scanner.afb in the temporary directory switches line reading
     * to Scanner.
     */
    private boolean isUseScanner() {
        return Files.isReadable(Paths.get(getTmpDir(), "use_scanner.afb"));
    }

    /**
     * Reads lines from either a BufferedReader or a Scanner; close only closes its own Scanner,
     * while the BufferedReader is closed by the caller's try-with-resources.
     */
    private class MultiReader implements Closeable {

        BufferedReader bf = null;
        Scanner scanner = null;

        MultiReader(Readable readable) {
            if (readable instanceof BufferedReader) {
                logMessage("Using BufferedReader to read input.");
                bf = (BufferedReader) readable;
            } else {
                logMessage("Using Scanner to read input.");
                scanner = new Scanner(readable);
            }
        }

        /**
         * A Scanner returns null at end of input, matching BufferedReader.readLine.
         */
        String readLine() throws IOException {
            if (bf != null) {
                return bf.readLine();
            }
            return (scanner.hasNextLine() ? scanner.nextLine() : null);
        }

        @Override
        public void close() {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Matches CREATE, DROP and ALTER statements for the dba and postgres roles; transferData
     * limits how many of them are dropped.
     */
    private boolean skipRoleDDL(String line) {
        return Stream.of(
                "DROP ROLE IF EXISTS dba;",
                "CREATE ROLE dba;",
                "CREATE ROLE postgres;",
                "ALTER ROLE dba ",
                "ALTER ROLE postgres "
        ).anyMatch(line::startsWith);
    }

    /**
     * E.g. "GRANT a TO b GRANTED BY dba;" becomes "GRANT a TO b;"; other lines pass unchanged.
     */
    private String fixGrantRole(String line) {
        if (line.startsWith("GRANT ") && line.endsWith(" GRANTED BY dba;")) {
            line = line.substring(0, line.length() - " GRANTED BY dba;".length()) + ";";
        }
        return line;
    }

    /**
     * The plain contains check avoids the regex for most lines, e.g. "SELECT system_user FROM t;"
     * becomes SELECT "system_user" FROM t;.
     */
    private String fixSystemUser(String line) {
        if (!line.contains("system_user")) {
            return line;
        }
        return BARE_SYSTEM_USER.matcher(line).replaceAll("\"system_user\"");
    }

    /**
     * A line like "COPY t (a) FROM stdin;" starts a data block that ends at a line holding only
     * "\.".
     */
    private boolean isCopyDataStart(String line) {
        return line.startsWith("COPY ") && line.endsWith("FROM stdin;");
    }

    /**
     * Copies the dump line by line with several rewrites. Outside COPY data blocks it fixes
     * GRANTED BY and system_user lines, and it drops the first role statements. It also drops
     * procedural-language lines and listed pltcl function definitions, writing replacement dummy
     * functions before the first dropped definition of a database section. Every kept line is
     * written with the platform line separator.
     */
    private void transferData(Readable reader, BufferedWriter writer) throws IOException {
        String pltclRemovedLabel = "CREATE TYPE public.ispltclremoved";
        List<String> pltclFunctionsToRemove = getPltclFunctionsToRemove();
        boolean isPlTclPresentInBackup = false;
        boolean skipping = false;
        int skipped = 0;
        int ddlRoleSkipped = 0;
        // 4 role lines are dropped on Linux and 2 elsewhere; the counter is never reset, so the
        // limit covers the whole dump, not each database.
        int roleSkipMax = OS.isLinux() ? 4 : 2;
        // Each database section starts at this line: "\connect" on Linux, "CREATE DATABASE"
        // elsewhere; it resets the pltcl state.
        String resetCountersLine = OS.isLinux() ? "\\connect" : "CREATE DATABASE";

        try (MultiReader mr = new MultiReader(reader)) {
            String line;
            boolean inCopyData = false;

            while ((line = mr.readLine()) != null) {
                // The COPY state only suppresses the rewrites; the role and pltcl checks below
                // still see data rows.
                if (inCopyData) {
                    if ("\\.".equals(line)) {
                        inCopyData = false;
                    }
                } else {
                    line = fixGrantRole(line);
                    line = fixSystemUser(line);
                    if (isCopyDataStart(line)) {
                        inCopyData = true;
                    }
                }

                // The line is dropped only while the counter is below the limit.
                if (ddlRoleSkipped < roleSkipMax && skipRoleDDL(line)) {
                    logMessage("Skipping role line: " + line);
                    ddlRoleSkipped++;
                    continue;
                }

                // Starts scanning a new database section; despite the flag's name it means
                // scanning is active. The section line itself is not dropped here and is written
                // unless a later check matches it.
                if (line.startsWith(resetCountersLine)) {
                    isPlTclPresentInBackup = true;
                    skipped = 0;
                    skipping = false;
                    logMessage("Skipping reset: " + line);
                }

                // Drops every line of a removed function up to and including the first ALTER
                // FUNCTION line.
                if (skipping) {
                    if (line.startsWith("ALTER FUNCTION")) {
                        skipping = false;
                        logMessage("Stopped skipping on line: " + line);
                    }
                    continue;
                }

                // While scanning a section, language lines are dropped until the first function
                // has been removed; the marker type line ends scanning but is still written.
                if (isPlTclPresentInBackup) {
                    if (skipped == 0) {
                        if (line.contains("PROCEDURAL LANGUAGE pltcl")) {
                            logMessage("Found line worth skipping: " + line);
                            continue;
                        } else if (line.startsWith(pltclRemovedLabel)) {
                            isPlTclPresentInBackup = false;
                        }
                    }

                    // Only function definitions starting with one of the generated prefixes are
                    // dropped, and only while fewer than the listed count have been dropped in
                    // this section.
                    if (skipped <= WSPostgreRestore.OLD_TCL_FUNCTIONS_TO_EXCLUDE.length
                            && pltclFunctionsToRemove.stream()
                            .anyMatch(line::startsWith)) {

                        skipping = true;

                        // Dummy replacements are written once per section, just before the first
                        // dropped definition.
                        if (++skipped == 1) {
                            logMessage("Dummy functions are going to be inserted.");
                            writer.write(getDummyFunctions());
                        }

                        // After as many drops as there are listed functions, scanning stops for
                        // this section.
                        if (skipped == WSPostgreRestore.OLD_TCL_FUNCTIONS_TO_EXCLUDE.length) {
                            isPlTclPresentInBackup = false;
                        }

                        logMessage("Start skipping on line:" + line);
                        continue;

                    }
                }

                writer.write(line + System.lineSeparator());
            }
        }
    }

    /**
     * Builds "CREATE " prefixes from the excluded list, turning "FUNCTION public " into "FUNCTION
     * public.". A second copy without the schema is added, so both "CREATE FUNCTION public.f(" and
     * "CREATE FUNCTION f(" forms match.
     */
    private List<String> getPltclFunctionsToRemove() {
        List<String> functions = Stream.of(WSPostgreRestore.OLD_TCL_FUNCTIONS_TO_EXCLUDE)
                .map(s -> s.replace("FUNCTION public ", "FUNCTION public."))
                .map(s -> "CREATE " + s)
                .collect(Collectors.toList());
        // The copy removes every "public." in the prefix, not only the schema qualifier.
        functions.addAll(functions.stream()
                .map(s -> s.replace("public.", ""))
                .collect(Collectors.toList()));

        return functions;
    }

    /**
     * Loads the replacement SQL from the classpath, ending each line with the platform separator;
     * read errors become a RuntimeException.
     */
    private String getDummyFunctions() {
        String functions = "";
        try (
                InputStream is = getClass().
                getResourceAsStream(
                        "/cz/talretro/sql/resources/replace-tcl/dummy-functions.sql");
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                functions = functions + line + System.lineSeparator();
            }
        } catch (IOException e) {
            throw new RuntimeException(get(ERROR_FUNCTIONS), e);
        }
        return functions;
    }

    /**
     * Uses the dataPath field, so the current data path must have been resolved first.
     */
    public long getOldDataSize() {
        return getDirSize(dataPath);
    }

    public long getNewDataSize() {
        return getDirSize(newDataPath);
    }

    private void printPbCmd(ProcessBuilder pb) {
        logMessage(String.join(" ", pb.command()));
    }

    /**
     * Usable space for this JVM on the file store holding the path; protected so the check can run
     * against other values.
     */
    protected long getFreeSpace(String dataPath) throws IOException {
        FileStore fs = Files.getFileStore(Paths.get(dataPath));

        return fs.getUsableSpace();
    }

    /**
     * Sums the sizes of regular files under the path. A file whose size cannot be read counts as 0
     * and is logged, and if the walk cannot start the method logs and returns 0.
     */
    public long getDirSize(String dataPath) {
        long size = 0;
        try (Stream<Path> walk = Files.walk(Paths.get(dataPath))) {
            size = walk.filter(path -> Files.isRegularFile(path))
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException ex) {
                            logMessage("Failed to get size of: '" + p + "'. " + ex.getLocalizedMessage());
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException e) {
            logMessage("Failed to get size of directory '" + dataPath + "'.");
        }
        return size;
    }

    /**
     * Starts the old data directory with the downloaded binaries on TEMP_PORT. The stop task is
     * registered only after a successful start, so a failed start leaves nothing to stop.
     */
    public void startOldPgsql() throws IOException, InterruptedException {

        startPostgres(dataPath, getPgCtlFile(getDownloadedBinDir()), "FlexiOldPgLog.txt", "-p " + TEMP_PORT);
        logMessage("Old database successfully started.");
        // The same task goes into shutdownHooks and oldPgsqlStopTask, so stopOldPgsql can run it
        // early and remove it from the list.
        shutdownHooks.add(
                oldPgsqlStopTask = () -> {
                    try {
                        stopPostgres(dataPath, getPgCtlFile(getDownloadedBinDir()), "FlexiOldPgLog.txt");
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(ex.getMessage(), ex);
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                }
        );
    }

    /**
     * Starts the installed server on the given directory and registers its stop task followed by a
     * Cleanup, so shutdown stops this server before that Cleanup runs.
     */
    public void startInstalledPgsql(String dataPath) throws IOException, InterruptedException {
        startPostgres(dataPath, getPgCtlFile(getInstalledPGSQLPath()), "FlexiNewPgLog.txt", null);
        logMessage("New database successfully started.");
        shutdownHooks.add(
                newPgsqlStopTask = () -> {
                    try {
                        stopPostgres(dataPath, getPgCtlFile(getInstalledPGSQLPath()), "FlexiNewPgLog.txt");
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(ex.getMessage(), ex);
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                }
        );

        // Each call adds another Cleanup; shutdown skips Cleanup tasks once an earlier task has
        // failed.
        shutdownHooks.add(new Cleanup(this));
    }

    /**
     * Removes the task only after it runs without throwing; if it throws, it stays registered and
     * the caller's field is not cleared.
     */
    private void executeShutdownTask(Runnable task) {
        if (task != null) {
            task.run();
            shutdownHooks.remove(task);
        }
    }

    /**
     * Does nothing when the old server was not started or has already been stopped this way.
     */
    public void stopOldPgsql() {
        executeShutdownTask(oldPgsqlStopTask);
        oldPgsqlStopTask = null;
    }

    public void stopInstalledPgsql() {
        executeShutdownTask(newPgsqlStopTask);
        newPgsqlStopTask = null;
    }

    private File getPgCtlFile(String binPath) {
        return getPgBinFile(binPath, "pg_ctl");
    }

    private File getPgBinFile(String binPath, String bin) {
        return new File(binPath, getExecutableName(bin));
    }

    /**
     * Divides by 1024 while the value exceeds 1024, moving through " KMGTPE". E.g. 1536 gives
     * "1.50 KiB", and 512 gives "512.00  iB" with a space as unit. Output uses the default
     * locale's decimal separator.
     */
    public String formatSize(double size) {
        CharacterIterator chi = new StringCharacterIterator(" KMGTPE");
        while (size > 1024) {
            size /= 1024;
            chi.next();
        }
        return String.format("%.2f", size) + " " + chi.current() + "iB";
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="cleanup">
    public void removeDownloadedZip() {
        // Deletes the archive only when it was downloaded in this run.
        if (isDownloadBin()) {
            removeFile(postgresArchive);
        }
    }

    /**
     * Null is ignored and a failed delete is only logged.
     */
    public void removeFile(String file) {
        if (file != null) {
            try {
                Files.deleteIfExists(Paths.get(file));
            } catch (IOException ex) {
                logMessage("Could not delete file '" + file + "'.");
            }
        }
    }

    public void removeExtractedPgsql() {
        removeDirNoFail(Paths.get(getTmpDir(), "pgsql"));
    }

    public void removeUpgradeDataDir() {
        removeDirNoFail(Paths.get(newDataPath));
    }

    public void removeArchivedDataDir() {
        removeDirNoFail(getDataDirBackupPath());
    }

    /**
     * Any exception, including unchecked ones, is logged and swallowed.
     */
    public void removeDirNoFail(Path path) {
        try {
            removeDir(path);
        } catch (Exception e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Reverse path order deletes children before their parents. File.delete results are ignored,
     * so undeletable files stay silently; callers that care check afterwards whether the path
     * exists.
     */
    public void removeDir(Path path) {
        logMessage("Deleting directory '" + path + "'.");
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            path.toFile().delete();
        } catch (IOException ex) {
            throw new RuntimeException(get(ERROR_DELETE_DIR, path), ex);
        }
    }

    /**
     * Retries the move until it succeeds or the user declines, then rethrows the last exception.
     * Files.move without options fails if the target already exists.
     */
    public void moveDirRetrying(Path source, Path target, String[] retryMessage) throws IOException {
        while (true) {
            try {
                Files.move(source, target);
                return;
            } catch (IOException e) {
                if (askToRetryMoveDir(retryMessage, source, target, e) != JOptionPane.YES_OPTION) {
                    throw e;
                }
            }
        }
    }

    /**
     * Moves the current data directory to a versioned backup name and the new directory into its
     * place; on macOS it also moves the server XML file from the backup back into the live
     * directory. If any step fails, the moves done so far are undone in reverse order, and errors
     * during that undo are shown through the wizard.
     */
    public void finalizeUpgrade() {
        Path dataPath = Paths.get(getCurrentPGSQLDataPath());
        Path legacyBackupDataPath = getLegacyDataDirBackupPath();
        if (Files.exists(legacyBackupDataPath)) {
            logMessage("Legacy backup data directory still exists: " + legacyBackupDataPath);
        }
        Path backupDataPath = getDataDirBackupPath();
        Path newDataPath = getNewDataPath();
        boolean oldDataArchived = false;
        boolean newDataSwitched = false;

        try {
            // The current directory must be moved away first so the new one can take its name.
            moveDirRetrying(dataPath, backupDataPath, Localization.ASK_TO_RETRY_MOVE_OLD);
            oldDataArchived = true;
            moveDirRetrying(newDataPath, dataPath, Localization.ASK_TO_RETRY_MOVE_NEW);
            newDataSwitched = true;
            if (OS.isMac()) {
                Files.move(backupDataPath.resolve("flexibee-server.xml"), dataPath.resolve("flexibee-server.xml"));
            }
            // Remembered because the backup now exists, and a fresh resolveVersionedBackupPath
            // call would return a "_2" name instead.
            archivedDataPath = backupDataPath;
            upgradeDone = true;
        } catch (IOException ex) {
            throw new RuntimeException(get(ERROR_FINALIZE, ex.getClass().getSimpleName(), ex.getMessage()), ex);
        } finally {
            // upgradeDone is set only after every move succeeded, so this rollback also runs after
            // the macOS file move fails.
            if (!upgradeDone) {
                try {
                    if (newDataSwitched) {
                        Files.move(dataPath, newDataPath);
                    }
                    if (oldDataArchived) {
                        Files.move(backupDataPath, dataPath);
                    }
                } catch (IOException e) {
                    wizard.showAndLogExc(e);
                }
            }
        }
    }

    /**
     * Before finalizeUpgrade this is the first free versioned name for the current version, e.g.
     * "<data>_old_PG9_6"; afterwards it is the directory actually used.
     */
    public Path getDataDirBackupPath() {
        if (archivedDataPath != null) {
            return archivedDataPath;
        }
        return resolveVersionedBackupPath(getLegacyDataDirBackupPath(), getCurrentPGSQLVersion());
    }

    /**
     * Fixed "<data>_old" name; finalizeUpgrade only logs when it exists, and
     * resolveBackupDirectoryConflict handles it.
     */
    Path getLegacyDataDirBackupPath() {
        return Paths.get(getCurrentPGSQLDataPath() + "_old");
    }

    public Path getNewDataPath() {
        return Paths.get(newDataPath);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="getters, setters">
    public boolean isOldStarted() {
        return oldPgsqlStopTask != null;
    }

    public boolean isNewStarted() {
        return newPgsqlStopTask != null;
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isUpgradeDone() {
        return upgradeDone;
    }

    public String getPostgresArchive() {
        return postgresArchive;
    }

    public void setPostgresArchive(String postgresArchive) {
        this.postgresArchive = postgresArchive;
    }

    public boolean isDownloadBin() {
        return downloadBin;
    }

    public void setDownloadBin(boolean downloadBin) {
        this.downloadBin = downloadBin;
    }

    public void setNewDataPath(String newDataPath) {
        this.newDataPath = newDataPath;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="warnings, exceptions, checks">
    public BackupDirectoryResolution resolveBackupDirectoryConflict() {
        // A leftover "<data>_old" directory must hold a readable PG_VERSION older than the current
        // version, otherwise this throws. E.g. a 9.6 backup with current 12 passes, a 12 backup
        // with current 12 throws.
        Path backupPath = getLegacyDataDirBackupPath();

        if (!Files.exists(backupPath)) {
            return BackupDirectoryResolution.none();
        }

        String backupVersion;
        try {
            backupVersion = readPGSQLVersion(backupPath);
        } catch (IOException e) {
            throw new IllegalStateException(get(ERROR_OLD_DATADIR_INVALID_VERSION, backupPath), e);
        }

        String currentVersion = getCurrentPGSQLVersion();
        // Equal versions are rejected too, since comparePGSQLVersions treats "12.3" and "12" as
        // the same.
        if (comparePGSQLVersions(backupVersion, currentVersion) >= 0) {
            throw new IllegalStateException(get(ERROR_OLD_DATADIR_NOT_OLDER, backupPath,
                    backupVersion, currentVersion));
        }

        // The target is named after the backup's own version, not the current one.
        Path renameTarget = resolveVersionedBackupPath(backupPath, backupVersion);
        return BackupDirectoryResolution.of(
                backupDirectoryActionResolver.resolve(backupPath, backupVersion, currentVersion, renameTarget),
                backupPath,
                renameTarget);
    }

    /**
     * NONE does nothing, and CANCEL throws UpgradeCancelledException to stop the upgrade.
     */
    public void applyBackupDirectoryResolution(BackupDirectoryResolution resolution) {
        switch (resolution.getAction()) {
            case NONE:
                break;
            case DELETE:
                deleteBackupDirectory(resolution.getBackupPath(), resolution.getRenameTarget());
                break;
            case RENAME:
                renameBackupDirectory(resolution.getBackupPath(), resolution.getRenameTarget());
                break;
            case CANCEL:
                throw new UpgradeCancelledException();
            default:
                throw new IllegalStateException("Unknown backup directory action: " + resolution.getAction());
        }
    }

    /**
     * Orders the steps by action. DELETE frees space before the check, RENAME and NONE check first
     * so nothing is moved when space is short, and CANCEL skips the check.
     */
    public void checkDiskSpaceAndApplyBackupDirectoryResolution(BackupDirectoryResolution resolution) {
        if (resolution.getAction() == BackupDirectoryAction.CANCEL) {
            applyBackupDirectoryResolution(resolution);
            return;
        }

        if (resolution.getAction() == BackupDirectoryAction.DELETE) {
            applyBackupDirectoryResolution(resolution);
            checkDiskSpace();
            return;
        }

        checkDiskSpace();
        applyBackupDirectoryResolution(resolution);
    }

    /**
     * Renames first, so a partly failed delete leaves a versioned name that the disk-space error
     * lists as a leftover. Preparation errors are logged, with interruption restored on the
     * thread, and deletion is tried anyway. The user is warned if the directory still exists.
     */
    private void deleteBackupDirectory(Path backupPath, Path renameTarget) {
        renameBackupDirectory(backupPath, renameTarget);
        try {
            prepareBackupDirectoryDelete(renameTarget);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logMessage("Preparing backup directory '" + renameTarget + "' for deletion was interrupted: " + e);
        } catch (IOException | RuntimeException e) {
            logMessage("Failed to prepare backup directory '" + renameTarget + "' for deletion: " + e);
        }
        removeDirNoFail(renameTarget);

        if (Files.exists(renameTarget)) {
            warnBackupDirectoryNotDeleted(renameTarget);
        }
    }

    /**
     * On Windows grants the current user recursive modify rights so the files can be deleted;
     * no-op elsewhere and protected so tests can replace it.
     */
    protected void prepareBackupDirectoryDelete(Path backupPath) throws IOException, InterruptedException {
        if (OS.isWindows()) {
            setWinModifyACL(backupPath.toString(), OS.getCurrentUsername());
        }
    }

    protected void warnBackupDirectoryNotDeleted(Path backupPath) {
        JOptionPane.showMessageDialog(null,
                get(WARN_DELETE_OLD_DATADIR_FAILED, backupPath),
                get(ASK_RESOLVE_OLD_DATADIR_TITLE),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Besides a failed move, a source that still exists afterwards is also treated as an error.
     */
    private void renameBackupDirectory(Path backupPath, Path renameTarget) {
        try {
            moveDirRetrying(backupPath, renameTarget, Localization.ASK_TO_RETRY_MOVE_OLD);
        } catch (IOException e) {
            throw new RuntimeException(get(ERROR_MOVE_DIR, backupPath, renameTarget), e);
        }
        if (Files.exists(backupPath)) {
            throw new RuntimeException(get(ERROR_MOVE_DIR, backupPath, renameTarget));
        }
    }

    /**
     * E.g. "/d/data_old" with "9.6" gives "/d/data_old_PG9_6"; if that exists,
     * "/d/data_old_PG9_6_2", then "_3", and so on until a free name is found.
     */
    Path resolveVersionedBackupPath(Path backupPath, String backupVersion) {
        String versionSuffix = backupVersion.replace('.', '_');
        Path firstCandidate = Paths.get(backupPath + VERSIONED_BACKUP_INFIX + versionSuffix);
        Path candidate = firstCandidate;

        int suffix = 2;
        while (Files.exists(candidate)) {
            candidate = Paths.get(firstCandidate + "_" + suffix);
            suffix++;
        }

        return candidate;
    }

    /**
     * Matches names such as "data_old_PG12", "data_old_PG9_6" or "data_old_PG9_6_2"; the prefix is
     * quoted so its characters match literally.
     */
    private Pattern versionedBackupNamePattern(Path legacyBackupPath) {
        String namePrefix = legacyBackupPath.getFileName().toString() + VERSIONED_BACKUP_INFIX;
        return Pattern.compile(Pattern.quote(namePrefix) + "[0-9]+(_[0-9]+)*");
    }

    /**
     * Default resolver: shows the backup path, both versions, the rename target and the backup
     * size, with rename preselected.
     */
    private BackupDirectoryAction askToResolveBackupDirectory(Path backupPath, String backupVersion,
            String currentVersion, Path renameTarget) {
        final int deleteOption = 0;
        final int renameOption = 1;

        String backupSize = formatSize(getDirSize(backupPath.toString()));
        Path renameTargetName = renameTarget.getFileName();
        Object[] options = {
            get(BTN_DELETE_OLD_DATADIR),
            get(BTN_RENAME_OLD_DATADIR),
            get(BTN_CANCEL_OLD_DATADIR)
        };

        int result = JOptionPane.showOptionDialog(null,
                createWrappedOptionMessage(get(ASK_RESOLVE_OLD_DATADIR, backupPath, backupVersion,
                        currentVersion, renameTargetName, backupSize)),
                get(ASK_RESOLVE_OLD_DATADIR_TITLE),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);

        if (result == deleteOption) {
            return BackupDirectoryAction.DELETE;
        }

        if (result == renameOption) {
            return BackupDirectoryAction.RENAME;
        }

        // The third button or closing the dialog, which returns -1, both give CANCEL.
        return BackupDirectoryAction.CANCEL;
    }

    /**
     * Wraps the possibly long message with word wrapping in a transparent read-only text area
     * inside a fixed 640x180 scroll pane, using the option pane font, with horizontal scrolling
     * disabled.
     */
    private JScrollPane createWrappedOptionMessage(String message) {
        JTextArea textArea = new JTextArea(message);
        textArea.setColumns(70);
        textArea.setRows(9);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFocusable(false);
        textArea.setFont(UIManager.getFont("OptionPane.messageFont"));

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setPreferredSize(new Dimension(640, 180));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    /**
     * Package-private so code in the same package can avoid the dialog.
     */
    void setBackupDirectoryActionResolver(BackupDirectoryActionResolver backupDirectoryActionResolver) {
        this.backupDirectoryActionResolver = backupDirectoryActionResolver;
    }

    /**
     * Compares usable space on the store holding the current data directory with its size times
     * FREE_SPACE_NEEDED_MULT; an I/O error while reading free space becomes a generic space error.
     */
    public void checkDiskSpace() {
        try {
            String dataDir = getCurrentPGSQLDataPath();
            long freeSpace = getFreeSpace(dataDir);
            long dataSize = getDirSize(dataDir);

            // E.g. 20 GiB of data needs more than 22 GiB free; the product is a float, so very
            // large sizes lose precision.
            if (dataSize * FREE_SPACE_NEEDED_MULT > freeSpace) {
                throw new RuntimeException(insufficientSpaceMessage(dataSize, freeSpace));
            }
        } catch (IOException ex) {
            throw new RuntimeException(get(ERROR_SPACE_UNK), ex);
        }
    }

    /**
     * Appends each leftover versioned backup with its size, and a note when its PG_VERSION cannot
     * be read, so the user can see what might be removed.
     */
    private String insufficientSpaceMessage(long dataSize, long freeSpace) {
        String message = get(ERROR_SPACE, formatSize(dataSize * FREE_SPACE_NEEDED_MULT), formatSize(freeSpace));
        List<Path> leftoverBackups = findLeftoverVersionedBackups();
        if (leftoverBackups.isEmpty()) {
            return message;
        }

        String listing = leftoverBackups.stream()
                .map(backup -> backup + " (" + formatSize(getDirSize(backup.toString())) + ")"
                        + unverifiedBackupNote(backup))
                .collect(Collectors.joining("\n"));

        return message + get(ERROR_SPACE_LEFTOVER_BACKUPS, listing);
    }

    /**
     * Empty when the backup holds a readable, valid version; any failure is logged and yields the
     * localized note with a leading space.
     */
    private String unverifiedBackupNote(Path leftoverBackup) {
        try {
            readPGSQLVersion(leftoverBackup);
            return "";
        } catch (IOException | RuntimeException e) {
            logMessage("Leftover backup '" + leftoverBackup + "' has no readable " + PG_VERSION_FILE + ": " + e);
            return " " + get(ERROR_SPACE_LEFTOVER_UNVERIFIED);
        }
    }

    /**
     * Lists sibling directories of the legacy backup whose names match the versioned pattern,
     * sorted by path. Any failure, including a path with no parent, is logged and gives an empty
     * list.
     */
    private List<Path> findLeftoverVersionedBackups() {
        Path legacyBackupPath = getLegacyDataDirBackupPath();
        Path parent = legacyBackupPath.getParent();
        Pattern namePattern = versionedBackupNamePattern(legacyBackupPath);

        try (Stream<Path> entries = listDirectoryEntries(parent)) {
            return entries
                    .filter(Files::isDirectory)
                    .filter(entry -> namePattern.matcher(entry.getFileName().toString()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            logMessage("Failed to list leftover backup directories in '" + parent + "': " + e);
            return Collections.emptyList();
        }
    }

    /**
     * Protected so listing can be replaced; the caller closes the returned stream.
     */
    protected Stream<Path> listDirectoryEntries(Path dir) throws IOException {
        return Files.list(dir);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="shutdown, ask">
    public void shutdown() {
        // Runs every registered task in order and keeps going after a failure, so later servers
        // are still stopped, but Cleanup tasks are skipped once anything failed. The first failure
        // is rethrown with later ones suppressed. Tasks are not removed from the list.
        RuntimeException failure = null;

        for (Runnable task : shutdownHooks) {
            if (failure != null && task instanceof Cleanup) {
                continue;
            }

            try {
                task.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }

        if (failure != null) {
            throw failure;
        }
    }

    public boolean isUpgradeFailed() {
        return upgradeFailed;
    }

    public void setUpgradeFailed(boolean upgradeFailed) {
        this.upgradeFailed = upgradeFailed;
    }

    /**
     * After finalizeUpgrade this names the archived directory and its size; returns the
     * JOptionPane option chosen.
     */
    public int askToKeepOldData() {
        Path backupPath = getDataDirBackupPath();
        return JOptionPane.showConfirmDialog(null,
                get(ASK_KEEP_OLD,
                        backupPath,
                        formatSize(getDirSize(backupPath.toString()))),
                get(ASK_KEEP_OLD_TITLE),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public int askToDeleteNewData() {
        return JOptionPane.showConfirmDialog(null,
                get(ASK_DELETE_DB),
                get(ASK_DELETE_DB_TITLE),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public InstallerOptions getInstallerOptions() {
        return installerOptions;
    }
    
    /**
     * The message key gets the source, the target and the exception class and text; YES_OPTION
     * makes moveDirRetrying try again.
     */
    public int askToRetryMoveDir(String[] message, Path source, Path target, IOException e) {
        String exceptionMessage = e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
        return JOptionPane.showConfirmDialog(null,
                get(message, source, target, exceptionMessage),
                get(TITLE_DIRECTORY_MOVE_FAILED),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE);
    }
    //</editor-fold>
}
