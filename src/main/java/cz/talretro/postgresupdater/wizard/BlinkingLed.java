/*
 * Status label that starts gray, blinks while a step runs by repeatedly darkening and brightening
 * its color on a Swing timer, and ends green or red.
 */
package cz.talretro.postgresupdater.wizard;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BlinkingLed extends JLabel {
    private int shade = 0;
    /**
     * Each 333 ms tick advances shade: ticks 1 to 3 darken the current color step by step, ticks 4
     * to 6 brighten it, and tick 7 sets yellow again and resets shade to 0, so one cycle takes
     * seven ticks, about 2.3 s.
     */
    private final Timer blinkingTimer = new Timer(333, e -> {
        ++shade;
        final Color color;
        if (shade <= 3) {
            color = getForeground().darker();
        } else if (shade <= 6) {
            color = getForeground().brighter();
        } else {
            color = Color.YELLOW;
            shade = 0;
        }
        SwingUtilities.invokeLater(() -> setForeground(color));
    });

    public BlinkingLed(String text) {
        super(text);
        setForeground(Color.GRAY);
        setFont(new Font(getFont().getName(), Font.BOLD, 20));
        setDoubleBuffered(true);
    }

    public void setWorking() {
        try {
            // Yellow is set and waited for before the timer starts, so the first darkening step
            // begins from yellow rather than gray.
            SwingUtilities.invokeAndWait(() -> setForeground(Color.YELLOW));
        } catch (InterruptedException | InvocationTargetException e) {
        }
        blinkingTimer.start();
    }

    public void setDone() {
        // The timer is stopped before the final color is queued, so no further tick starts after
        // this call.
        blinkingTimer.stop();
        SwingUtilities.invokeLater(() -> setForeground(Color.GREEN));
    }

    public void setStatus(boolean status) {
        blinkingTimer.stop();
        SwingUtilities.invokeLater(() -> setForeground(status ? Color.GREEN : Color.RED));
    }
}
