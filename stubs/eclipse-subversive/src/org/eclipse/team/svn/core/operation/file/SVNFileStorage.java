// Stand-in for Eclipse Subversive (org.eclipse.team.svn.core.operation.file): the repository resources of the files
// of SVN working copies, read from the working copy's own information with SVNKit.
package org.eclipse.team.svn.core.operation.file;

import java.io.File;

import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public final class SVNFileStorage {

    private static final SVNFileStorage INSTANCE = new SVNFileStorage();

    private SVNFileStorage() {
    }

    public static SVNFileStorage instance() {
        return INSTANCE;
    }

    /**
     * Returns the repository resource of a file or folder of a working copy: the place in the repository it was checked
     * out from. A file outside of any working copy gives null if allowsNull is set, else an IllegalArgumentException.
     */
    public IRepositoryResource asRepositoryResource(final File file, final boolean allowsNull) {
        SVNClientManager clientManager = SVNClientManager.newInstance();
        try {
            final String url = clientManager.getWCClient().doInfo(file, SVNRevision.WORKING).getURL().toString();
            return () -> url;
        } catch (SVNException e) {
            if (allowsNull) {
                return null;
            }
            throw new IllegalArgumentException(file + " is not in an SVN working copy: " + e.getMessage(), e);
        } finally {
            clientManager.dispose();
        }
    }
}
