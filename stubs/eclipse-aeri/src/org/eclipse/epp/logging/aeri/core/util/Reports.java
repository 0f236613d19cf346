// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core.util): makes and prints the reports of errors.
package org.eclipse.epp.logging.aeri.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.epp.logging.aeri.core.IModelFactory;
import org.eclipse.epp.logging.aeri.core.IReport;
import org.eclipse.epp.logging.aeri.core.Severity;

public final class Reports {

    /** The text that replaces a message of a report whose messages are anonymized */
    private static final String HIDDEN = "HIDDEN";

    private Reports() {
    }

    /** The report of an error: its plug-in, message and stack trace; an error is MAJOR, anything else MINOR. */
    public static IReport newReport(final IStatus status) {
        IReport report = IModelFactory.eINSTANCE.createReport();
        report.setPluginId(status.getPlugin());
        report.setMessage(status.getMessage());
        if (status.getException() != null) {
            StringWriter stackTrace = new StringWriter();
            status.getException().printStackTrace(new PrintWriter(stackTrace));
            report.setStackTrace(stackTrace.toString());
        }
        report.setSeverity(status.getSeverity() == IStatus.ERROR ? Severity.MAJOR : Severity.MINOR);
        return report;
    }

    /** Replaces the message of the error and those of its exceptions, which may hold names of the reporter's files. */
    public static void anonymizeMessages(final IReport report) {
        report.setMessage(HIDDEN);
        if (report.getStackTrace() != null) {
            report.setStackTrace(report.getStackTrace().replaceAll("(?m)^((?:Caused by: )?[\\w.$]+): .*$", "$1: " + HIDDEN));
        }
    }

    /** The report as text. */
    public static String toPrettyString(final IReport report) {
        StringBuilder text = new StringBuilder();
        text.append("Plug-in: ").append(report.getPluginId()).append('\n');
        text.append("Message: ").append(report.getMessage()).append('\n');
        text.append("Severity: ").append(report.getSeverity()).append('\n');
        if (report.getName() != null) {
            text.append("Reporter: ").append(report.getName());
            text.append(report.getEmail() != null ? " <" + report.getEmail() + ">\n" : "\n");
        }
        if (report.getAnonymousId() != null) {
            text.append("Reporter id: ").append(report.getAnonymousId()).append('\n');
        }
        if (report.getStackTrace() != null) {
            text.append("Exception:\n").append(report.getStackTrace());
        }
        return text.toString();
    }
}
