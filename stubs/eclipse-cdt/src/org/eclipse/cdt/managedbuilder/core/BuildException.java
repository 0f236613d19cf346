// Stand-in for Eclipse CDT (org.eclipse.cdt.managedbuilder.core): the build settings of a project cannot be applied.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public BuildException(final String message) {
        super(message);
    }
}
