/*
 * Warning-level release problem: the project refers to an already released version of a dependency
 * instead of the local one. Besides the message, it keeps the dependency name and the referenced
 * version for callers. The fourth constructor argument appears only in the message, printed as the
 * local version.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.version.Version;

public class LocalClassVersionNotUsed extends DefaultReleaseProblem {

    private final String dependencyName;
    private final Version dependencyVersion;

    public LocalClassVersionNotUsed(final FesaDocument project, final String dependencyName, final Version dependencyVersion, final Version projectVersion) {
        super(Level.WARNING, project, project.getName() + " doesn't reference local class " + dependencyName + " " + projectVersion + "; instead, it references the already released version " + dependencyVersion, null);
        this.dependencyName = dependencyName;
        this.dependencyVersion = dependencyVersion;
    }

    public String getDependencyName() {
        return dependencyName;
    }

    public Version getDependencyVersion() {
        return dependencyVersion;
    }

}
