/*
 * Swing frame that takes the user through an eight-page database upgrade, one WizardPanel at a
 * time, with Back, Next and Exit buttons. Next asks the current panel's endAction before moving
 * on, and every page change builds a fresh panel from currentPage. Panels pass long tasks to
 * executeBackgroundOperation, which counts running workers and blocks exiting until they finish.
 * Errors go through showAndLogExc, which either marks the upgrade failed and shows a dialog or,
 * for a cancellation, delays exiting until no worker runs. Exiting calls the updater's shutdown
 * and turns its outcome into a process exit code.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.FinalizePanel;
import cz.talretro.postgresupdater.wizard.FinishedPanel;
import cz.talretro.postgresupdater.wizard.IntroPanel;
import cz.talretro.postgresupdater.wizard.Localization;
import cz.talretro.postgresupdater.wizard.PostgreDownloadPanel;
import cz.talretro.postgresupdater.wizard.PostgreDownloadSettingsPanel;
import cz.talretro.postgresupdater.wizard.ReadyPanel;
import cz.talretro.postgresupdater.wizard.StartPgsqlPanel;
import cz.talretro.postgresupdater.wizard.UpgradePanel;
import cz.talretro.postgresupdater.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class UpdateWizard extends JFrame {

    /**
     * Process exit code when the wizard closes with the upgrade neither done nor failed.
     */
    public static final int EXIT_CANCELLED = 2;

    private final JPanel wizard;
    private final JPanel contentPanel;
    private WizardPanel currentPanel;

    private JButton next;
    private JButton prev;
    private JButton exit;
    private int currentPage = 0;
    /**
     * Workers started through executeBackgroundOperation that have not reached DONE; while this is
     * positive, Exit is disabled and shutdown refuses to close.
     */
    private int runningOperations;
    /**
     * Set once a cancellation reaches showAndLogExc; it freezes navigation and makes the last
     * finishing worker call exit.
     */
    private boolean cancellationRequested;
    /**
     * Blocks re-entry into shutdown while its confirmation dialog is open, and stays true once
     * exit starts so navigation and Exit stay inert.
     */
    private boolean shuttingDown;

    private final Updater updater;

    /**
     * Page indices in display order; currentPage moves between them one step at a time, and
     * createCurrentPanel maps each index to its panel.
     */
    private static final int PAGE_INTRO = 0;
    private static final int PAGE_DOWNLOAD_PREPARE = 1;
    private static final int PAGE_DOWNLOAD = 2;
    private static final int PAGE_READY = 3;
    private static final int PAGE_START = 4;
    private static final int PAGE_UPGRADE = 5;
    private static final int PAGE_FINALIZE = 6;
    private static final int PAGE_FINISHED = 7;

    public UpdateWizard(final InstallerOptions installerOptions) {
        this.updater = new Updater(this, installerOptions);

        wizard = new JPanel(new CardLayout());
        wizard.setPreferredSize(new Dimension(600, 400));

        final JPanel mainPanel = new JPanel(new BorderLayout());
        contentPanel = new JPanel();
        mainPanel.add(contentPanel, BorderLayout.NORTH);
        mainPanel.add(createNavigation(), BorderLayout.SOUTH);

        // The first panel is built before refreshButtons, so the intro page starts with Back off
        // and Next on.
        setCurrentPanel(createCurrentPanel());

        refreshButtons();

        wizard.add(mainPanel);

        // Closing the window goes through shutdown, so it gets the same running-operation and
        // confirmation checks as the Exit button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                shutdown();
            }
        });
    }

    /**
     * Callers clear contentPanel first; validate and repaint make a panel swap visible while the
     * frame is on screen.
     */
    private void setCurrentPanel(final WizardPanel panel) {
        contentPanel.add(panel);
        currentPanel = panel;
        currentPanel.showAction();
        contentPanel.validate();
        contentPanel.repaint();
    }

    private JPanel createNavigation() {

        final JPanel navigation = new JPanel();
        navigation.setLayout(new BoxLayout(navigation, BoxLayout.X_AXIS));

        navigation.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        prev = new JButton();
        // Back and Next are queued with invokeLater, so the page switch runs after the current
        // button event has finished.
        prev.addActionListener(e -> SwingUtilities.invokeLater(this::prev));
        navigation.add(Box.createHorizontalGlue());
        navigation.add(prev);
        navigation.add(Box.createHorizontalStrut(20));

        next = new JButton();
        next.addActionListener(e -> SwingUtilities.invokeLater(this::next));
        navigation.add(next);
        navigation.add(Box.createHorizontalStrut(20));

        exit = new JButton();
        exit.addActionListener(e -> shutdown());
        navigation.add(exit);
        navigation.add(Box.createHorizontalStrut(20));

        localizeNavigationAndPopups();

        return navigation;
    }

    /**
     * Exits at once on the finished page or after a failed upgrade; otherwise the user must
     * confirm. The flag is reset in finally, so a declined confirmation or an exception leaves the
     * wizard usable.
     */
    private void shutdown() {
        if (shuttingDown) {
            return;
        }
        if (runningOperations > 0) {
            JOptionPane.showMessageDialog(UpdateWizard.this,
                    Localization.get(Localization.TEXT_OPERATION_RUNNING),
                    Localization.get(Localization.TITLE_EXIT),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        shuttingDown = true;
        try {
            if (currentPage == PAGE_FINISHED || updater.isUpgradeFailed() || shutdownConfirmed()) {
                exit();
            }
        } finally {
            shuttingDown = false;
        }
    }

    /**
     * shuttingDown is never reset here because System.exit follows; a failing updater shutdown is
     * shown to the user and forces exit code 1.
     */
    private void exit() {
        shuttingDown = true;
        boolean cleanupFailed = false;
        try {
            updater.shutdown();
        } catch (final Exception e) {
            showAndLogExc(e);
            cleanupFailed = true;
        }
        System.exit(resolveExitCode(cleanupFailed, updater.isUpgradeDone(), updater.isUpgradeFailed()));
    }

    /**
     * Cleanup failure outranks success, which outranks failure; e.g. (false, true, true) gives 0,
     * (false, false, true) gives 1 and (false, false, false) gives EXIT_CANCELLED, 2.
     */
    static int resolveExitCode(boolean cleanupFailed, boolean upgradeDone, boolean upgradeFailed) {
        return cleanupFailed ? 1 : upgradeDone ? 0 :
                upgradeFailed ? 1 : EXIT_CANCELLED;
    }

    private boolean shutdownConfirmed() {
        return JOptionPane.showConfirmDialog(UpdateWizard.this,
                Localization.get(Localization.TEXT_EXIT),
                Localization.get(Localization.TITLE_EXIT),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Also sets the yes, no and cancel labels of every JOptionPane globally, so dialogs shown
     * after a language change match the chosen language.
     */
    public void localizeNavigationAndPopups() {
        prev.setText(Localization.get(Localization.BTN_PREV));
        next.setText(Localization.get(Localization.BTN_NEXT));
        exit.setText(Localization.get(Localization.BTN_EXIT));
        UIManager.put("OptionPane.yesButtonText", Localization.isCzech() ? "Ano" : "Yes");
        UIManager.put("OptionPane.noButtonText", Localization.isCzech() ? "Ne" : "No");
        UIManager.put("OptionPane.cancelButtonText", Localization.isCzech() ? "Zrušit" : "Cancel");
    }

    /**
     * Advances only when the current panel's endAction accepts; the old panel is removed before
     * currentPage changes, so the new one replaces it. Any throwable is shown instead of escaping
     * into the event thread.
     */
    private void next() {
        if (shuttingDown || cancellationRequested) {
            return;
        }
        try {
            if (currentPanel.endAction()) {
                contentPanel.removeAll();

                currentPage++;

                refreshButtons();

                setCurrentPanel(createCurrentPanel());
            }
        } catch (final Throwable t) {
            showAndLogExc(t);
        }
    }

    /**
     * Unlike next, goes back without asking the current panel; since Back is enabled only on the
     * download settings page, this leads to the intro page.
     */
    private void prev() {
        if (shuttingDown || cancellationRequested) {
            return;
        }
        contentPanel.removeAll();

        currentPage--;

        refreshButtons();

        setCurrentPanel(createCurrentPanel());
    }

    /**
     * Back is allowed only from the download settings page, and Next is off from the upgrade page
     * on; those later panels receive the Next button in their constructors.
     */
    private void refreshButtons() {
        prev.setEnabled(currentPage == PAGE_DOWNLOAD_PREPARE);
        next.setEnabled(currentPage < PAGE_UPGRADE);
    }

    /**
     * The counter and buttons change without locks, which relies on calls from the event thread;
     * SwingWorker delivers its state events there too.
     */
    public void executeBackgroundOperation(final SwingWorker<?, ?> worker) {
        runningOperations++;
        exit.setEnabled(false);
        worker.addPropertyChangeListener(event -> {
            if ("state".equals(event.getPropertyName()) && event.getNewValue() == SwingWorker.StateValue.DONE) {
                runningOperations--;
                // Exit comes back only when no worker remains and no exit is in progress; after a
                // cancellation, the last worker to finish triggers the delayed exit.
                exit.setEnabled(runningOperations == 0 && !shuttingDown);
                if (runningOperations == 0 && cancellationRequested) {
                    exit();
                }
            }
        });
        worker.execute();
    }

    public void showAndLogExc(final Throwable e) {
        // A cancellation is not a failure: it is handled later on the event thread, so a worker
        // can raise it. The frame exits at once if nothing is running, or else when the last
        // worker ends.
        if (e instanceof UpgradeCancelledException) {
            SwingUtilities.invokeLater(() -> {
                updater.logMessage("Database upgrade cancelled by user.");
                cancellationRequested = true;
                next.setEnabled(false);
                prev.setEnabled(false);
                if (runningOperations == 0) {
                    exit();
                }
            });
            return;
        }
        updater.setUpgradeFailed(true);
        // Falls back to toString for exceptions without a message, so the log and the dialog still
        // show the class name.
        final String message = e.getMessage() == null ? e.toString() : e.getMessage();
        updater.logMessage(message);
        e.printStackTrace(System.out);
        // Text wider than 600 px gets a fixed 600 px width so the dialog wraps it. &, < and > are
        // escaped, line breaks become <br>.
        final String msg = "<html><body><p" + (isTextTooLong(message) ? " style='width: 600px'" : "")
                + ">" + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replaceAll("\\R", "<br>") + "</p></body></html>";
        JOptionPane.showMessageDialog(this,
                msg,
                Localization.get(Localization.TITLE_ERROR),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Measures the raw message with the frame's current font on a throwaway image and disposes
     * both Graphics objects. getGraphics returns null until the frame is displayable, so this
     * needs a frame already shown.
     */
    private boolean isTextTooLong(final String text) {
        final Graphics frameGraphics = getGraphics();
        final Font font = frameGraphics.getFont();
        frameGraphics.dispose();
        final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        final Graphics imgGraphics = img.getGraphics();
        final FontMetrics fm = imgGraphics.getFontMetrics(font);
        imgGraphics.dispose();
        // The 600 px limit matches the width set in the dialog's HTML; the text is measured before
        // escaping, so entities do not count.
        return fm.stringWidth(text) > 600;
    }

    private static void createAndShowGUI(final InstallerOptions installerOptions) {
        final UpdateWizard upWiz = new UpdateWizard(installerOptions);

        // The wizard panel is added here rather than in the constructor, and pack sizes the frame
        // to its 600x400 preferred size.
        upWiz.add(upWiz.wizard);
        upWiz.pack();
        upWiz.setLocationRelativeTo(null);
        upWiz.setVisible(true);
        upWiz.setResizable(false);
        upWiz.setTitle(Localization.get(Localization.TITLE_INTRO));
    }

    public static void main(final String[] args) {
        // An uncaught exception on any thread prints its trace and ends the process with code 1.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            throwable.printStackTrace(System.out);
            System.exit(1);
        });
        try {
            // Nimbus is used when installed; otherwise the default look and feel stays, and
            // failures to set it are ignored.
            for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (final ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException ignored) {}
        // Arguments are parsed on the event thread, inside the try, so bad arguments are shown in
        // a dialog before exit code 1.
        SwingUtilities.invokeLater(() -> {
            try {
                createAndShowGUI(InstallerOptions.fromArguments(args));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), Localization.get(Localization.TITLE_ERROR), JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    /**
     * A new panel is built on every visit, so going back to a page never reuses the previous panel
     * object; an index outside 0 to 7 throws.
     */
    private WizardPanel createCurrentPanel() {
        switch (currentPage) {
            case PAGE_INTRO: {
                return new IntroPanel(updater, this::localizeNavigationAndPopups, next, this);
            }
            case PAGE_DOWNLOAD_PREPARE: {
                return new PostgreDownloadSettingsPanel(updater, next);
            }
            case PAGE_DOWNLOAD: {
                return new PostgreDownloadPanel(updater, next, this);
            }
            case PAGE_READY: {
                return new ReadyPanel();
            }
            case PAGE_START: {
                return new StartPgsqlPanel(updater, next, this);
            }
            case PAGE_UPGRADE: {
                return new UpgradePanel(updater, next, this);
            }
            case PAGE_FINALIZE: {
                return new FinalizePanel(updater, next, this);
            }
            case PAGE_FINISHED: {
                return new FinishedPanel();
            }
            default: {
                throw new RuntimeException("Error, page out of bounds!");
            }
        }
    }
}
