// Stand-in for Eclipse CDT (org.eclipse.cdt.make.core): a make target of a project, built by GNU make in the project.
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMakeTarget {

    /** Attribute: the target given to make. */
    String BUILD_TARGET = "org.eclipse.cdt.make.core.buildTarget";

    /** Attribute: the arguments given to make before the target. */
    String BUILD_ARGUMENTS = "org.eclipse.cdt.make.core.buildArguments";

    String getName();

    IProject getProject();

    void setBuildAttribute(String name, String value) throws CoreException;

    String getBuildAttribute(String name, String defaultValue);

    /**
     * Runs make with the target's arguments and target in the project, and marks the errors it reports.
     */
    void build(IProgressMonitor monitor) throws CoreException;
}
