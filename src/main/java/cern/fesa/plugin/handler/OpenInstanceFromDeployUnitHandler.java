/*
 * Supplies the instance-file specifics to the shared open logic in OpenBaseHandler: the instance
 * file type, the command event key, and two lookups. One lookup finds all instance files of the
 * deploy unit named in the selected file. The other resolves a single instance file from target,
 * source and parent names. Both lookups go through an InstanceFinder fetched from the service
 * locator at construction, and both log a FesaException and return null.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.finder.InstanceFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenInstanceFromDeployUnitHandler extends OpenBaseHandler implements IHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenInstanceFromDeployUnitHandler.class);

    private InstanceFinder instanceFileFinder;

    /**
     * Default constructor
     */
    public OpenInstanceFromDeployUnitHandler() {
        instanceFileFinder = ServiceLocator.getService(InstanceFinder.class);
    }

    /*
     * (non-Javadoc)
     * @see
     * cern.fesa.plugin.handler.OpenBaseHandler#getFileType()
     */
    @Override
    protected FileType getFileType() {
        return FileType.INSTANCE_FILE;
    }

    /*
     * (non-Javadoc)
     * @see
     * cern.fesa.plugin.handler.OpenBaseHandler#getEventKey()
     */
    @Override
    protected String getEventKey() {
        // Identifies the command that launches this handler and must match the command id it is
        // bound to.
        return "cern.fesa.plugin.commands.open.instanceFromDeployUnit.launch";
    }

    /*
     * (non-Javadoc)
     * @see
     * cern.fesa.plugin.handler.OpenBaseHandler#getRelatedFiles(org.eclipse.core.resources.IFile)
     */
    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // Open deploy-unit file
            String duName = DeployUnitFinder.readDeployUnitFile(mainFile).getName();

            // The deploy-unit name read from the main file is the key used to look up its instance
            // files.
            return instanceFileFinder.findInstanceFilesByDeployUnitName(duName);

        } catch (FesaException e) {
            LOGGER.error("Error getting instances of deploy-unit", e);
        }

        // Reached only after a logged FesaException, so a failed lookup yields null rather than an
        // empty set.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * cern.fesa.plugin.handler.OpenBaseHandler#getRelatedFile(cern.fesa.plugin.handler.OpenBaseHandler.OpenParam)
     */
    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        try {

            // Passes the target, source and parent names from the open parameters to the finder
            // unchanged.
            return instanceFileFinder.findInstanceFileByName(openParam.targetName, openParam.sourceName,
                    openParam.parentName);

        } catch (FesaException e) {
            LOGGER.error("Error getting instance file of deploy-unit", e);
        }

        // Reached only after a logged FesaException, so a failed lookup yields null.
        return null;
    }

}
