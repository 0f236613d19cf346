// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): the status of a problem on a server.
package org.eclipse.epp.logging.aeri.core;

public enum ProblemStatus {
    /** Reported, not confirmed yet */
    UNCONFIRMED,
    /** Not of interest to the server */
    IGNORED,
    /** Could not be reported */
    FAILURE
}
