/*
 * Static wizard step that shows the TEXT_STARTPG text in a read-only, word-wrapped area.
 */
package cz.talretro.postgresupdater.wizard;

import java.awt.Dimension;

import javax.swing.JTextArea;

public class ReadyPanel extends WizardPanel {

	public ReadyPanel() {

		final JTextArea introTa = new JTextArea(Localization.get(Localization.TEXT_STARTPG));
		introTa.setEditable(false);
		introTa.setLineWrap(true);
		introTa.setWrapStyleWord(true);
		introTa.setPreferredSize(new Dimension(500, 300));
		
		this.add(introTa);
	}

	/**
	 * Showing this step starts no work, and the default endAction lets the wizard continue.
	 */
	@Override
	public void showAction() {}

}
