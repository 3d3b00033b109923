/*
 * Stand-in launcher for macOS: starts the wizard on this Linux machine as if it ran on macOS.
 * Run with Java's single-file source launcher, on the jar's class path:
 *   java -cp "target/postgres-updater.jar:target/lib/*" stubs/macos/MacOsStandIn.java
 * The JDK sets up its Linux parts from os.name the first time they are used (process launching,
 * fonts, socket options), so they are used once here before os.name is switched.
 */
import cz.talretro.postgresupdater.UpdateWizard;

import java.awt.GraphicsEnvironment;

public class MacOsStandIn {
    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", "Mac OS X");
        UpdateWizard.main(args);
    }
}
