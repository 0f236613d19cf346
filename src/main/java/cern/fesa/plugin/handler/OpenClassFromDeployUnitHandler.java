/*
 * Opens the design classes used by a deploy-unit in the class editor. In selection mode it reads
 * the deploy-unit file's name and asks the class finder for all classes of that deploy-unit. In
 * parameter mode it looks up one class by the parameter's target name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open Design Class command, from Deploy-Unit.
 */
public class OpenClassFromDeployUnitHandler extends OpenBaseHandler implements IHandler {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenClassFromDeployUnitHandler.class);

    private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);
    
    @Override
    protected FileType getFileType() {
        return FileType.CLASS_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.classFromDeployUnit.launch";
    }
    
    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // If reading the deploy-unit file fails, the error is logged and null returned, which
            // the base handler treats as nothing to open.
            String duName = DeployUnitFinder.readDeployUnitFile(mainFile).getName();
            return designClassFinder.findDesignClassesByDeployUnitName(duName, true);                
        } catch (FesaException e) {
            LOGGER.error("Error getting classes of deploy-unit", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Only targetName is used; the source and parent names in the parameter play no part.
        return designClassFinder.findDesignClassByName(openParam.targetName, true);
    } 
    
}
