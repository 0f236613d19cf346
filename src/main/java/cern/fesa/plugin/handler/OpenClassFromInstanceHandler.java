/*
 * Opens the design classes behind an instance file, each as a class file. The instance document is
 * mapped to its deploy-unit document, and that deploy-unit's name is used to ask the class finder
 * for its classes. In parameter mode one class is looked up by the target name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open Design Class command, from Instance.
 */
public class OpenClassFromInstanceHandler extends OpenBaseHandler implements IHandler {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenClassFromInstanceHandler.class);

    private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);
        
    @Override
    protected FileType getFileType() {
        return FileType.CLASS_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.classFromInstance.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {        
            FesaDocument fesaDocumentInstance = new FesaDocument(mainFile.getLocationURI());     
            // Instance --> DU
            FesaDocument fesaDocumentDU = LabUtils.getDeployUnitForInstance(fesaDocumentInstance);
            // The entity name read from the deploy-unit document is the key for the class lookup.
            FesaEntity entity = fesaDocumentDU.read();
            return designClassFinder.findDesignClassesByDeployUnitName(entity.getName(), true);                
        } catch (FesaException e) {
            // A FesaException from reading either document or from the mapping is logged and null
            // returned, so nothing is opened.
            LOGGER.error("Error getting classes of instance / deploy-unit", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Only targetName is used; sourceName and parentName of the parameter are ignored.
        return designClassFinder.findDesignClassByName(openParam.targetName, true);
    }     
   
}
