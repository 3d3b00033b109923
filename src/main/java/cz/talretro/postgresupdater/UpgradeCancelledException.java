/*
 * Unchecked exception for a user cancellation with localized text; UpdateWizard handles it apart
 * from failures.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.Localization;

public final class UpgradeCancelledException extends RuntimeException {

    public UpgradeCancelledException() {
        super(Localization.get(Localization.TEXT_CANCELLED));
    }
}
