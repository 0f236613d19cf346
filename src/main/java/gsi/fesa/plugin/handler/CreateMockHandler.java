/*
 * Command handler that gathers the FESA files of the event through the inherited retrieveFesaFiles
 * and, when the list is not empty, schedules one CreateMockInstanceJob for all of them, with an
 * error report opened on failure.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.CreateMockInstanceJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateMockHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConditionHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		String originalDesignFile = "";
		// Only traces each file name; an empty list logs nothing and leads to no job.
		for (IFile f : fesaFiles) {
			originalDesignFile = f.getName();
			LOGGER.trace("Original FESA design file: " + originalDesignFile);
		}
		if (!fesaFiles.isEmpty()) {
			CreateMockInstanceJob job = new CreateMockInstanceJob(fesaFiles);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}
		return null;
	}

}
