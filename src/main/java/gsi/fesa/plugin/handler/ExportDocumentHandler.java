/*
 * Command handler that passes the FESA files of the event to a single ExportDocumentJob and
 * schedules it in the background with an error report on failure; an empty file list starts
 * nothing.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ExportDocumentJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

public class ExportDocumentHandler extends BaseHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			ExportDocumentJob job = new ExportDocumentJob(fesaFiles);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}
		return null;
	}

}
