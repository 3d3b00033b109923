/*
 * Checks the rules and error paths the wizard relies on, each with a spy Updater in Linux mode
 * over a mocked FlexiConfig. Each test works in its own temporary directory. The helper there
 * creates a Data folder with a PG_VERSION file and stubs getCurrentPGSQLDataPath to return it, so
 * the methods under test find backups and measure sizes beside that folder. Dialogs and resolvers
 * are answered by stubs on the spy, and Cleanup is checked against plain mocks whose flags mark
 * how far an upgrade got. Static helpers such as version comparison, exit codes and Localization
 * are tested directly.
 */
package cz.talretro.postgresupdater;

import static cz.talretro.postgresupdater.wizard.Localization.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import cz.talretro.postgresupdater.wizard.Localization;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and error paths the wizard rests on, in Linux mode with a mocked FlexiConfig and
 * the dialogs answered by a spy.
 */
class UpdaterRulesTest {

    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so no backup folder
     * carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Set by updater(); the finalize test reads it back to see that the old data was restored.
     */
    private Path data;

    /**
     * PG_VERSION gets a trailing newline, so the version "10" gives a 3-byte file. doReturn stubs
     * the spy without running the real getCurrentPGSQLDataPath.
     */
    private Updater updater(String dataVersion) throws IOException {
        data = Files.createDirectories(dir.resolve("Data"));
        Files.writeString(data.resolve("PG_VERSION"), dataVersion + "\n");
        Updater updater = spy(new Updater(null, InstallerOptions.fromArguments(new String[] {"5433", "5434"}),
                mock(FlexiConfig.class)));
        doReturn(data.toString()).when(updater).getCurrentPGSQLDataPath();
        return updater;
    }

    /**
     * A null version leaves PG_VERSION out, so the folder is a backup whose version cannot be
     * read.
     */
    private Path backup(String name, String version) throws IOException {
        Path backup = Files.createDirectories(dir.resolve(name));
        if (version != null) {
            Files.writeString(backup.resolve("PG_VERSION"), version);
        }
        return backup;
    }

    @Test
    void resolvesTheBackupDirectoryConflict() throws IOException {
        Updater updater = updater("10");
        // Without a Data_old folder there is nothing to resolve, so the action is NONE and no
        // resolver is asked.
        assertEquals(BackupDirectoryAction.NONE, updater.resolveBackupDirectoryConflict().getAction());

        Path old = backup("Data_old", "9.6");
        // The name Data_old_PG9_6 is already taken, so the proposed target moves on to the next
        // free name: 9.6 becomes PG9_6, that exists, and _2 is added.
        backup("Data_old_PG9_6", "9.6");
        List<Object> asked = new ArrayList<>();
        updater.setBackupDirectoryActionResolver((path, oldVersion, newVersion, target) -> {
            asked.addAll(List.of(path, oldVersion, newVersion, target));
            return BackupDirectoryAction.RENAME;
        });
        BackupDirectoryResolution resolution = updater.resolveBackupDirectoryConflict();
        Path target = dir.resolve("Data_old_PG9_6_2");
        // The resolver gets the old folder, its version, the current data version 10 and the
        // proposed target, in that order.
        assertEquals(List.of(old, "9.6", "10", target), asked);
        assertEquals(BackupDirectoryAction.RENAME, resolution.getAction());
        assertEquals(target, resolution.getRenameTarget());

        // A backup at 10.2 counts as equal to the current 10, since from 10 on only the major
        // number is compared, and an equal version is refused just as an unreadable one like "ten"
        // is.
        Files.writeString(old.resolve("PG_VERSION"), "10.2");
        assertThrows(IllegalStateException.class, updater::resolveBackupDirectoryConflict);
        Files.writeString(old.resolve("PG_VERSION"), "ten");
        assertThrows(IllegalStateException.class, updater::resolveBackupDirectoryConflict);
    }

    @Test
    void appliesDeleteRenameAndCancel() throws IOException {
        Updater updater = updater("10");
        Path old = backup("Data_old", "9.6");
        Files.writeString(old.resolve("file"), "x");
        Path target = dir.resolve("Data_old_PG9_6");

        // RENAME moves the whole folder, file included, to the target.
        updater.applyBackupDirectoryResolution(BackupDirectoryResolution.of(BackupDirectoryAction.RENAME, old, target));
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(target.resolve("file")));

        // Moved back so the same folder can test DELETE, which removes it and creates nothing at
        // the target.
        Files.move(target, old);
        updater.applyBackupDirectoryResolution(BackupDirectoryResolution.of(BackupDirectoryAction.DELETE, old, target));
        assertFalse(Files.exists(old));
        assertFalse(Files.exists(target));

