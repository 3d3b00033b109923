/*
 * Last wizard page, showing the localized completion text in a read-only, word-wrapping area;
 * showing it triggers nothing.
 */
package cz.talretro.postgresupdater.wizard;

import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * Zobrazuje výsledný text po dokončení aktualizace/konverze.
 */
public class FinishedPanel extends WizardPanel {

    public FinishedPanel() {
        
        JTextArea introTa = new JTextArea(Localization.get(Localization.TEXT_DONE));
        introTa.setEditable(false);
        introTa.setLineWrap(true);
        introTa.setWrapStyleWord(true);
        // The fixed preferred size keeps the wrapped text at 500 by 300 pixels.
        introTa.setPreferredSize(new Dimension(500, 300));
        add(introTa);
        
    }
    
    @Override
    public void showAction() {
    }
}
