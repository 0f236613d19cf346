/*
 * Collects design-file handles from open workspace projects that carry the FESA class project
 * nature, taking each project's design to be src/<projectName>.design, and keeps them in one
 * shared set that later lookups filter. findLocalClassProjects rebuilds that set, findLocalClasses
 * parses every entry into DesignClass models, findDesignClassesForDeployUnit matches entries
 * against a deploy unit's class headers, and findDesignClassByName matches by project name.
 * Lookups taking a refresh flag rescan first; otherwise they use whatever the set last held, which
 * is empty until a scan or addClass call.
 */
package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashSet;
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
 * The ClassFinder is used to group all class options
 * 
 */
public class ClassFinder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassFinder.class); // NOSONAR

    /**
     * List of fesa classes
     */
    private Set<IFile> listClasses = new HashSet<>();

    /**
     * Delivers the list of classes
     * 
     */
    public Set<IFile> getClasses()
    {
        // Returns the live set rather than a copy, so later rescans change what callers hold and
        // caller edits change what lookups see.
        return this.listClasses;
    }

    /**
     * Adds a class to the list of classes
     * 
     */
    public void addClass(final IFile fesaClass)
    {
        this.listClasses.add(fesaClass);
    }

    /**
     * Adds a class to the list of classes
     * 
     */
    public void addClass(final IProject project)
    {
        IFile cl;
        try
        {
            // On a closed project hasNature throws CoreException, which is only logged. The path
            // is built without checking that the file exists, so a project with the nature but no
            // design file still gets an entry that fails later when read.
            if (project.hasNature("cern.fesa.plugin.core.fesaClassProjectNature") && this.listClasses != null)
            {

                cl = project.getFolder("src").getFile(project.getName() + ".design");
                addClass(cl);
            }

        }
        catch (final CoreException e)
        {

            LOGGER.error(e.getMessage());
        }
    }

    /**
     * flush the classes list
     * 
     */
    public void clearClassesList()
    {
        this.listClasses.clear();
    }

    /**
     * Get the list of fesa classes available in workspace
     * 
     */
    public void findLocalClassProjects()
    {
        try
        {
            // Clearing first makes each scan a full rebuild: projects removed or closed since the
            // last scan drop out, and so do files added by hand through addClass.
            clearClassesList();
            final IWorkspace workspace = ResourcesPlugin.getWorkspace();

            final IProject[] projects = workspace.getRoot().getProjects();
            if (projects != null)
            {
                for (final IProject p : projects)
                {
                    // isOpen is tested first because hasNature throws on closed projects; an
                    // exception inside the loop is caught outside it, so projects after the
                    // failing one are not added.
                    if (p.isOpen() && p.hasNature("cern.fesa.plugin.core.fesaClassProjectNature"))
                    {
                        // get the fesa class file location inside the project
                        final IFile f = p.getFolder("src").getFile(p.getName() + ".design");
                        // add class to list
                        addClass(f);

                        LOGGER.trace("FESA class project {} added to list of FESA class projects.", f.getName());
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Get the list of fesa classes available in workspace
     * 
     */
    public Set<DesignClass> findLocalClasses()
    {
        final Set<DesignClass> set = new HashSet<>();
        try
        {
            DesignClass design;

            // Always rescans, unlike the methods that take a refresh flag.
            findLocalClassProjects();

            for (final IFile f : getClasses())
            {
                try
                {
                    final FesaDocument fesaDoc = PluginUtils.toFesaDocument(f);
                    // A file that yields no document is skipped without a log entry.
                    if (fesaDoc != null)
                    {
                        final FesaEntity entity = fesaDoc.read();
                        // The cast assumes the design parses to a DesignClass; any other entity
                        // raises ClassCastException, caught below, so only that file is skipped.
                        design = (DesignClass) entity;
                        set.add(design);
                    }
                }
                catch (final Exception e)
                {
                    LOGGER.error(e.getMessage());
                }
            }
        }
        catch (final Exception e)
        {
            LOGGER.error(e.getMessage());
        }

        return set;
    }

    /**
     * Find the fesa classes belonging to a deploy unit
     * 
     */
    public Set<IFile> findDesignClassesForDeployUnit(final DeployUnit deployUnit, final boolean refresh)
    {
        if (refresh)
        {
            findLocalClassProjects();
        }
        final Set<IFile> classes = new HashSet<>();
        String duName = "";
        try
        {
            duName = deployUnit.getName();

            // Every file is parsed from disk on each call, so cost grows with the number of class
            // projects.
            for (final IFile file : this.listClasses)
            {
                final DesignClass fesaClass;
                try
                {
                    fesaClass = readClassFile(file);
                }
                catch (final Exception e)
                {
                    // An unreadable file is logged and skipped via continue, so one bad design
                    // does not stop matching the others.
                    LOGGER.error("Error reading class of deploy-unit " + duName, e);
                    continue;
                }

                // Matches the header name against the class name read from inside the file, not
                // the project name; a header named "A" picks up any design whose class is named
                // "A", whatever its project is called.
                for (final DesignClassHeader c : deployUnit.getClasses())
                {
                    if (c.getName().equals(fesaClass.getName()))
                    {
                        // add class to list
                        classes.add(file);
                    }
                }
            }
        }
        catch (final Exception e)
        {
            // Covers failures from the deploy unit itself, such as getName or getClasses; duName
            // stays empty if getName threw, and the files matched so far are still returned.
            LOGGER.error("Error reading class of deploy-unit " + duName, e);
        }
        return classes;

    }

    /**
     * Finds the fesa classes belonging to a deploy unit
     * 
     */
    public Set<IFile> findDesignClassesByDeployUnitName(final String deployUnitName, final boolean refresh)
            throws FesaException
    {

        // The same refresh flag drives both the deploy-unit lookup and the class rescan in
        // findDesignClassesForDeployUnit.
        final DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

        final IFile deployUnitFile = deployUnitFinder.findDeployUnitByName(deployUnitName, refresh);
        if (deployUnitFile == null)
        {
            throw new FesaException("Deploy-unit " + deployUnitName + " is not an open project of the workspace");
        }
        final DeployUnit deployUnit = DeployUnitFinder.readDeployUnitFile(deployUnitFile);

        return findDesignClassesForDeployUnit(deployUnit, refresh);
    }

    /**
     * Searches in listClasses for the given design class
     * 
     */
    public IFile findDesignClassByName(final String className, final boolean refresh)
    {

        if (refresh)
        {
            findLocalClassProjects();
        }
        try
        {
            for (final IFile file : this.listClasses)
            {

                final String name = file.getProject().getName();
                // Compares the project name, not the class name inside the file; the first match
                // in set order is returned, and null when none matches or className is null, since
                // the resulting exception is caught below.
                if (className.equals(name))
                {
                    return file;
                }
            }
        }
        catch (final Exception e)
        {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * Read a class file
     * 
     */
    public static DesignClass readClassFile(final IFile file) throws FesaException
    {
        // Reads through the file's local filesystem location; a parsed entity that is not a
        // DesignClass, null included, ends in the FesaException below.
        final FesaDocument fd = new FesaDocument(file.getLocation().toFile());
        // Check if XML Resource is a Fesa Class file
        final FesaEntity entity = fd.read();

        if (entity instanceof DesignClass)
        {
            return (DesignClass) entity;
        }
        throw new FesaException("File " + file.getLocation().toString() + " is not a FESA class file");
    }
}
