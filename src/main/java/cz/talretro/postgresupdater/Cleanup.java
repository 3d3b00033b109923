/*
 * Runnable that tidies up after the updater according to how far it got: it may ask the user
 * whether to drop old or new data, and it removes the extracted pgsql files in every case.
 */
package cz.talretro.postgresupdater;

import javax.swing.JOptionPane;

public class Cleanup implements Runnable {
    private final Updater updater;

    public Cleanup(Updater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        // Upgrade completion is tested before init, so a finished upgrade never prompts to delete
        // the new data, and the zip is removed only after a completed upgrade.
        if (updater.isUpgradeDone()) {
            if (updater.askToKeepOldData() == JOptionPane.NO_OPTION) {
                updater.removeArchivedDataDir();
            }
            updater.removeDownloadedZip();
        } else if (updater.isInitDone()) {
            if (updater.askToDeleteNewData() == JOptionPane.YES_OPTION) {
                updater.removeUpgradeDataDir();
            }
        }
        updater.removeExtractedPgsql();
    }
}
