/*
 * Starts the FESA Navigator in the background on whatever FESA files the command's selection
 * yields.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler launch the FESA Navigator.
 */
public class LaunchNavigatorHandler extends BaseHandler {

	/**
	 * Executes the navigator.
	 *
     * @param event the execution event
     */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		// There is no empty-selection check here, so a job is created and scheduled even for an
		// empty list.
		NavigatorJob job = new NavigatorJob(fesaFiles);
		ErrorReportDialog.openErrorReportOnFailure(job);
		job.schedule();
		return null;
	}

}
