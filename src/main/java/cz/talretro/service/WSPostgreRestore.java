package cz.talretro.service;

/**
 * Restore settings shared with the application's database service.
 */
public final class WSPostgreRestore {
    private WSPostgreRestore() {
    }

    /**
     * PL/Tcl functions that the upgrade leaves out of the restored databases, each as
     * "FUNCTION public name(argtypes)". The resource replace-tcl/dummy-functions.sql defines each
     * of them again in SQL.
     */
    public static final String[] OLD_TCL_FUNCTIONS_TO_EXCLUDE = {
        "FUNCTION public tcl_max(integer, integer)",
        "FUNCTION public tcl_upper(text)"
    };
}
