/*
 * Exports the FESA files selected when the command runs by scheduling one background export job.
 * An empty selection does nothing, and a selection containing a DEV version is refused with only a
 * log entry, so no job is created.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class ExportHandler
 */
public class ExportHandler extends BaseHandler {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportHandler.class);

	/**
	 * Executes the export command
	 *
     * @param event the execution event
     */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			if (!PluginUtils.containsDEVversion(fesaFiles)) {
				ExportJob job = new ExportJob(fesaFiles);
				// The failure report hook is attached before schedule() so it is in place before
				// the job can start running.
				ErrorReportDialog.openErrorReportOnFailure(job);
				job.schedule();
			} else {
				LOGGER.error("DEV versions may not be exported to the database.");
			}
		}
		return null;
	}

}
