// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): the connection to a server that receives the error
// reports. ErrorReporting hands it each error of the platform log.
package org.eclipse.epp.logging.aeri.core;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;

public interface IServerConnection {

    /** Whether the server wants a report of this error: IGNORED if not. */
    IProblemState interested(IStatus status, IEclipseContext context, IProgressMonitor monitor);

    /** The report of the error, made with the send options of the context. */
    IReport transform(IStatus status, IEclipseContext context);

    /** Sends the report of the error; the answer of the server. */
    IProblemState submit(IStatus status, IEclipseContext context, IProgressMonitor monitor) throws IOException;

    /** The error is not reported. */
    void discarded(IStatus status, IEclipseContext context);
}
