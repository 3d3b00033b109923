/*
 * Runs the headless upgrade from start to end on clusters that stubs/linux-setup.sh prepares, then
 * queries the new cluster over JDBC. It checks that the doklad rows and the doklad_souhrn summary
 * came across. It also checks that tcl_max and tcl_upper, the two functions named in
 * OLD_TCL_FUNCTIONS_TO_EXCLUDE, now exist only as SQL functions and still give the same results. A
 * second test checks the two ways main fails: too few arguments, and a dump that does not succeed.
 */
package cz.talretro.postgresupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.talretro.postgresupdater.wizard.Localization;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Linux stand-in (stubs/linux-setup.sh, run anew before the tests): old cluster
 * on 5433, new cluster on 5434.
 */
class HeadlessUpdateTest {

    @BeforeAll
    static void setUpStandIn() throws Exception {
        // The script runs once for the whole class with inherited output, and any nonzero exit
        // stops the class before a test runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/linux-setup.sh").inheritIO().start().waitFor());
    }

    @Test
    void copiesOldClusterIntoNewOneWithPlTclFunctionsReplaced() throws Exception {
        HeadlessUpdate.main(new String[] {"5433", "5434", "15", "15"});

        // A fresh FlexiConfig supplies the user and password for the new cluster on port 5434.
        FlexiConfig config = new FlexiConfig();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5434/ucetnictvi",
                config.getUser(), config.getPassword());
                Statement st = c.createStatement()) {
            // Count and sum are joined into one string, so a single query checks both values: 3
            // rows summing to 1295.75.
            assertEquals("3 1295.75", single(st, "SELECT count(*) || ' ' || sum(castka) FROM doklad"));
            assertEquals("15.25", single(st, "SELECT celkem FROM doklad_souhrn WHERE system_user = 'system_user'"));
            // Both names match, and string_agg returns "sql sql" only if each of the two functions
            // is found and its language is sql, so no PL/Tcl version is left.
            assertEquals("sql sql", single(st, "SELECT string_agg(l.lanname, ' ') FROM pg_proc p"
                    + " JOIN pg_language l ON l.oid = p.prolang WHERE p.proname IN ('tcl_max', 'tcl_upper')"));
            // Calling the replacements shows they still act as max and upper: tcl_max(7, 2) gives
            // 7 and tcl_upper('ab') gives AB.
            assertEquals("7 AB", single(st, "SELECT tcl_max(7, 2) || ' ' || tcl_upper('ab')"));
        }
    }

    @Test
    void failsOnMissingArgumentsAndOnFailedDump() {
        // A single argument is not enough for main, which throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> HeadlessUpdate.main(new String[] {"5433"}));

        // With 5499 as the first argument the dump fails, and the message must be the localized
        // ERROR_DUMP text naming the absolute path of the dump log in the tmp dir.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> HeadlessUpdate.main(new String[] {"5499", "5434", "15", "15"}));
        String dumpLog = new File(Updater.getTmpDir(), Updater.FLEXI_ERROR_DUMP_LOG).getAbsolutePath();
        assertEquals(Localization.get(Localization.ERROR_DUMP, dumpLog), e.getMessage());
    }

    /**
     * Returns column 1 of the first row. The result of next() is ignored, so an empty result makes
     * getString throw and the test fails.
     */
    private static String single(Statement st, String query) throws Exception {
        try (ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
