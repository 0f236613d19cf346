/*
 * Connects the FESA plug-in to the Eclipse automated error reporting framework as a server
 * connection that filters, builds and submits problem reports through the
 * AutomaticErrorReportingManager service. interested decides for each status whether the problem
 * is handled. transform builds an IReport from the user's send options and stores it in the report
 * field. submit reuses that stored report to compose the issue text and priority. The report field
 * is the only state shared between these calls, so when transform runs before submit, the user's
 * comment and severity reach the submitted issue.
 */
package cern.fesa.plugin.errorreporting;

import cern.fesa.control.errorreporting.AutomaticErrorReportingManager;
import cern.fesa.control.errorreporting.ErrorReportingUtilities;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;
import java.text.Normalizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.epp.logging.aeri.core.IModelFactory;
import org.eclipse.epp.logging.aeri.core.IProblemState;
import org.eclipse.epp.logging.aeri.core.IReport;
import org.eclipse.epp.logging.aeri.core.ISendOptions;
import org.eclipse.epp.logging.aeri.core.IServerConnection;
import org.eclipse.epp.logging.aeri.core.ProblemStatus;
import org.eclipse.epp.logging.aeri.core.util.Reports;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is used to automatically send the error report
 *
 */
public class AutomaticErrorReporting  implements IServerConnection
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticErrorReporting.class); // NOSONAR
    /**
     * Set by transform, or lazily by submit, and read by generateEntry, so one instance carries a
     * single report across the callback sequence.
     */
    private IReport report = null;

    @Override
    public void discarded(final IStatus status, final IEclipseContext eContext)
    {

        LOGGER.info("No error report was sent.");
    }

    /**
     * Checks whether the error comes from the FESA plug-in UI ('fesa.plugin.ui')
     *
     */
    @Override
    public IProblemState interested(final IStatus status, final IEclipseContext econtext, final IProgressMonitor monitor)
    {
        final IProblemState state = IModelFactory.eINSTANCE.createProblemState();
        boolean interested = false;

        final StackTraceElement[] elements = status.getException().getStackTrace();

        // The first stack frame whose class name contains the UI plug-in id returns UNCONFIRMED at
        // once; contains matches a substring, so a frame in fesa.plugin.ui.editor.Foo also
        // matches.
        for (final StackTraceElement s : elements)
        {
            if (s.getClassName().contains("fesa.plugin.ui"))
            {
                interested = true;
                state.setStatus(ProblemStatus.UNCONFIRMED);
                return state;
            }
        }

        // No FESA plug-in class in the stack trace, so decide by the plug-in of the status
        if (!interested)
        {
            final String pluginId = status.getPlugin();

            // Only a status whose plug-in id equals the UI id exactly is kept; any other id gives
            // IGNORED.
            if (pluginId.equals("fesa.plugin.ui"))
            {
                state.setStatus(ProblemStatus.UNCONFIRMED);
            }
            else
            {
                state.setStatus(ProblemStatus.IGNORED);
            }
        }

        return state;
    }

    @SuppressWarnings("boxing")
    @Override
    public IProblemState submit(final IStatus status, final IEclipseContext eContext, final IProgressMonitor monitor)
            throws IOException
    {
        // Declares one unit of work; monitor.done closes it before returning, whatever the result.
        monitor.beginTask(Messages.get(Message.AUTOMATICERRORREPORT_PROCESS) + " ...", 1);

        IProblemState response = null;
        final String summary = status.getMessage();

        if (this.report == null)
        {
            // Falls back to a report built from the status alone when transform has not run, so no
            // user comment, reporter data or user-chosen severity is carried.
            this.report = Reports.newReport(status);
        }

        final String comment = generateEntry(status);
        // Priority is "P" followed by the numeric severity value, e.g. a severity whose getValue
        // is 2 gives "P2".
        final String priority = "P" + this.report.getSeverity().getValue();
        final AutomaticErrorReportingManager aer = ServiceLocator.getService(AutomaticErrorReportingManager.class);

        ErrorReportingUtilities.ReportResult result = null;
        // Summaries containing the rights text use the five-argument overload with the fixed extra
        // arguments "CSCOIN" and "acc-clus"; every other summary uses the three-argument form.
        if (summary.contains("Missing appropriate rights"))
        {

            result = aer.reportNewIssue(summary, comment, priority, "CSCOIN", "acc-clus");
        }
        else
        {
            result = aer.reportNewIssue(summary, comment, priority);
        }

        // A fresh state is returned even when the manager gives no result; its status is then left
        // as the factory created it.
        response = IModelFactory.eINSTANCE.createProblemState();

        if (result != null)
        {
            if(result.isSubmitted())
            {
                response.setStatus(ProblemStatus.UNCONFIRMED);
                final String message = result.getMessage();
                response.setMessage(message);
                LOGGER.info("REPORT sent.");
                LOGGER.info(message);

            }
            else
            {
                // A result that was not submitted becomes FAILURE, carrying the manager's message
                // back to the framework.
                response.setStatus(ProblemStatus.FAILURE);
                final String message = result.getMessage();
                response.setMessage(message);
                LOGGER.info("REPORT not sent.");
                LOGGER.info(message);
            }
        }

        monitor.done();
        return response;
    }

    @Override
    public IReport transform(final IStatus status, final IEclipseContext econtext)
    {
        // The send options taken from the Eclipse context supply the user's comment, reporter
        // identity, severity and anonymization choice.
        final ISendOptions options = econtext.get(ISendOptions.class);
        // Each transform replaces any earlier report, so a later submit uses the most recent user
        // input.
        this.report = Reports.newReport(status);
        this.report.setComment(options.getComment());
        this.report.setAnonymousId(options.getReporterId());
        this.report.setName(options.getReporterName());
        this.report.setEmail(options.getReporterEmail());
        this.report.setSeverity(options.getSeverity());

        if (options.isAnonymizeMessages())
        {
            Reports.anonymizeMessages(this.report);
        }

        return this.report;
    }

    /**
     * Turns newline, carriage return and tab into two-character backslash sequences, decomposes
     * accented letters with NFD, and then drops every non-ASCII character, so "é" becomes "e" once
     * its combining accent is removed.
     */
    private String jsonEscape(String str)
    {
        str = str.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r").replaceAll("\t", "\\\\t");
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[^\\x00-\\x7F]", "");
        return str;
    }

    /**
     * <p>
     * Combines the IStatus information and the errror reports to create a complete one report to be sent.
     * </p>
     * 
     * 
     */
    private String generateEntry(final IStatus status)
    {

        // Starts from the status message. When the stored report has a user comment, that comment
        // replaces the message, and the pretty-printed report is appended whenever a report
        // exists. For example, message "NPE" with comment "Clicked save" yields "Clicked
        // save\r\n\n" followed by the report text.
        String comment = status.getMessage();

        comment += "\r\n\n";

        if (this.report != null)
        {
            if (this.report.getComment() != null)
            {
                comment = this.report.getComment();
                comment += "\r\n\n";
            }

            comment += Reports.toPrettyString(this.report);
        }

        // Escaping runs last, so the line breaks inside the pretty-printed report are escaped too.
        comment = jsonEscape(comment);

        return comment;
    }
}
