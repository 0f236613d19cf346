/*
 * Error-level release problem naming a dependency that is not released; getMessage builds the text
 * from the stored header, so the superclass gets no message.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsatisfiedDependency extends DefaultReleaseProblem {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnsatisfiedDependency.class);
    private final DesignClassHeader dependency;

    public UnsatisfiedDependency(FesaDocument document, DesignClassHeader dependency, String cpu) {
        // A null cpu, used for associated classes, drops the CPU clause from the message.
        super(ReleaseProblem.Level.ERROR, document, null, cpu);
        this.dependency = dependency;
    }

    @Override
    public String getMessage() {
        try {
            String error = "Document " + document.getName() + " depends on " + dependency.getName() + " " + dependency.getVersion();
            if (cpu != null) {
                error += " for CPU " + cpu;
            }
            error += " which is not released.";
            return error;
        } catch (FesaException e) {
            LOGGER.error("Error getting dependency details", e);
            return "Document " + document.getName() + " has unsatisfied dependencies";
        }
    }
}
