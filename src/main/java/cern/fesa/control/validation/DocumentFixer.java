package cern.fesa.control.validation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the automatic repairs to a FESA document before it is validated: the schema location for the FESA version
 * of the document, then the lab-specific repairs.
 */
public class DocumentFixer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentFixer.class);

    /**
     * Appended to the FEC folder name, e.g. "fec1" gives "fec1-InstantiationSchemaFEC.xsd".
     */
    private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";

    /**
     * Result of a fix: the error which prevented it, null if the document could be fixed.
     */
    public static class FixResult {

        public FesaDocumentError error;

        public boolean isOk() {
            return error == null;
        }
    }

    /**
     * Fixes a document and writes it back if anything was repaired.
     * @param fesaDocument the document to fix
     * @return the result of the fix
     */
    public FixResult fix(final FesaDocument fesaDocument) {
        final FixResult result = new FixResult();
        try {
            final FesaEntity entity = fesaDocument.read();
            // The parent folder locates an instance's generated schema. The file is written only
            // when a repair changed something.
            if (fixEntity(entity, fesaDocument.getAbsoluteFile().getParentFile())) {
                LOGGER.info("{} has been fixed", fesaDocument.getName());
                fesaDocument.write(entity);
            }
        } catch (FesaXmlException e) {
            result.error = new FesaDocumentError(e);
        } catch (FesaException e) {
            result.error = new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not fix document " + fesaDocument.getName() + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Fixes an entity in memory; saving it is left to the caller.
     * @param entity the entity to fix
     * @param directory the directory of the document of the entity
     * @return the result of the fix
     */
    public FixResult fix(final FesaEntity entity, final File directory) {
        final FixResult result = new FixResult();
        try {
            // directory is the document's folder, not the document. Nothing is written here.
            fixEntity(entity, directory.getAbsoluteFile());
        } catch (FesaXmlException e) {
            result.error = new FesaDocumentError(e);
        } catch (FesaException e) {
            result.error = new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not fix document: " + e.getMessage());
        }
        return result;
    }

    /**
     * Lab-specific repairs, none by default.
     * @param entity the entity to fix
     * @return true if the entity was modified
     * @throws FesaException if the entity cannot be fixed
     */
    protected boolean fixLabSpecific(final FesaEntity entity) throws FesaException {
        return false;
    }

    private boolean fixEntity(final FesaEntity entity, final File directory) throws FesaException {
        // |= rather than || so the lab repairs run even after the schema was changed.
        boolean modified = fixSchema(entity, directory);
        modified |= fixLabSpecific(entity);
        return modified;
    }

    /**
     * Points the document at the schema of its FESA version, or for an instance at the schema generated for its FEC.
     */
    private boolean fixSchema(final FesaEntity entity, final File directory) throws FesaException {
        final File schema = getSchema(entity, directory);
        File currentSchema;
        try {
            currentSchema = entity.getSchema();
        } catch (FesaException e) {
            // no usable schema location, it is set below
            currentSchema = null;
        }
        // The current location is made absolute before comparing, so a relative location naming
        // the same file counts as unchanged.
        if (currentSchema != null && schema.equals(currentSchema.getAbsoluteFile())) {
            return false;
        }
        LOGGER.info("Setting the schema location of {} to {}", entity.getName(), schema);
        entity.setSchema(schema);
        return true;
    }

    private File getSchema(final FesaEntity entity, final File directory) throws FesaException {
        final ResourceLocator resourceLocator = ResourceLocator.getInstance();
        final Version fesaVersion = entity.getFesaVersion();
        if (entity instanceof DesignClass) {
            return resourceLocator.getDesignClassSchema(fesaVersion);
        } else if (entity instanceof DeployUnit) {
            return resourceLocator.getDeployUnitSchema(fesaVersion);
        } else if (entity instanceof DocumentationClass) {
            return resourceLocator.getDocumentationClassSchema(fesaVersion);
        }
        // An instance lies in <deploy-unit>/src/test/<FEC> and uses the schema generated for its FEC
        final File deployUnitPath = directory.getParentFile().getParentFile().getParentFile();
        return new File(deployUnitPath, "generated" + File.separator + "xml" + File.separator + directory.getName() + INSTANCE_SCHEMA_EXTENSION);
    }
}
