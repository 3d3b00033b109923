/*
 * Wizard step where the user chooses between downloading PostgreSQL and using a local zip archive.
 * The choice is stored in Updater by endAction, for the download step to read. showAction fills an
 * HTML pane with the download URL for the current version, and clicking the link opens the system
 * browser. A local archive is accepted only if it opens as a zip and has an entry whose name
 * contains "postgresql". Next is enabled when downloading is selected or when a validated path is
 * present.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.Updater;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.zip.ZipFile;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PostgreDownloadSettingsPanel extends WizardPanel {
	
	private final Updater updater;
	private final JEditorPane stahovaniTa;
	private final JTextField cestaLokalne;
	private final JRadioButton stahnoutRB;

	public PostgreDownloadSettingsPanel(final Updater updater, final JButton next) {

		this.updater = updater;
		// The change listener recomputes this state as soon as the download option is selected in
		// the constructor.
		next.setEnabled(false);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		stahovaniTa = new JEditorPane("text/html", "");
		stahovaniTa.setEditable(false);
		stahovaniTa.setPreferredSize(new Dimension(500, 100));
		// Only ACTIVATED events, meaning clicks, open the browser, and a failure to open it is
		// only logged.
		stahovaniTa.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (URISyntaxException | IOException ex) {
					updater.logMessage("Failed to open web browser: " + ex.getLocalizedMessage());
				}
			}
		});
		
		this.add(Box.createVerticalStrut(75));
		this.add(stahovaniTa);
		
		stahnoutRB = new JRadioButton(Localization.get(Localization.BTN_DOWN));
		final JRadioButton lokalneRB = new JRadioButton(Localization.get(Localization.BTN_LOCAL));
		final ButtonGroup group = new ButtonGroup();
		group.add(stahnoutRB);
		group.add(lokalneRB);
		
		final JPanel cestaPN = new JPanel();
		cestaPN.setLayout(new BoxLayout(cestaPN, BoxLayout.X_AXIS));
		
		cestaLokalne = new JTextField();
		// The field is read-only, so a path can get into it only through the chooser, after the
		// zip check has passed.
		cestaLokalne.setEditable(false);

		final JButton vybratCestu = new JButton(Localization.get(Localization.BTN_SELECT));
		vybratCestu.addActionListener(e -> {
			JFileChooser fch = new JFileChooser();
			fch.setFileFilter(new FileNameExtensionFilter(".zip", "zip"));
			fch.setDialogTitle(Localization.get(Localization.FILE_CHOOSER_TITLE));
			
			// A path picked earlier makes the chooser start near that file again.
			if (!cestaLokalne.getText().isEmpty())
				fch.setCurrentDirectory(new File(cestaLokalne.getText()));

			int res = fch.showDialog(PostgreDownloadSettingsPanel.this, "OK");
			
			if (res == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fch.getSelectedFile();
				String selectedPath = selectedFile.getAbsolutePath();
				
				try (ZipFile zip = new ZipFile(selectedFile)) {
					// For example, an archive with only "readme.txt" is rejected, while any entry
					// path containing "postgresql" is accepted; a file that isn't a zip fails on
					// open and ends up in the catch.
					if (zip.stream().anyMatch(zipEntry -> zipEntry.getName().contains("postgresql"))) {
						cestaLokalne.setText(selectedPath);
						next.setEnabled(true);
					} else {
						showError(Localization.get(Localization.ERROR_NOT_PG_ZIP, selectedPath));
					}

				} catch (IOException ex) {
					updater.logMessage(ex.getLocalizedMessage());
					showError(Localization.get(Localization.ERROR_CANNOT_OPEN_FILE, selectedPath));
				}
			}
		});
		
		// A ChangeListener fires on every model change, such as rollover or arming, not only on
		// selection, so the body is written to give the same result however often it runs.
		stahnoutRB.addChangeListener(e -> {
			String cestaLokalneText = cestaLokalne.getText();
			boolean nextEnabled = cestaLokalneText != null && !cestaLokalneText.isEmpty();
			cestaLokalne.setEnabled(!stahnoutRB.isSelected());
			vybratCestu.setEnabled(!stahnoutRB.isSelected());
			next.setEnabled(stahnoutRB.isSelected() || nextEnabled);
		});
		// Selecting the option fires the listener above, which enables next and disables the local
		// path controls.
		stahnoutRB.setSelected(true);
		
		cestaPN.add(Box.createHorizontalStrut(10));
		cestaPN.add(cestaLokalne);
		cestaPN.add(vybratCestu);
		cestaPN.add(Box.createHorizontalStrut(10));
		
		this.add(stahnoutRB);
		this.add(Box.createHorizontalGlue());
		this.add(lokalneRB);
		this.add(Box.createHorizontalGlue());
		this.add(Box.createVerticalStrut(20));
		this.add(cestaPN);
		
	}
	
	private void showError(String msg) {
		JOptionPane.showMessageDialog(this, msg, Localization.get(Localization.TITLE_ERROR), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showAction() {
		// The text is rebuilt on every display, so it matches the version Updater reports at that
		// moment.
		String version = updater.getCurrentPGSQLVersion();
		String message = Localization.get(Localization.TEXT_DOWNLOAD, updater.getPostgresDownloadUrl(version));
		stahovaniTa.setText(message);
	}

	@Override
	public boolean endAction() {
		// setDownloadBin must run first, because the next line reads isDownloadBin to decide
		// whether the archive is cleared to null.
		updater.setDownloadBin(stahnoutRB.isSelected());
		updater.setPostgresArchive(updater.isDownloadBin()? null : cestaLokalne.getText());

		String vcRedist = updater.getInstallerOptions().getVCRedist();

		// Only the download path installs the VC redistributable, so with a local archive the user
		// has to confirm going on without it. The label is "2010" when the name contains it and
		// "2008" otherwise, and answering No returns false, which keeps the wizard on this step.
		if (!updater.isDownloadBin() && vcRedist != null) {
			int res = JOptionPane.showConfirmDialog(this,
					Localization.get(Localization.ASK_INSTALL_VCREDIST,
							vcRedist.contains("2010") ? "2010" : "2008"),
					Localization.get(Localization.TITLE_VCREDIST_MISSING),
					JOptionPane.YES_NO_OPTION);
			return res == JOptionPane.YES_OPTION;

		}

		return true;
	}

}
