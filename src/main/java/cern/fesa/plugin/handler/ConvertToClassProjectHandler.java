/*
 * Turns each selected project, or the project of the active editor's file, into a FESA class
 * project. Each project gets the class nature, then its CDT settings. Its .project and .cproject
 * files are then added to the repository if it is a working copy, and its root is refreshed.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.ClassProjectNature;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler converts a folder or project to a FESA class project.
 * 
 */
public class ConvertToClassProjectHandler extends ConvertToFesaProject {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConvertToClassProjectHandler.class);

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        for (IProject project : retrieveProjects(event)) {
            try {
                ClassProjectNature.convertToClassNature(project, null);
                CDTProjectManager.configureCDTSettings(project);
                shareEclipseProjectSettings(project);
                project.refreshLocal(IResource.DEPTH_ONE, null);
            } catch (CoreException | BuildException | FesaException e) {
                LOGGER.error("Could not convert project {} to class project", project.getName());
            }
        }
        return null;
    }
}
