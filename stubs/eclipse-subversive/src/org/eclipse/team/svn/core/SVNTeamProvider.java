// Stand-in for Eclipse Subversive (org.eclipse.team.svn.core): the team provider of the projects shared on an SVN
// repository. It is registered with org.eclipse.team.core (extension point org.eclipse.team.core.repository, id ID).
package org.eclipse.team.svn.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.team.ResourceRuleFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.svn.core.resource.IRepositoryResource;

public class SVNTeamProvider extends RepositoryProvider {

    /** The id of the provider in org.eclipse.team.core. */
    public static final String ID = "org.eclipse.team.svn.core.svnnature";

    /** The persistent property of a mapped project that holds the URL of its location in the repository. */
    public static final QualifiedName LOCATION = new QualifiedName(ID, "location");

    /**
     * Maps a project to its location in the repository: the project gets this provider and remembers the location.
     */
    public static void map(final IProject project, final IRepositoryResource resource) throws CoreException {
        RepositoryProvider.map(project, ID);
        project.setPersistentProperty(LOCATION, resource.getUrl());
    }

    @Override
    public void configureProject() throws CoreException {
        // the location is set by map
    }

    @Override
    public void deconfigure() throws CoreException {
        // nothing to undo in the project
    }

    /**
     * The rules of the resources themselves: the files of a shared project are changed by jobs that hold the rule
     * of their project only.
     */
    @Override
    public IResourceRuleFactory getRuleFactory() {
        return new ResourceRuleFactory() {
        };
    }

    @Override
    public String getID() {
        return ID;
    }
}
