package cern.fesa.control.errorreporting;

import cern.fesa.control.errorreporting.ErrorReportingUtilities.ReportResult;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens tickets in the issue tracker for the errors of the plug-in. A ticket is created by a JSON POST to the tracker
 * URL, in a project and a component of the tracker (by default those of the plug-in), as a bug with a priority.
 */
public class AutomaticErrorReportingManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticErrorReportingManager.class);

    private static final String ISSUE_TYPE = "Bug";

    /** The URL at which the tracker creates tickets */
    private String trackerUrl;

    /** The project and component of the tickets of the plug-in */
    private String project;
    private String component;

    public void setTrackerUrl(final String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    public void setProject(final String project) {
        this.project = project;
    }

    public void setComponent(final String component) {
        this.component = component;
    }

    /**
     * Opens a ticket in the project and component of the plug-in.
     * 
     * @param summary
     *            the title of the ticket
     * @param description
     *            its text, with line breaks and tabs already escaped for JSON
     * @param priority
     *            the name of its priority in the tracker
     * @return whether the ticket was created, with its key or the error
     */
    public ReportResult reportNewIssue(final String summary, final String description, final String priority) {
        return reportNewIssue(summary, description, priority, project, component);
    }

    /**
     * Opens a ticket in the given project and component.
     * 
     * @return whether the ticket was created, with its key or the error
     */
    public ReportResult reportNewIssue(final String summary, final String description, final String priority,
            final String issueProject, final String issueComponent) {
        String issue = "{\"fields\":{"
                + "\"project\":{\"key\":" + ErrorReportingUtilities.toJsonString(issueProject) + "},"
                + "\"components\":[{\"name\":" + ErrorReportingUtilities.toJsonString(issueComponent) + "}],"
                + "\"issuetype\":{\"name\":" + ErrorReportingUtilities.toJsonString(ISSUE_TYPE) + "},"
                + "\"priority\":{\"name\":" + ErrorReportingUtilities.toJsonString(priority) + "},"
                + "\"summary\":" + ErrorReportingUtilities.toJsonString(summary) + ","
                + "\"description\":" + ErrorReportingUtilities.toJsonString(description) + "}}";
        LOGGER.debug("Reporting '{}' to {} ({}/{})", summary, trackerUrl, issueProject, issueComponent);
        try {
            String answer = ErrorReportingUtilities.postJson(trackerUrl, issue);
            String key = ErrorReportingUtilities.getJsonString(answer, "key");
            LOGGER.info("Issue {} created for '{}'", key, summary);
            return new ReportResult(true, "Issue " + key + " created in " + issueProject + "/" + issueComponent);
        } catch (IOException e) {
            LOGGER.error("Could not create the issue for '{}': {}", summary, e.getMessage());
            return new ReportResult(false, "The issue could not be created: " + e.getMessage());
        }
    }
}
