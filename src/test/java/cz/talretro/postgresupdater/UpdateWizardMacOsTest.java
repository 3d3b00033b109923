/*
 * Drives the Updater through the same calls the wizard's panels make, with os.name switched to Mac
 * OS X and download.url pointed at a local download server. onMacOsStandIn prepares the system
 * with stubs/macos/setup.sh and finds a free port. It starts stubs/download-server.sh on that
 * port, runs the steps, then restores both properties and stops the server. The helpers make the
 * steps in the order they must run: find the paths and version, settle the backup folder and check
 * disk space, download and unpack, start the old server, create and start the new one, copy the
 * databases, stop both servers, finalize, and shut down. The result is checked on disk and by
 * starting the upgraded cluster with pg_ctl and counting rows.
 */
package cz.talretro.postgresupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/**
 * The wizard's Updater calls, in the order its panels make them, on the macOS stand-in
 * (stubs/macos/setup.sh, run anew first) with the archive from the download server stand-in.
 */
class UpdateWizardMacOsTest {

    /**
     * The data folder that must hold the upgraded cluster after finalizeUpgrade; the old one is
     * expected beside it with a suffix added.
     */
    private static final Path DATA = Paths.get(Updater.MACOS_DB_USER_HOME, "Data");

    /**
     * Lets the test bodies be lambdas that throw checked exceptions, which Runnable does not
     * allow.
     */
    private interface Steps {
        void run() throws Exception;
    }

    @Test
    void upgradesTheDataFolderThroughAllWizardSteps() throws Exception {
        onMacOsStandIn(() -> {
            Updater updater = downloadAndStartOld();
            startNewServer(updater, true);
            finish(updater);

            Path backup = Paths.get(DATA + "_old_PG15");
            // The upgraded config keeps port 5435, the port countRowsInNewCluster connects to.
            assertTrue(Files.readString(DATA.resolve("postgresql.conf")).contains("port = 5435"));
            assertTrue(Files.exists(backup.resolve("PG_VERSION")));
            // FlexiConfig.XML must end up in the new data folder and be gone from the backup.
            assertTrue(Files.exists(DATA.resolve(FlexiConfig.XML)));
            assertFalse(Files.exists(backup.resolve(FlexiConfig.XML)));
            assertFalse(Files.exists(Paths.get(Updater.getTmpDir(), "pgsql")));
            assertEquals("2", countRowsInNewCluster());
        });
    }

    /** The start step's "No" to an existing new data folder: an earlier attempt's copy is reused. */
    @Test
    void copiesAgainIntoAnEarlierAttemptsNewDataFolder() throws Exception {
        onMacOsStandIn(() -> {
            // This earlier attempt copies the databases and stops both servers but never calls
            // finalizeUpgrade or shutdown, so its new data folder and unpacked files stay in
            // place.
            Updater earlier = downloadAndStartOld();
            startNewServer(earlier, true);
            earlier.copyDatabases();
            earlier.stopOldPgsql();
            earlier.stopInstalledPgsql();

            // No download, unzip or disk check this time: the second Updater works with the files
            // the earlier attempt left.
            Updater updater = newUpdater();
            updater.getInstalledPGSQLPath();
            updater.getCurrentPGSQLVersion();
            updater.startOldPgsql();
            // With doInit false the existing new data folder is neither recreated nor initialised,
            // which is the start step's "No" answer.
            startNewServer(updater, false);
            finish(updater);
            assertEquals("2", countRowsInNewCluster());
        });
    }

