/*
 * Resolves a deploy unit's instantiation files to workspace file handles. A deploy unit is found
 * by name through the DeployUnitFinder service with a forced refresh, read into a model, and its
 * name used as the workspace project whose instantiation documents DeployUnitProjectLocator lists;
 * each document is turned back into an IFile. findInstanceFileByName then filters that set by
 * project name and parent folder name, and no state is kept between calls.
 */
package cern.fesa.plugin.finder;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The InstanceFinder is used to group all instance file options
 * 
 */
public class InstanceFinder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceFinder.class); // NOSONAR

    /**
     * Finds the instance files for a deploy unit
     * 
     */
    public Set<IFile> findInstanceFilesForDeployUnit(final DeployUnit deployUnit)
    {
        final Set<IFile> dus = new HashSet<>();

        try
        {
            // The deploy unit's name is taken as its workspace project name; any failure here is
            // logged and the set gathered so far is returned, so an error looks like a deploy unit
            // with no instances.
            final File duRoot = PluginUtils.getWorkspaceProject(deployUnit.getName());
            final List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duRoot);
            for (final FesaDocument fesaDocument : instances)
            {
                final IFile instance = PluginUtils.getIFile(fesaDocument);
                dus.add(instance);
            }

        }
        catch (final Exception e)
        {
            LOGGER.error(e.getMessage());
        }

        return dus;
    }

    /**
     * Finds the instance files belonging to a deploy unit INFO: this method refreshes the deploy-unit list
     * 
     */
    public Set<IFile> findInstanceFilesByDeployUnitName(final String deployUnitName) throws FesaException
    {
        final DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

        // true makes the deploy-unit lookup rescan first; a null result means no matching open
        // project, reported as a FesaException.
        final IFile deployUnitFile = deployUnitFinder.findDeployUnitByName(deployUnitName, true);
        if (deployUnitFile == null)
        {
            throw new FesaException("Deploy-unit " + deployUnitName + " is not an open project of the workspace");
        }
        final DeployUnit deployUnit = DeployUnitFinder.readDeployUnitFile(deployUnitFile);

        return findInstanceFilesForDeployUnit(deployUnit);

    }

    /**
     * Searches the instance files of the deploy unit for the given instance and parent folder name
     * 
     */
    public IFile findInstanceFileByName(final String instanceName, final String duName, final String parentName)
            throws FesaException
    {
        final Set<IFile> dus = findInstanceFilesByDeployUnitName(duName);

        for (final IFile file : dus)
        {
            // Both names must match: the file's project name against instanceName and its
            // immediate folder name against parentName; the first match in set order wins, null
            // when none does, and a null instanceName or parentName throws out of this method.
            final String name = file.getProject().getName();
            final String parent = file.getParent().getName();

            if (instanceName.equals(name) && parentName.equals(parent))
            {
                return file;
            }
        }

        return null;

    }
}
