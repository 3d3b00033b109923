/*
 * Runs the closing steps of the update when the panel is shown: stopping the old server, stopping
 * the installed server, then finishing the data switch, each on a background worker and each
 * marked by its own LED. Each LED is set working before its step and done after it. Only after all
 * three succeed is the Next button, disabled in the constructor, enabled and clicked so the wizard
 * moves on by itself. On any failure the error is reported and the LEDs are colored from the
 * updater's state flags.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.UpdateWizard;
import cz.talretro.postgresupdater.Updater;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Panel, ve kterém dojde na zastavení serverů PGSQL a dokončení aktualizace adresářů s daty a konfigurací.
 * <p>
 * Tento panel automatizuje navigaci na další krok po dokončení operace: Jeho tlačítko Další je 
 * nastaveno na Neaktivní a po dokončení operací se aktivuje a je automaticky stisknuto (event Action). 
 * </p>
 */
public class FinalizePanel extends WizardPanel {

    private final Updater updater;
    private final UpdateWizard wizard;
    BlinkingLed stavOld, stavNew, stavData;
    private final JButton next;

    public FinalizePanel(Updater upd, JButton next, UpdateWizard wizard) {
        this.updater = upd;
        this.wizard = wizard;
        this.next = next;
        // Kept disabled so the user cannot leave before the background steps finish; only the
        // success path in showAction enables it.
        next.setEnabled(false);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(Box.createVerticalStrut(100));

        JPanel stopOldPn = new JPanel();
        JLabel stopOld = new JLabel(Localization.get(Localization.TEXT_STOPPING_OLD));
        stavOld = new BlinkingLed("•");

        JPanel stopNewPn = new JPanel();
        JLabel stopNew = new JLabel(Localization.get(Localization.TEXT_STOPPING_NEW));
        stavNew = new BlinkingLed("•");

        JPanel switchDataPn = new JPanel();
        JLabel switchData = new JLabel(Localization.get(Localization.TEXT_SWITCHING_DATA));
        stavData = new BlinkingLed("•");

        stopOldPn.add(stopOld);
        stopOldPn.add(stavOld);

        stopNewPn.add(stopNew);
        stopNewPn.add(stavNew);

        switchDataPn.add(switchData);
        switchDataPn.add(stavData);

        add(stopOldPn);
        add(stopNewPn);
        add(switchDataPn);
    }

    @Override
    public void showAction() {
        // The steps are strictly sequential, so a later step runs only if every earlier one
        // returned without throwing.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() {
                try {
                    stavOld.setWorking();
                    updater.stopOldPgsql();
                    stavOld.setDone();
                    stavNew.setWorking();
                    updater.stopInstalledPgsql();

                    stavNew.setDone();
                    stavData.setWorking();
                    updater.finalizeUpgrade();
                    stavData.setDone();

                    // Both tasks are queued on the event thread in this order, so the button is
                    // already enabled when doClick runs; a click on a disabled button would have
                    // no effect.
                    SwingUtilities.invokeLater(() -> next.setEnabled(true));
                    SwingUtilities.invokeLater(next::doClick);
                } catch (Throwable t) {
                    wizard.showAndLogExc(t);
                    stavOld.setStatus(!updater.isOldStarted());
                    stavNew.setStatus(!updater.isNewStarted());
                    stavData.setStatus(updater.isUpgradeDone());
                }
                return null;
            }
        };
        wizard.executeBackgroundOperation(worker);
    }
}
