/*
 * Runs a workspace job over the given FESA files. For each file holding a design class of FESA
 * version 3.1.0 or later, it validates the document and drives the LabConditionUtils steps:
 * generate and check the condition XML, insert it or else update it in the database, and generate
 * the condition header. Invalid documents and per-file exceptions are recorded in the inherited
 * failures store, and the loop goes on. The status comes from computeReturnStatus once all files
 * are tried.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ConditionJob.class);
	private static final String JOB_NAME = "FESA condition handling job";

	public ConditionJob(List<IFile> fesaFiles)
	{
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException
	{
		try
		{
			final String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + "conditions";
			// Two units per file: one is handed to validation through a SubProgressMonitor and one
			// is reported by worked(1), so three files give six units.
			monitor.beginTask(syncMessage, fesaFiles.size() * 2);

			for (IFile f : fesaFiles)
			{
				final String fileName = f.getName();
				try
				{
					final FesaDocument d = new FesaDocument(f.getLocationURI());
					final FesaEntity entity = d.read();

					if (entity instanceof DesignClass)
					{
						// An older document, e.g. version 3.0.2, only logs an error. Nothing is
						// recorded as a failure, and files that are not design classes are skipped
						// silently.
						if (entity.getFesaVersion().greaterOrEqual(new Version(3, 1, 0)))
						{
							if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
							{
								monitor.subTask(syncMessage + " " + fileName);

								LOGGER.info("Generating condition xml file for {}.", fileName);
								// The later steps run only when generateConditionXML returns false
								// and checkConditionXML then returns true; otherwise only the
								// project refresh follows.
								if (!LabConditionUtils.generateConditionXML(d))
								{
									if (LabConditionUtils.checkConditionXML(d))
									{
										LOGGER.info("Inserting condition xml file for {} into database.", fileName);
										// A false result from the insert leads to an update of the
										// database entry instead, and the header is generated
										// after either path.
										if (!LabConditionUtils.insertConditionXMLintoDatabase(d))
										{
											LOGGER.info("Updating condition xml file for {} in database.", fileName);
											LabConditionUtils.updateConditionXMLinDatabase(d);
										}
										LOGGER.info("Generating condition header for {}.", fileName);
										LabConditionUtils.generateConditionHeader(d);
									}
								}
								// Refreshes the whole project so the workspace sees files written
								// on disk by the steps above.
								f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
							}
							else
							{
								failures.put(f, invalidDocumentException(f));
							}
						}
						else
						{
							LOGGER.error("GSI's conditions are supported from FESA3 3.1.0 on.");
						}
					}
				}
				catch (Exception e)
				{
					// Catching per file keeps one broken document from stopping the rest of the
					// batch.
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

	@Override
	protected ISchedulingRule createJobRule()
	{
		return fesaProjectRule();
	}

}
