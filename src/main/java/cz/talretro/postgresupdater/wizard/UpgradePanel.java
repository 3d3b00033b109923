/*
 * Wizard step that copies the databases with updater.copyDatabases inside an UpgradeWorker while a
 * java.util.Timer refreshes a size-based progress bar. The worker cancels the timer when the copy
 * ends, whether it succeeds or fails. On success, done() runs one last refresh in a separate
 * worker, sets the status text, enables next and shows an information dialog. A failure is
 * reported through wizard.showAndLogExc and leaves next disabled.
 */
package cz.talretro.postgresupdater.wizard;

import cz.talretro.postgresupdater.UpdateWizard;
import cz.talretro.postgresupdater.Updater;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class UpgradePanel extends WizardPanel {

	/**
	 * The refresh period is in milliseconds, so 5 * 1000 is five seconds.
	 */
	public static final int REFRESH_STATUS_PERIOD = 5 * 1000;

	private final Updater updater;
	private final JLabel statusLb;
	private final JProgressBar bar;
	private final JButton next;
	private final UpdateWizard wizard;
	
	public UpgradePanel(final Updater updater, JButton next, UpdateWizard wizard) {

		this.updater = updater;
		this.next = next;
		this.wizard = wizard;
		next.setEnabled(false);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JTextArea descTa = new JTextArea(Localization.get(Localization.TEXT_UPGRADE));
		descTa.setEditable(false);
		descTa.setLineWrap(true);
		descTa.setWrapStyleWord(true);
		descTa.setPreferredSize(new Dimension(500, 100));

		statusLb = new JLabel("");
		statusLb.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		
		bar = new JProgressBar();
		bar.setPreferredSize(new Dimension(400, 25));
		// Capping the maximum size stops BoxLayout from stretching the bar across the whole panel.
		bar.setMaximumSize(bar.getPreferredSize());
		bar.setStringPainted(true);
		
		this.add(descTa);
		this.add(Box.createVerticalStrut(50));
		this.add(bar);
		this.add(Box.createVerticalStrut(10));
		this.add(statusLb);
		
	}

	@Override
	public void showAction() {
		setText(Localization.get(Localization.TEXT_COPYING));
		Timer timer = new Timer();
		UpgradeWorker worker = new UpgradeWorker(timer);
		
		// The first refresh runs at once, then every period on the timer thread; refreshStatus
		// posts its UI changes to the event thread.
		timer.schedule(new TimerTask() {
			public void run() {
				worker.refreshStatus();
			}
		}, 0, REFRESH_STATUS_PERIOD);
		wizard.executeBackgroundOperation(worker);
	}

	public void setText(String text) {
		// Wrapping the text in html lets the JLabel render markup and wrap long messages.
		this.statusLb.setText("<html>" + text + "</html>");
	}
	
	class UpgradeWorker extends SwingWorker<Boolean, Void> {

		private final Timer refreshTimer;
		/**
		 * The old data size is measured on the first refresh and cached, because it serves as the
		 * fixed reference for the estimate; null means it hasn't been measured yet.
		 */
		private Long oldDataSize;

		public UpgradeWorker(Timer refreshTimer) {
			this.refreshTimer = refreshTimer;
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			try {
				updater.copyDatabases();
				// The timer is cancelled on both paths, so periodic refreshes stop once copying
				// ends.
				refreshTimer.cancel();
				return true;
			} catch (Throwable t) {
				refreshTimer.cancel();
				wizard.showAndLogExc(t);
				return false;
			}
		}

		@Override
		protected void done() {
			if (isSuccess()) {
				// The final refresh runs off the event thread because it measures directory sizes;
				// because done() runs after completion, isSuccess is true there and the bar shows
				// 100.
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						refreshStatus(); // Po zkopírování se ještě jednou aktualizuje UI
						return null;
					}
				}.execute();
				setText(Localization.get(Localization.TEXT_COPY_DONE));
				next.setEnabled(true);
				JOptionPane.showMessageDialog(UpgradePanel.this,
						Localization.get(Localization.TEXT_COPY_DONE),
						Localization.get(Localization.MSG_DONE),
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		private boolean isSuccess() {
			try {
				// While copying, isDone is false, so timer refreshes get false right away and
				// never block in get().
				return isDone() && get();
			} catch (InterruptedException | ExecutionException e) {
				return false;
			}
		}
		
		public void refreshStatus() {
			if (oldDataSize == null) {
				oldDataSize = updater.getOldDataSize();
			}
			long newDataSize = updater.getNewDataSize();
			
			// Odhad cílové velikosti: alespoň 90 % velikosti starých dat
			long approximateSize = Math.max(newDataSize, oldDataSize * 9 / 10);
			
			boolean success = isSuccess();
			// After success, both sides of the message show the final copied size.
			int percent = success? 100 : (int) (newDataSize * 100 / approximateSize);
			String message = success?
				updater.formatSize(newDataSize) + " / " + updater.formatSize(newDataSize) :
				updater.formatSize(newDataSize) + " / ~" + updater.formatSize(approximateSize);

			SwingUtilities.invokeLater(() -> {
				bar.setValue(percent);
				bar.setString(message);
			});
		}
	}

	
}
