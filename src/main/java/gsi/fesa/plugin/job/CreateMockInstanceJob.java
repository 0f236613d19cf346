/*
 * Runs a workspace job that validates each given FESA document, reads its entity and asks the
 * Synchronizer picked for the entity's FESA version to build a mock instance document, then
 * refreshes the project. Invalid documents and thrown exceptions are recorded per file in the
 * inherited failures store and the loop moves on. The job status comes from computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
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

public class CreateMockInstanceJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CreateMockInstanceJob.class);
	private static final String JOB_NAME = "FESA condition handling job";

	public CreateMockInstanceJob(List<IFile> fesaFiles)
	{
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException
	{
		try
		{
			final String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + "conditions";
			monitor.beginTask(syncMessage, fesaFiles.size() * 2);

			for (IFile f : fesaFiles)
			{
				final String fileName = f.getName();
				try
				{
					final FesaDocument d = new FesaDocument(f.getLocationURI());
						if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
						{
							monitor.subTask(syncMessage + " " + fileName);

							// The document is read only after it has passed validation, and the
							// FESA version of its entity selects the synchronizer from the factory
							// singleton.
							final FesaEntity entity = d.read();
							Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
							
							LOGGER.info("Create mock instance document for {}", d.getName());
							// A null result is not recorded as a failure; only the success log
							// line is left out.
							if (null != synchronizer.synchronizeMockInstance(d))
								LOGGER.info("Mock instance document for {} created.", d.getName());
							
							// A DEPTH_INFINITE refresh lets the workspace see a mock instance file
							// written on disk.
							f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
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
