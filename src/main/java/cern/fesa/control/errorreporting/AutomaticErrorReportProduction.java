package cern.fesa.control.errorreporting;

import cern.fesa.model.exception.FesaException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Produces automatic error reports of problems that the plug-in finds without an exception, such as missing rights:
 * the problem is logged as an error of the plug-in, which the automatic error reporting sends to the issue tracker.
 */
public final class AutomaticErrorReportProduction {

    private static final String PLUGIN_ID = "fesa.plugin.ui";

    private AutomaticErrorReportProduction() {
    }

    /**
     * Logs the problem as an error of the plug-in, with the stack trace of this call.
     * 
     * @param message
     *            the problem, which becomes the summary of the report
     */
    public static void report(final String message) {
        ILog.of(AutomaticErrorReportProduction.class)
                .log(new Status(IStatus.ERROR, PLUGIN_ID, message, new FesaException(message)));
    }
}
