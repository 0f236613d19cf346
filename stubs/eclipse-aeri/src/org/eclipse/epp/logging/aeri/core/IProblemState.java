// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): what a server knows of a problem.
package org.eclipse.epp.logging.aeri.core;

public interface IProblemState {

    ProblemStatus getStatus();

    void setStatus(ProblemStatus status);

    String getMessage();

    void setMessage(String message);
}
