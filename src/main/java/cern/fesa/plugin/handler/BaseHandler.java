package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains operations common to more than one handler.
 * 
 */
public abstract class BaseHandler extends AbstractHandler {

    /**
     * Shared by the retrieval helpers below. Subclasses declare their own logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHandler.class);

    /**
     * Retrieves the projects which have been selected, or the project of the file in the active editor.
     * 
     * @param event
     *            the event to check
     * @return the projects selected, or empty if none.
     */
    protected List<IProject> retrieveProjects(final ExecutionEvent event) {

        // Only SWT Event triggers are handled. For any other trigger this returns an empty list.
        List<IProject> projects = new ArrayList<IProject>();
        Object trigger = event.getTrigger();

        if (trigger instanceof Event) {
            Event ev = (Event) trigger;
            if (ev.widget instanceof MenuItem) {
                IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
                // Selected files are mapped to their project, and folders and other resources are
                // dropped. Duplicates are not removed, so two files of one project add that
                // project twice.
                List<?> resources = IDE.computeSelectedResources(selection);
                for (Object o : resources) {
                    if (o instanceof IProject) {
                        projects.add((IProject) o);
                    } else if (o instanceof IFile) {
                        IProject project = ((IFile) o).getProject();
                        if (project != null) {
                            projects.add(project);
                        }
                    }
                }
            } else {
                // A trigger that is not a menu item, such as a key binding, falls back to the
                // active editor. That editor must be open on a workspace file, or the cast throws.
                IEditorPart editor = HandlerUtil.getActiveEditor(event);
                IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
                projects.add(input.getFile().getProject());
            }
        }

        if (projects.isEmpty()) {
            LOGGER.info("No projects could be retrieved");
        }
        return projects;
    }

    /**
     * Retrieves the FESA files from the selection or active editor.
     * 
     * @param event
     *            the event to check
     * @return the list of selected FESA files or empty if none
     */
    protected List<IFile> retrieveFesaFiles(final ExecutionEvent event) {
        // Dirty editors are saved first. If the user cancels the save, this returns an empty list
        // and callers do nothing.
        List<IFile> files = retrieveFesaFilesNonCheck(event);
        return ensureFileSaved(files);
    }

    /**
     * Retrieves all the instances from the selection or active editor.
     * 
     * @param event
     *            the event to check
     * @return the list of all instances or empty if none
     */
    protected List<IFile> retrieveInstances(final ExecutionEvent event) {
        List<IFile> files = retrieveInstancesNonCheck(event);
        return ensureFileSaved(files);
    }

    /**
     * Retrieves the FESA files (or instances) from the selection or active editor.
     * 
     * @param event
     *            the event to check
     * @return the list of selected FESA files or empty if none
     */
    private List<IFile> retrieveFesaFilesNonCheck(final ExecutionEvent event) {
        List<IFile> files = new ArrayList<IFile>();
        Object trigger = event.getTrigger();

        if (trigger instanceof Event) {
            Event ev = (Event) trigger;
            if (ev.widget instanceof MenuItem) {
                IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
                // Unlike retrieveProjects, this uses the raw selection elements without adapting
                // them. Only IFile and IProject elements are kept.
                for (Object o : selection.toList()) {
                    if (o instanceof IFile) {
                        files.add((IFile) o);
                    } else if (o instanceof IProject) {
                        IProject project = (IProject) o;
                        try {
                            // A project stands for its main FESA file. The handle is returned
                            // whether or not the file exists on disk.
                            files.add(retriveFesaFileFromProject(project));
                        } catch (CoreException e) {
                            // A project whose nature cannot be read or is unsupported is logged
                            // and skipped. The other selected elements are still collected.
                            LOGGER.error("Could not retrieve project nature for {}", project.getName());
                        } catch (FesaException e) {
                            LOGGER.error("Project nature not supported for {}", project.getName());
                        }
                    }
                }
            } else {
                IEditorPart editor = HandlerUtil.getActiveEditor(event);
                IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
                files.add(input.getFile());
            }
        }
        return files;
    }

    /**
     * Retrieves all the instances from the selection or active editor. This is done by taking the deploy units in the
     * selection and looking in their src/test folder, and by taking the selected instance files directly.
     * 
     * @param event
     *            the event to check
     * @return the list of selected instances or empty if none
     */
    private List<IFile> retrieveInstancesNonCheck(final ExecutionEvent event) {
        List<IFile> files = retrieveFesaFilesNonCheck(event);
        List<IFile> instances = new ArrayList<IFile>();

        for (IFile f : files) {
            String fileName = f.getName();
            if (fileName.endsWith(".deploy")) {
                IProject p = f.getProject();
                IFolder testFolder = p.getFolder("src").getFolder("test");
                try {
                    for (IResource resource : testFolder.members()) {
                        if (resource instanceof IFolder) {
                            IFolder instanceFolder = (IFolder) resource;

                            if (instanceFolder.getFile(resource.getName() + "Timing.xml").exists()) {
                                for (IResource subMember : instanceFolder.members()) {
                                    if (subMember.getName().endsWith(".instance")) {
                                        instances.add((IFile) subMember);
                                    }
                                }
                            }
                        }
                    }
                } catch (CoreException e) {
                    // If src/test or one of its folders cannot be listed, the rest of that deploy
                    // unit is skipped. Instances already found stay in the list.
                    continue;
                }
            } else if (fileName.endsWith(".instance")) {
                instances.add(f);
            }
        }
        return instances;
    }

    /**
     * Retrieves the FESA file associated to a FESA project.
     * 
     * @param project
     *            the FESA project
     * @return the file
     * @throws FesaException
     *             if the project's nature is not supported
     * @throws CoreException
     *             is the project nature cannot be retrieved
     */
    private IFile retriveFesaFileFromProject(final IProject project) throws FesaException, CoreException {

        // The class nature is checked first, so it wins if a project has both natures. For project
        // "Foo" this gives src/Foo.design, or src/Foo.deploy for a deploy unit.
        if (project.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
            return project.getFolder("src").getFile(
                    project.getName() + ".design");
        } else if (project.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
            return project.getFolder("src").getFile(
                    project.getName() + ".deploy");
        } else {
            throw new FesaException();
        }
    }

    /**
     * Ensures that all editors referred to by the files list are saved to disk.
     * 
     * @param files
     *            a list of files with potentially open editors
     * @return the files if all editors are saved, an empty list otherwise
     */
    private List<IFile> ensureFileSaved(final List<IFile> files) {
        // With confirm set to true the user is asked before saving. A false result means the save
        // was cancelled, and then nothing is returned, so no command runs on stale files.
        if (IDE.saveAllEditors(files.toArray(new IResource[files.size()]), true)) {
            return files;
        } else {
            return Collections.emptyList();
        }
    }
}