    private static void onMacOsStandIn(Steps steps) throws Exception {
        assertEquals(0, run("bash", "stubs/macos/setup.sh"));
        int port;
        // Port 0 makes the OS choose a free port; the socket is closed again so the server script
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path served = Files.createTempDirectory("download-server");
        Process server = new ProcessBuilder("bash", "stubs/download-server.sh", served.toString(),
                String.valueOf(port)).inheritIO().start();
        // Kept so the finally block can put back the real value for later tests.
        String osName = System.getProperty("os.name");
        // As the launcher does: the JDK sets up its Linux parts before os.name changes (process
        // launching is set up by the setup script's run above).
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", "Mac OS X");
        // Points downloads at the local server; it is cleared in finally so other tests are not
        // affected.
        System.setProperty("download.url", "http://127.0.0.1:" + port + "/");
        try {
            // The server script starts in the background, so the steps wait until its port accepts
            // connections.
            waitForPort(port);
            steps.run();
        } finally {
            System.setProperty("os.name", osName);
            System.clearProperty("download.url");
            server.destroy();
        }
    }

    /**
     * The spy answers askToKeepOldData with YES, so no dialog opens during cleanup; the other
     * methods run for real.
     */
    private static Updater newUpdater() {
        Updater updater = spy(new Updater(null, InstallerOptions.fromArguments(new String[0])));
        doReturn(JOptionPane.YES_OPTION).when(updater).askToKeepOldData();
        return updater;
    }

    private static Updater downloadAndStartOld() throws Exception {
        Updater updater = newUpdater();
        updater.getInstalledPGSQLPath();
        updater.getCurrentPGSQLDataPath();
        String version = updater.getCurrentPGSQLVersion();
        // The conflict result goes straight into the disk check, which applies it, as the start
        // panel does.
        updater.checkDiskSpaceAndApplyBackupDirectoryResolution(updater.resolveBackupDirectoryConflict());

        // The version read from the current data folder chooses the archive, which is then
        // unpacked into the tmp dir before its binaries are made runnable.
        String zip = updater.downloadPostgresWithProgress(version, new JProgressBar());
        updater.unzipFile(zip, Updater.getTmpDir());
        updater.fixBinaryPermissions();
        updater.startOldPgsql();
        return updater;
    }

    /**
     * doInit true creates the new data folder with the postgres owner and runs initdb in it; false
     * reuses the folder as it stands.
     */
    private static void startNewServer(Updater updater, boolean doInit) throws Exception {
        String newDataDir = updater.getNewPGSQLDataPath();
        if (doInit) {
            updater.createDirsWithPostgresOwner(Paths.get(newDataDir));
            updater.initNewDb(updater.getInstalledPGSQLPath(), newDataDir);
        }
        // The new path is stored before the server starts, and the later copy and finalize steps
        // use the same Updater.
        updater.setNewDataPath(newDataDir);
        updater.startInstalledPgsql(newDataDir);
    }

    /**
     * Databases are copied while both servers still run; both servers are stopped before
     * finalizeUpgrade moves the data folders, and shutdown comes last.
     */
    private static void finish(Updater updater) {
        updater.copyDatabases();
        updater.stopOldPgsql();
        updater.stopInstalledPgsql();
        updater.finalizeUpgrade();
        updater.shutdown();
    }

    private static String countRowsInNewCluster() throws Exception {
        // DATA is in single quotes because the command goes through su -c to a shell; -w makes
        // pg_ctl wait until start or stop has finished.
        String pgCtl = "/usr/lib/postgresql/15/bin/pg_ctl -w -D '" + DATA + "' ";
        // The server is started as the OS postgres user because the data folder belongs to that
        // user.
        assertEquals(0, run("su", OS.getPostgresUser(), "-c", pgCtl + "-l /tmp/macos-standin-check.log start"));
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5435/ucetnictvi", "dba", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM doklad")) {
            rs.next();
            return rs.getString(1);
        } finally {
            // The server is stopped in finally, so a failed query does not leave it running for
            // the next test.
            run("su", OS.getPostgresUser(), "-c", pgCtl + "stop");
        }
    }

    /**
     * Waits for the command and returns its exit code; its output goes to the test log.
     */
    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private static void waitForPort(int port) throws Exception {
        // Up to 120 tries, 500 ms apart, so about 60 seconds before giving up.
        for (int i = 0; i < 120; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("Download server stand-in did not start on port " + port);
    }
}
