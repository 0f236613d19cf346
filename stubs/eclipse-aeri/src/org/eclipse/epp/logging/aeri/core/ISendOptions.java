// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): the options of the reporter for sending a report.
package org.eclipse.epp.logging.aeri.core;

public interface ISendOptions {

    String getComment();

    String getReporterId();

    String getReporterName();

    String getReporterEmail();

    Severity getSeverity();

    boolean isAnonymizeMessages();
}
