/*
 * Opens the deploy-units that use a design class in the deploy-unit editor. In selection mode the
 * selected class file's name drives the finder lookup. In parameter mode the target name selects a
 * single deploy-unit.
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
 * Open Deploy-Unit command, from Design Class.
 */
public class OpenDeployUnitFromClassHandler extends OpenBaseHandler implements IHandler {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenDeployUnitFromClassHandler.class);

    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
    
    @Override
    protected FileType getFileType() {
        return FileType.DEPLOY_UNIT_FILE;
    }


    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.deployUnitFromClass.launch";
    }


    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // Reading the class file can throw FesaException; that case is logged and returns
            // null, so nothing opens.
            String className = ClassFinder.readClassFile(mainFile).getName();
            return deployUnitFinder.findDeployUnitsByClassName(className, true);                
        } catch (FesaException e) {
            LOGGER.error("Error getting deploy-units of class", e);
            return null;
        }
    }
    
    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Only the target name is taken from the parameter.
        return deployUnitFinder.findDeployUnitByName(openParam.targetName, true);
    } 
      
}
