/*
 * Wizard step that starts the old PostgreSQL server, prepares the new data directory and starts
 * the new server, in that order, with a BlinkingLed for each stage. The work runs in a SwingWorker
 * handed to the wizard. On success it enables next and clicks it. On any failure the exception is
 * shown, and each LED is reset from Updater's flags for old-started, init-done and new-started.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.OS;
import cz.talretro.postgresupdater.UpdateWizard;
import cz.talretro.postgresupdater.Updater;
import cz.talretro.postgresupdater.UpgradeCancelledException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class StartPgsqlPanel extends WizardPanel {
	
	private final Updater updater;
	private final UpdateWizard wizard;
	/**
	 * These LEDs are driven from the worker thread inside showAction.
	 */
	BlinkingLed stavOld;
	BlinkingLed stavInitNew;
	BlinkingLed stavNew;
	private final JButton next;

	public StartPgsqlPanel(final Updater updater, JButton next, UpdateWizard wizard) {
		this.updater = updater;
		this.wizard = wizard;
		this.next = next;
		next.setEnabled(false);
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.add(Box.createVerticalStrut(100));
		
		JPanel startOldPn = new JPanel();
		JLabel startOld = new JLabel(Localization.get(Localization.TEXT_STARTING_OLD));
		stavOld = new BlinkingLed("•");
		
		JPanel initNewPn = new JPanel();
		JLabel initNew = new JLabel(Localization.get(Localization.TEXT_INIT_DB));
		stavInitNew = new BlinkingLed("•");

		JPanel startNewPn = new JPanel();
		JLabel startNew = new JLabel(Localization.get(Localization.TEXT_STARTING_NEW));
		stavNew = new BlinkingLed("•");

		startOldPn.add(startOld);
		startOldPn.add(stavOld);
		
		initNewPn.add(initNew);
		initNewPn.add(stavInitNew);
		
		startNewPn.add(startNew);
		startNewPn.add(stavNew);
		
		this.add(startOldPn);
		this.add(initNewPn);
		this.add(startNewPn);
	}

	@Override
	public void showAction() {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() {
				try {
					
					stavOld.setWorking();
					
					if (OS.isWindows()) {
						// On Windows the current user is given access to the old data directory
						// before the old server starts.
						updater.setWinModifyACL(updater.getCurrentPGSQLDataPath(), OS.getCurrentUsername());
					}

					updater.startOldPgsql();
					stavOld.setDone();
					
					String newDataDir = updater.getNewPGSQLDataPath();
					Path newDataPath = Paths.get(newDataDir);

					boolean doInit = true;
					// If the new data directory exists, Yes deletes it and reinitialises, No
					// reuses it without init, and Cancel or closing the dialog throws
					// UpgradeCancelledException, which is handled by the same catch as other
					// failures.
					if (Files.exists(newDataPath)) {
						int result = JOptionPane.showConfirmDialog(StartPgsqlPanel.this,
								Localization.get(Localization.ASK_DELETE_DATADIR, newDataDir),
								Localization.get(Localization.ASK_DELETE_DATADIR_TITLE),
								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
						switch (result) {
							case JOptionPane.CLOSED_OPTION:
							case JOptionPane.CANCEL_OPTION:
								throw new UpgradeCancelledException();
							case JOptionPane.YES_OPTION:
								updater.removeDir(newDataPath);
								break;
							case JOptionPane.NO_OPTION:
								doInit = false;
								break;
						}
					}

					if (doInit) {
						stavInitNew.setWorking();
						// The directories are created with the postgres owner before initNewDb
						// runs in them.
						updater.createDirsWithPostgresOwner(newDataPath);
						updater.initNewDb(updater.getInstalledPGSQLPath(), newDataDir);
					}
					// The path is recorded whether the directory was initialised or reused.
					updater.setNewDataPath(newDataDir);
					
					// The LED is marked done even when init was skipped, because the reused
					// directory counts as ready.
					stavInitNew.setDone();
					stavNew.setWorking();
					
					updater.startInstalledPgsql(newDataDir);
					
					stavNew.setDone();
					SwingUtilities.invokeLater(() -> next.setEnabled(true));					
					SwingUtilities.invokeLater(next::doClick);
					
				} catch (Throwable t) {
					wizard.showAndLogExc(t);
					stavOld.setStatus(updater.isOldStarted());
					stavInitNew.setStatus(updater.isInitDone());
					stavNew.setStatus(updater.isNewStarted());
				}
				
				return null;
			}
		};

		wizard.executeBackgroundOperation(worker);
	}
}
