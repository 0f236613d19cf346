// Stand-in for Eclipse CDT (org.eclipse.cdt.make.core): the make targets of the projects.
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Declares only creating, adding, removing and finding targets; CDT's manager also renames
 * targets.
 */
public interface IMakeTargetManager {

    IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException;

    void addTarget(IContainer container, IMakeTarget target) throws CoreException;

    void removeTarget(IMakeTarget target) throws CoreException;

    IMakeTarget[] getTargets(IContainer container) throws CoreException;

    IMakeTarget findTarget(IContainer container, String name) throws CoreException;
}
