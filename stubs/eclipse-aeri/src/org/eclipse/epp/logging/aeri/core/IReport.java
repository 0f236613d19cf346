// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): the report of an error, as it is sent.
package org.eclipse.epp.logging.aeri.core;

public interface IReport {

    /** The error: its plug-in, message and stack trace */
    String getPluginId();

    void setPluginId(String pluginId);

    String getMessage();

    void setMessage(String message);

    String getStackTrace();

    void setStackTrace(String stackTrace);

    /** The reporter: comment, anonymous id, name, email, and the severity given to the error */
    String getComment();

    void setComment(String comment);

    String getAnonymousId();

    void setAnonymousId(String anonymousId);

    String getName();

    void setName(String name);

    String getEmail();

    void setEmail(String email);

    Severity getSeverity();

    void setSeverity(Severity severity);
}