        // CANCEL stops the upgrade by throwing instead of touching the folders.
        assertThrows(UpgradeCancelledException.class, () -> updater.applyBackupDirectoryResolution(
                BackupDirectoryResolution.of(BackupDirectoryAction.CANCEL, old, target)));
    }

    @Test
    void insufficientSpaceListsLeftoverBackups() throws IOException {
        Updater updater = updater("10");
        // No free space is reported, so the check has to fail and list the folders that could be
        // freed.
        doReturn(0L).when(updater).getFreeSpace(anyString());
        Path verified = backup("Data_old_PG9_6", "9.6");
        Path unverified = backup("Data_old_PG9_5", null);
        // Data_older does not follow the Data_old_PG naming, so it is not offered as a leftover.
        backup("Data_older", "9.4");

        String message = assertThrows(RuntimeException.class, updater::checkDiskSpace).getMessage();
        // The need shown is 1.1 times the size of Data: the 3-byte PG_VERSION gives 3 * 1.1 = 3.3
        // bytes, against 0 bytes free.
        assertTrue(message.startsWith(get(ERROR_SPACE, updater.formatSize(3 * 1.1f), updater.formatSize(0))), message);
        // The folder without PG_VERSION is empty, so it is listed at 0 bytes with the unverified
        // label; the one holding "9.6" is listed at 3 bytes with no label.
        assertTrue(message.contains(unverified + " (" + updater.formatSize(0) + ") " + get(ERROR_SPACE_LEFTOVER_UNVERIFIED)), message);
        assertTrue(message.contains(verified + " (" + updater.formatSize(3) + ")\n"), message);
        assertFalse(message.contains("Data_older"), message);
    }

    @Test
    void comparesVersionsAcrossNineAndTenPlus() {
        // Up to 9.x the major and minor numbers are compared, and from 10 on only the major
        // number, so 10.4 equals 10 and 12 is above 11.9.
        assertTrue(Updater.comparePGSQLVersions("9.5", "9.6") < 0);
        assertTrue(Updater.comparePGSQLVersions("9.6", "10") < 0);
        assertEquals(0, Updater.comparePGSQLVersions("10.4", "10"));
        assertTrue(Updater.comparePGSQLVersions("12", "11.9") > 0);
    }

    @Test
    void unzipRefusesAnEntryOutsideTheTarget() throws Exception {
        Updater updater = updater("10");
        Path zip = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The entry name climbs out of the target through "..", so unzipFile must throw
            // IOException and write nothing beside the target.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
        }
        Path target = Files.createDirectories(dir.resolve("target"));
        assertThrows(IOException.class, () -> updater.unzipFile(zip.toString(), target.toString()));
        assertFalse(Files.exists(dir.resolve("outside.txt")));
    }

    @Test
    void downloadAnsweredWithAnHttpErrorFails() throws Exception {
        Updater updater = updater("10");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets 503 with no body (length -1).
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("download.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> updater.downloadPostgresWithProgress("10", new JProgressBar()));
            // The message is the localized ERROR_DOWNLOAD text filled with the HTTP reason phrase
            // of the 503 answer.
            assertEquals(get(ERROR_DOWNLOAD, "Service Unavailable"), e.getMessage());
        } finally {
            System.clearProperty("download.url");
            server.stop(0);
        }
    }

    @Test
    void finalizeMovesTheOldDataBackWhenTheNewDataCannotBeMoved() throws IOException {
        Updater updater = updater("10");
        // Answering NO means a failed move is not tried again.
        doReturn(JOptionPane.NO_OPTION).when(updater).askToRetryMoveDir(any(), any(), any(), any());
        // Data_update does not exist, so the new data cannot be moved into place.
        updater.setNewDataPath(dir.resolve("Data_update").toString());

        assertThrows(RuntimeException.class, updater::finalizeUpgrade);
        // After the failure Data holds its original PG_VERSION again, no Data_old_PG10 backup is
        // left, and the upgrade is not marked as done.
        assertEquals("10\n", Files.readString(data.resolve("PG_VERSION")));
        assertFalse(Files.exists(dir.resolve("Data_old_PG10")));
        assertFalse(updater.isUpgradeDone());
    }

    @Test
    void cleanupFollowsHowFarTheUpgradeGot() {
        // A finished upgrade with NO to keeping old data removes the archived data, the downloaded
        // zip and the unpacked server.
        Updater done = mock(Updater.class);
        when(done.isUpgradeDone()).thenReturn(true);
        when(done.askToKeepOldData()).thenReturn(JOptionPane.NO_OPTION);
        new Cleanup(done).run();
        verify(done).removeArchivedDataDir();
        verify(done).removeDownloadedZip();
        verify(done).removeExtractedPgsql();

        Updater kept = mock(Updater.class);
        when(kept.isUpgradeDone()).thenReturn(true);
        // Closing the dialog counts as keeping the old data, so the archived folder stays.
        when(kept.askToKeepOldData()).thenReturn(JOptionPane.CLOSED_OPTION);
        new Cleanup(kept).run();
        verify(kept, never()).removeArchivedDataDir();

        // When only initialisation was done and the user agrees, the new data folder is removed
        // and the zip is kept for a later attempt.
        Updater initialised = mock(Updater.class);
        when(initialised.isInitDone()).thenReturn(true);
        when(initialised.askToDeleteNewData()).thenReturn(JOptionPane.YES_OPTION);
        new Cleanup(initialised).run();
        verify(initialised).removeUpgradeDataDir();
        verify(initialised, never()).removeDownloadedZip();
        verify(initialised).removeExtractedPgsql();

        // A mock's flags default to false, so nothing was started: no question is asked, but the
        // unpacked server is still removed.
        Updater notStarted = mock(Updater.class);
        new Cleanup(notStarted).run();
        verify(notStarted, never()).askToDeleteNewData();
        verify(notStarted).removeExtractedPgsql();
    }

    @Test
    void exitCodeFollowsCleanupAndUpgradeState() {
        // The four flag combinations tested give 1, 0, 1 and, only when all three are false,
        // EXIT_CANCELLED.
        assertEquals(1, UpdateWizard.resolveExitCode(true, true, false));
        assertEquals(0, UpdateWizard.resolveExitCode(false, true, false));
        assertEquals(1, UpdateWizard.resolveExitCode(false, false, true));
        assertEquals(UpdateWizard.EXIT_CANCELLED, UpdateWizard.resolveExitCode(false, false, false));
    }

    @Test
    void everyMessageHasBothLanguages() throws Exception {
        // Every public String[] field must hold exactly 2 entries, one for each language, and a
        // failure names the field.
        for (Field field : Localization.class.getFields()) {
            if (field.getType() == String[].class) {
                assertEquals(2, ((String[]) field.get(null)).length, field.getName());
            }
        }
    }
}
