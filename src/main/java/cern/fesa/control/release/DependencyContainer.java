/*
 * Wraps one FESA document together with the class headers it depends on and orders documents for
 * release: classes before deploy units, and each class after the classes it depends on, directly
 * or through others. Construction reads the document and collects associations and compositions
 * for a design class, or the contained classes for a deploy unit. The static rank method must run
 * over the whole set before sorting, because compareTo falls back on rank when neither of two
 * classes names the other. Equality and hashing use only the project name.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyContainer implements Comparable<DependencyContainer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyContainer.class);

    public final FesaDocument fesaDocument;

    /**
     * The project name; it is the identity used by equals and hashCode and the value dependsOn
     * matches against dependency header names.
     */
    public final String key;

    /**
     * Union of associations and compositions, filled by computeDependencies.
     */
    protected List<DesignClassHeader> dependencies;
    protected List<DesignClassHeader> associations;
    protected List<DesignClassHeader> compositions;

    /** The length of the longest chain of dependencies to the other documents of the same release. */
    private int rank;

    public DependencyContainer(final FesaDocument fesaDocument) {
        this.dependencies = new ArrayList<DesignClassHeader>();
        this.associations = new ArrayList<DesignClassHeader>();
        this.compositions = new ArrayList<DesignClassHeader>();
        this.fesaDocument = fesaDocument;
        this.key = fesaDocument.getProjectName();

        computeDependencies();
    }

    private void computeDependencies() {
        try {
            // A read failure is logged and swallowed, leaving all three lists empty, so the
            // document sorts as if it had no dependencies.
            final FesaEntity fesaEntity = fesaDocument.read();
            if (fesaEntity instanceof DesignClass) {
                final DesignClass referenceDesignClass = (DesignClass) fesaEntity;
                // Replaces the empty lists with the entity's own lists; for a deploy unit only
                // compositions is set, and it holds the unit's classes.
                this.associations = referenceDesignClass.getAssociations();
                this.compositions = referenceDesignClass.getCompositions();
            } else if (fesaEntity instanceof DeployUnit) {
                this.compositions = ((DeployUnit) fesaEntity).getClasses();
            } else if (fesaEntity instanceof InstantiationClass) {
                // no dependencies are collected for instances
            }
            // Runs for every entity type; for an instantiation class both lists are still empty,
            // so nothing is added.
            dependencies.addAll(associations);
            dependencies.addAll(compositions);
        } catch (FesaException e) {
            LOGGER.error("Could not get dependencies: {}", e.getMessage());
        }
    }

    @Override
    public int compareTo(final DependencyContainer dependencyContainer) {

        // Deploy units sort after every class, and among themselves only by project name.
        if (fesaDocument.isDeployUnit()) {
            if (dependencyContainer.fesaDocument.isDeployUnit()) {
                return this.key.compareTo(dependencyContainer.key);
            } else {
                return 1;
            }
        } else if (dependencyContainer.fesaDocument.isDeployUnit()) {
            return -1;
        } else if (dependsOn(dependencyContainer.key)) {
            return 1;
        } else if (dependencyContainer.dependsOn(this.key)) {
            return -1;
        } else if (this.rank != dependencyContainer.rank) {
            return Integer.compare(this.rank, dependencyContainer.rank);
        } else {
            // Same rank and no direct link either way, so the project name decides.
            return this.key.compareTo(dependencyContainer.key);
        }
    }

    /**
     * Ranks the documents of one release before they are sorted, so that a class comes after all the classes it
     * depends on, also through other classes. A cycle of dependencies ends after as many passes as there are documents.
     */
    public static <T extends DependencyContainer> List<T> rank(final List<T> containers) {
        // Each pass raises a container to one more than the highest rank among the containers it
        // depends on. Ranks start at zero, and calling this again continues from the current
        // ranks.
        for (int pass = 0; pass < containers.size(); pass++) {
            for (final DependencyContainer container : containers) {
                for (final DependencyContainer dependency : containers) {
                    if (container.dependsOn(dependency.key)) {
                        container.rank = Math.max(container.rank, dependency.rank + 1);
                    }
                }
            }
        }
        return containers;
    }

    /**
     * Matches header names against a project key; a header whose name cannot be read is logged and
     * counts as no match.
     */
    private boolean dependsOn(final String className) {
        for (final DesignClassHeader dependency : dependencies) {
            try {
                if (dependency.getName().equals(className)) {
                    return true;
                }
            } catch (FesaException e) {
                LOGGER.error("Could not read a dependency of {}: {}", key, e.getMessage());
            }
        }
        return false;
    }

    public List<DesignClassHeader> getDependencies() {
        return this.dependencies;
    }

    public List<DesignClassHeader> getAssociations() {
        return this.associations;
    }

    public List<DesignClassHeader> getCompositions() {
        return this.compositions;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the key.
        return this.key.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DependencyContainer) {
            return this.key.equals(((DependencyContainer) obj).key);
        }

        return false;
    }

}
