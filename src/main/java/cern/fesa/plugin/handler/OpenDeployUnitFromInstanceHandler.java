/*
 * Opens the deploy-unit of an instance file in the deploy-unit editor. Selection mode does not
 * read the instance. It takes the FESA document of the file's project, resolves its absolute path
 * to a workspace file and returns that file as a one-element set. Parameter mode asks the
 * deploy-unit finder for the target name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open Deploy-Unit command, from Instance.
 */
public class OpenDeployUnitFromInstanceHandler extends OpenBaseHandler implements IHandler {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenDeployUnitFromInstanceHandler.class);

    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
    
    @Override
    protected FileType getFileType() {
        return FileType.DEPLOY_UNIT_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.deployUnitFromInstance.launch";
    }
  
    
    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // Only the project of the selected file matters, so any file in the same project opens
            // the same deploy-unit.
            IProject project = mainFile.getProject();
            FesaDocument du = PluginUtils.getFesaDocumentFromProject(project);            
            IFile iFile = PluginUtils.getIFile(du.getAbsolutePath());
            Set<IFile> set = new HashSet<IFile>();
            set.add(iFile);
            return set;          
        } catch (Exception e) {
            // Any exception, runtime ones included, is logged and null returned, so nothing opens.
            LOGGER.error("Error getting classes of instance / deploy-unit", e);
            return null;
        }
    }
      
    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Parameter mode ignores the selection and uses only targetName.
        return deployUnitFinder.findDeployUnitByName(openParam.targetName, true);
    }
}
