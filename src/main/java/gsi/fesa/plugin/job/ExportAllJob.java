/*
 * Exports each given FESA document through exportAllToDatabase once per listed front-end name,
 * validating the document again before each export. Invalid documents and exceptions are recorded
 * per file, and the status comes from computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportAllJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportAllJob.class);
	private static String JOB_NAME = "FESA export class, deploy-unit, instance file job";
	/**
	 * Looked up once from the ServiceLocator when the class is initialised, and shared by all
	 * instances.
	 */
	private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

	private final List<String> fecs;

	public ExportAllJob(List<IFile> fesaFiles, List<String> fecs)
	{
		super(JOB_NAME, fesaFiles);
		this.fecs = fecs;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
	{
		try
		{
			final String message = Messages.get(Message.EXPORT_PROCESS);
			monitor.beginTask(message, fesaFiles.size() * 2);

			for (IFile f : fesaFiles)
			{
				// Each file and fec pair builds a fresh FesaDocument. With an empty fecs list
				// nothing is validated or exported, and only worked(1) is reported for the file.
				for (final String fec : fecs)
				{
					try
					{
						final FesaDocument d = new FesaDocument(f.getLocationURI());
						if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
						{
							monitor.subTask(message + " " + f.getName());
							// A false return is neither logged nor recorded as a failure.
							if (RELEASE_MANAGER.exportAllToDatabase(d, fec))
							{
								LOGGER.info("{} and its dependencies are exported to the database", f.getName());
							}
						}
						else
						{
							failures.put(f, invalidDocumentException(f));
						}
					}
					catch (Exception e)
					{
						failures.put(f, e);
					}
				}

				monitor.worked(1);
			}
			return computeReturnStatus();
		}
		finally
		{
			monitor.done();
		}
	}
}
