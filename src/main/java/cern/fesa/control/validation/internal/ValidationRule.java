package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 * A validation rule which the XML schema cannot express, checked in Java on a FESA entity.
 */
public interface ValidationRule {

    /**
     * Checks the rule on an entity.
     * @param projectPath the path of the project the entity belongs to
     * @param entity the entity to check
     * @return the errors found, empty if the rule holds
     */
    List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

    /**
     * Repairs the entity where the rule can do so automatically.
     * @param projectPath the path of the project the entity belongs to
     * @param entity the entity to fix
     * @return true if the entity was modified
     */
    boolean fix(File projectPath, FesaEntity entity);
}
