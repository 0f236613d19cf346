/*
 * Exports each given, valid FESA document to the database for the x86_64 target, unless its lab
 * state is operational and it is not an instantiation class; in that case it logs why a manual
 * export is refused. Invalid documents and exceptions are recorded per file. Refused or
 * unsuccessful exports are only logged, so they do not show up in the failures used alongside
 * computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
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

public class ExportDocumentJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportDocumentJob.class);
	private static String JOB_NAME = "FESA export document job";
	private static final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);

	public ExportDocumentJob(List<IFile> fesaFiles)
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
					final FesaDocument d = new FesaDocument(f.getLocationURI());
					if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
					{
						monitor.subTask(message + " " + f.getName());

						// check, if we are only allowed to export instances
						String state = LabUtils.determineFESADocumentState(d);
						
						// The state is checked before the entity type. An operational
						// instantiation document is still exported, an operational design class or
						// deploy unit is refused with a message, and operational documents of
						// other entity types are skipped silently.
						if (state.equals("operational") && !d.isInstantiationClass())
						{
							FesaEntity e = d.read();
							if (e instanceof DesignClass)
							{
								LOGGER.error("{} is operational and can not be exported to the database manually."
										+ "\nThe database export is included in the FESA class release procedure.", f.getName());
							}
							else if (e instanceof DeployUnit)
							{
								LOGGER.error("{} is operational and can not be exported to the database manually."
										+ "\nThe database export is included in the FESA deploy-unit release procedure.", f.getName());
							}
						}
						else if (DATA_BASE_MANAGER.export(d, "x86_64"))
						{
							LOGGER.info("{} is exported to the database.", f.getName());
						}
						else
						{
							LOGGER.error("{} could NOT be exported to the database.", f.getName());
						}
					}
					else
					{
						failures.put(f, invalidDocumentException(f));
					}
				}
				catch (Exception e)
				{
					// This also catches errors from determining the state or reading the entity.
					failures.put(f, e);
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
