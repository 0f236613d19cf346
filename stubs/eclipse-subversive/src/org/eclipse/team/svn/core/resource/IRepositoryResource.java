// Stand-in for Eclipse Subversive (org.eclipse.team.svn.core.resource): a resource in an SVN repository.
package org.eclipse.team.svn.core.resource;

public interface IRepositoryResource {

    /** The URL of the resource in its repository. */
    String getUrl();
}
