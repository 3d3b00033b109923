/*
 * Wizard step that gets a PostgreSQL archive, extracts it and then moves the wizard on by itself.
 * The work runs in a SwingWorker handed to wizard.executeBackgroundOperation, and every label and
 * bar change is posted to the event thread with invokeLater. The choice between downloading and a
 * local archive is read from the Updater state that PostgreDownloadSettingsPanel.endAction writes.
 * When downloading, a VC redistributable named in the installer options is installed before the
 * PostgreSQL archive is fetched.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.UpdateWizard;
import cz.talretro.postgresupdater.Updater;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PostgreDownloadPanel extends WizardPanel {
	
	private final Updater updater;
	private final JProgressBar bar;
	private final JLabel label;
	private final JButton next;
	private final UpdateWizard wizard;
	
	public PostgreDownloadPanel(final Updater updater, final JButton next, UpdateWizard wizard) {

		this.updater = updater;
		this.next = next;
		this.wizard = wizard;
		// Next stays disabled until extraction and the permission fix succeed, so the user cannot
		// skip past an unfinished download.
		next.setEnabled(false);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		final JTextArea downloadTA = new JTextArea(Localization.get(Localization.TEXT_DOWNLOAD_UNZIP));
		downloadTA.setEditable(false);
		downloadTA.setLineWrap(true);
		downloadTA.setWrapStyleWord(true);
		downloadTA.setPreferredSize(new Dimension(500, 100));
				
		this.add(downloadTA);
		
		this.bar = new JProgressBar();
		bar.setPreferredSize(new Dimension(400, 25));
		// The bar starts determinate for the downloads and is switched to indeterminate later,
		// during extraction.
		bar.setIndeterminate(false);
		this.label = new JLabel("");
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		this.add(Box.createVerticalStrut(50));
		this.add(bar);
		this.add(label);
		
	}

	@Override
	public void showAction() {
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() {
				
				try {
					String zipFilePostgres;
					// With downloading off, the path chosen by the user in the settings panel is
					// unzipped directly and both downloads are skipped.
					if (updater.isDownloadBin()) {

						String vcRedist = updater.getInstallerOptions().getVCRedist();
						if (vcRedist != null) {
							SwingUtilities.invokeLater(() -> label.setText(Localization.get(Localization.MSG_DL_IN_REDIST)));
							updater.downloadAndInstallVCRedist(vcRedist, bar);
						}

						SwingUtilities.invokeLater(() -> {
							label.setText(Localization.get(Localization.MSG_DL_PGSQL));
							bar.setStringPainted(true);
						});
						// The returned path is the archive that gets extracted below, so the local
						// and download branches converge on zipFilePostgres.
						zipFilePostgres = updater.downloadPostgresWithProgress(updater.getCurrentPGSQLVersion(), bar);
					} else
						zipFilePostgres = updater.getPostgresArchive();

					SwingUtilities.invokeLater(() -> {
						bar.setStringPainted(false);
						bar.setIndeterminate(true);
						label.setText(Localization.get(Localization.MSG_EXTRACTING));
					});
					// Binary permissions are fixed only after extraction, because they apply to
					// the files that were just unpacked into the temp directory.
					updater.unzipFile(zipFilePostgres, Updater.getTmpDir());
					updater.fixBinaryPermissions();

					SwingUtilities.invokeLater(() -> {
						label.setText(Localization.get(Localization.MSG_DONE));
						bar.setIndeterminate(false);
						bar.setValue(100);
						next.setEnabled(true);
					});

					// This is queued after the enabling task, so the button is already enabled
					// when doClick runs; a disabled button ignores doClick.
					SwingUtilities.invokeLater(next::doClick);
				} catch (Throwable t) {
					wizard.showAndLogExc(t);
				}
				
				return null;
			}
		};

		wizard.executeBackgroundOperation(worker);

	}
	
}
