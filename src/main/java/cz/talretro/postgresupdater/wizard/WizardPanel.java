/*
 * Base for wizard steps: showAction is required, and endAction continues by default but can be
 * overridden to refuse.
 */
package cz.talretro.postgresupdater.wizard;

import javax.swing.JPanel;

public abstract class WizardPanel extends JPanel {

	public abstract void showAction();

	/**
	 * @return Whether to continue
	 */
	public boolean endAction() throws Exception {
		return true;
	}
	
}
