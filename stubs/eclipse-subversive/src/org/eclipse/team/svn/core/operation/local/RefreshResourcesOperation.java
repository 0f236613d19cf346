// Stand-in for Eclipse Subversive (org.eclipse.team.svn.core.operation.local): refreshes resources of the workspace
// with the files of their SVN working copy (the .svn metadata included).
package org.eclipse.team.svn.core.operation.local;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.svn.core.operation.IActionOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshResourcesOperation implements IActionOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshResourcesOperation.class);

    private final IResource[] resources;
    private int executionState = OK;

    public RefreshResourcesOperation(final IResource[] resources) {
        this.resources = resources;
    }

    @Override
    public IActionOperation run(final IProgressMonitor monitor) {
        for (IResource resource : resources) {
            try {
                resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            } catch (CoreException e) {
                LOGGER.error("Could not refresh {}: {}", resource.getFullPath(), e.getMessage());
                executionState = ERROR;
            }
        }
        return this;
    }

    @Override
    public int getExecutionState() {
        return executionState;
    }
}
