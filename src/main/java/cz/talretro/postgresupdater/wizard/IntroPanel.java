/*
 * First wizard page: it shows the localized intro text and a language choice. When the user leaves
 * the page, it reads the PostgreSQL paths and version and settles a clash with the backup
 * directory. If the backup directory must be deleted, the deletion runs on a background worker
 * while Next is disabled and a wait cursor is shown. When that worker succeeds it clicks Next,
 * which runs endAction again from the start.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.BackupDirectoryResolution;
import cz.talretro.postgresupdater.UpdateWizard;
import cz.talretro.postgresupdater.Updater;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Úvodní panel wizardu s textem a nabídkou jazyka.
 */
public class IntroPanel extends WizardPanel {

    private final Updater updater;
    private final JButton next;
    private final UpdateWizard wizard;
    private final JTextArea introTa;
    /**
     * Set and cleared on the event thread (when deletion starts and in done), so endAction refuses
     * to advance in between.
     */
    private boolean backupDeleteInProgress;

    public IntroPanel(Updater updater, Runnable localize, JButton next, UpdateWizard wizard) {
        this.updater = updater;
        this.next = next;
        this.wizard = wizard;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        introTa = new JTextArea(Localization.get(Localization.TEXT_INTRO));
        introTa.setEditable(false);
        introTa.setLineWrap(true);
        introTa.setWrapStyleWord(true);
        introTa.setPreferredSize(new Dimension(500, 200));
        add(introTa);

        JComboBox<String> language = new JComboBox<>();
        language.addItem("Česky");
        language.addItem("English");
        // The combo index doubles as the language index, so the item order must match the
        // numbering Localization uses.
        language.setSelectedIndex(Localization.getLang());
        language.addItemListener(e -> {
            // A change of selection also fires a DESELECTED event for the old item; acting only on
            // SELECTED applies the change once.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                Localization.setLang(language.getSelectedIndex());
                introTa.setText(Localization.get(Localization.TEXT_INTRO));
                localize.run();
            }
        });
        language.setMaximumSize(new Dimension(150, 25));

        add(Box.createVerticalStrut(120));
        add(language);

    }

    @Override
    public void showAction() {
    }

    /**
     * Zjistí cesty a verzi PGSQL a vyřeší konflikt s adresářem zálohy.
     * Pokud se má adresář zálohy smazat, smaže se na pozadí a na další krok se přejde až poté.
     * @return true => přejde se na další krok
     * @throws Exception
     */
    @Override
    public boolean endAction() throws Exception {
        // Returning false while deletion runs keeps a second click from starting another pass.
        if (backupDeleteInProgress) {
            return false;
        }

        // These calls are made for their effect on the updater; nothing they return is used here.
        updater.getInstalledPGSQLPath();
        updater.getCurrentPGSQLDataPath();
        updater.getCurrentPGSQLVersion();

        BackupDirectoryResolution resolution = updater.resolveBackupDirectoryConflict();
        if (resolution.isDelete()) {
            deleteBackupDirectoryInBackground(resolution);
            // False keeps the wizard on this page; the worker clicks Next itself once deletion
            // succeeds.
            return false;
        }

        // Other resolutions are applied at once together with the disk-space check; an exception
        // from here propagates out of endAction.
        updater.checkDiskSpaceAndApplyBackupDirectoryResolution(resolution);
        return true;
    }

    private void deleteBackupDirectoryInBackground(BackupDirectoryResolution resolution) {
        backupDeleteInProgress = true;
        next.setEnabled(false);

        // A cursor is remembered only if one was set on the text area; restoring null makes it
        // inherit from its parent again.
        final Cursor introTaCursor = introTa.isCursorSet() ? introTa.getCursor() : null;
        final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        wizard.setCursor(waitCursor);
        introTa.setCursor(waitCursor);

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                updater.applyBackupDirectoryResolution(resolution);
                return null;
            }

            @Override
            protected void done() {
                // done runs on the event thread whether the work succeeded or failed, so the flag
                // and both cursors are restored on every path.
                backupDeleteInProgress = false;
                wizard.setCursor(Cursor.getDefaultCursor());
                introTa.setCursor(introTaCursor);
                try {
                    get();
                    next.setEnabled(true);
                    next.doClick();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On both failure paths Next is enabled but not clicked, so the user can try
                    // again after seeing the error.
                    next.setEnabled(true);
                    wizard.showAndLogExc(e);
                } catch (ExecutionException e) {
                    next.setEnabled(true);
                    // The cause is unwrapped so the updater's own exception is reported, not the
                    // wrapper.
                    wizard.showAndLogExc(e.getCause());
                }
            }
        };
        wizard.executeBackgroundOperation(worker);
    }
}
