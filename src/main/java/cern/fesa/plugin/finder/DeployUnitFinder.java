/*
 * Mirrors ClassFinder for deploy units. It keeps a set of src/<project name>.deploy files from
 * open projects with the deploy-project nature and searches that set. findLocalDeployUnitProjects
 * rebuilds the set, and the finders rebuild it first only when refresh is true.
 * findDeployUnitsByClassName parses each deploy file and matches its class headers by name, while
 * findDeployUnitByName matches only the project name, without parsing. The static
 * readDeployUnitFile is also used by ClassFinder.
 */
package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The DeployUnitFinder is used to group all deployUnit options
 * 
 */
public class DeployUnitFinder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitFinder.class); // NOSONAR
    /**
     * List of deploy-unit files
     */
    private Set<IFile> listDeployUnits = new HashSet<>();

    /**
     * Delivers the list of deploy units
     * 
     */
    public Set<IFile> getDeployUnits()
    {
        // Returns the live set, so rescans change what earlier callers hold.
        return this.listDeployUnits;
    }

    /**
     * Adds a deploy unit to the list of deploy units
     * 
     */
    public void addDeployUnit(final IFile deployUnit)
    {
        this.listDeployUnits.add(deployUnit);
    }

    /**
     * Adds a deploy unit to the list of deploy units
     * 
     */
    public void addDeployUnit(final IProject project)
    {
        IFile du;
        try
        {
            // Only deploy-nature projects are added; a CoreException from hasNature is logged and
            // nothing is added.
            if (project.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature") && this.listDeployUnits != null)
            {
                // Project "MyDU" gives the handle src/MyDU.deploy, whether or not that file
                // exists.
                du = project.getFolder("src").getFile(project.getName() + ".deploy");
                addDeployUnit(du);
            }

        }
        catch (final CoreException e)
        {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Get the list of deploy-unit projects available on the workspace.
     * 
     */
    public void findLocalDeployUnitProjects()
    {
        // Cleared before the try, so the set is already empty if workspace access then fails.
        this.listDeployUnits.clear();

        try
        {
            final IWorkspace workspace = ResourcesPlugin.getWorkspace();

            final IProject[] projects = workspace.getRoot().getProjects();
            if (projects != null)
            {
                for (final IProject p : projects)
                {

                    // check if the deploy unit project is open or not,

                    if (!p.isOpen())
                    {
                        LOGGER.debug("Project {} closed, skipping it.", p.getName());
                        // if true, skip it
                        continue;
                    }

                    // Reached only for open projects, which were filtered just above.
                    if (p.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature"))
                    {
                        final IFile f = p.getFolder("src").getFile(p.getName() + ".deploy");
                        addDeployUnit(f);

                        LOGGER.trace("Deploy-Unit project {} added to list of deploy-unit projects.", f.getName());
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LOGGER.error("Error finding local deploy-unit projects.", e);
        }
    }

    /**
     * Finds the deploy units containing the given fesa class
     * 
     */
    public Set<IFile> findDeployUnitsByClassName(final String className, final boolean refresh)
    {
        if (refresh)
        {
            findLocalDeployUnitProjects();
        }
        final Set<IFile> dus = new HashSet<>();
        try
        {
            for (final IFile duFile : getDeployUnits())
            {
                final DeployUnit fesaDeployUnit;
                try
                {
                    // Deploy files that fail to parse, or are not deploy units, are logged and
                    // skipped without stopping the loop.
                    fesaDeployUnit = readDeployUnitFile(duFile);
                }
                catch (final Exception e)
                {
                    LOGGER.error(e.getMessage());
                    continue;
                }
                final List<DesignClassHeader> classes = fesaDeployUnit.getClasses();
                // A deploy file is added once per header whose name equals className exactly; the
                // set removes duplicates.
                for (final DesignClassHeader c : classes)
                {
                    if (c.getName().equals(className))
                    {
                        dus.add(duFile);
                    }
                }
            }
        }
        catch (final Exception e)
        {
            // An unexpected failure returns the deploy units matched so far.
            LOGGER.error(e.getMessage());
        }
        return dus;

    }

    /**
     * Finds the deploy-units clases beloging to a FESA class
     * 
     */
    public Set<IFile> findDeployUnitsForClass(final DesignClass designClass, final boolean refresh)
            throws FesaException
    {

        // Matches only by the class name, so two classes with the same name find the same deploy
        // units.
        return findDeployUnitsByClassName(designClass.getName(), refresh);

    }

    /**
     * Finds the deploy-unit file with the given name
     * 
     */
    public IFile findDeployUnitByName(final String deployUnitName, final boolean refresh)
    {
        if (refresh)
        {
            findLocalDeployUnitProjects();
        }
        // Searches without parsing any file; the first project name that matches wins, and null is
        // returned when none matches.
        for (final IFile file : this.listDeployUnits)
        {
            final String name = file.getProject().getName();
            if (deployUnitName.equals(name))
            {
                return file;
            }
        }

        return null;

    }

    /**
     * Reads the Deploy-Unit file
     * 
     */
    public static DeployUnit readDeployUnitFile(final IFile iFile) throws FesaException
    {
        // Reads the file from its filesystem location to find out which entity it holds.
        final FesaDocument fd = new FesaDocument(iFile.getLocation().toFile());
        // Check if XML Resource is a deploy-unit file
        final FesaEntity entity = fd.read();

        // Any other entity type raises a FesaException that names the path.
        if (entity instanceof DeployUnit)
        {
            return (DeployUnit) entity;
        }
        throw new FesaException("File " + iFile.getLocation().toString() + " is not a deploy-unit file");
    }
}
