/*
 * Exports each given FESA document to the database, choosing the call by the entity read from it.
 * Design classes are validated first and exported for x86_64, deploy units are exported for x86_64
 * without validation, and instantiation classes use the export call without a platform. Other
 * entity types are skipped, while exceptions and invalid design classes are recorded per file.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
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

public class ExportSubsetJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportSubsetJob.class);

	private static String JOB_NAME = "FESA export subset job";
	private static final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);

	public ExportSubsetJob(List<IFile> fesaFiles)
	{
		super(JOB_NAME, fesaFiles);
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
				try
				{
					FesaDocument d = new FesaDocument(f.getLocationURI());
					// Reading happens before validation, so a document that cannot be read fails
					// here and is recorded by the catch below.
					FesaEntity e = d.read();
					if (e instanceof DesignClass)
					{
						if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
						{
							monitor.subTask(message + " " + f.getName());
							// The export result is ignored, and the info line is logged after any
							// export that returns normally.
							DATA_BASE_MANAGER.export(d, "x86_64");
							LOGGER.info("{} is exported", f.getName());

						}
						else
						{
							failures.put(f, invalidDocumentException(f));
						}
					}
					else if (e instanceof DeployUnit)
					{
						DATA_BASE_MANAGER.export(d, "x86_64");
						LOGGER.info("{} is exported", f.getName());
					}
					else if (e instanceof InstantiationClass)
					{
						DATA_BASE_MANAGER.export(d);
						LOGGER.info("{} is exported", f.getName());
					}
				}
				catch (Exception e)
				{
					failures.put(f, e);
				}

				// Documents that are not design classes never create a sub-monitor, so they
				// contribute only this unit.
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
