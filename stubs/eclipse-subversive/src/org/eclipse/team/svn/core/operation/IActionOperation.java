// Stand-in for Eclipse Subversive (org.eclipse.team.svn.core.operation): an operation on SVN resources.
package org.eclipse.team.svn.core.operation;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IActionOperation {

    /** Execution states */
    int OK = 0;
    int ERROR = 1;

    /** Runs the operation and returns it, with its execution state. */
    IActionOperation run(IProgressMonitor monitor);

    int getExecutionState();
}
