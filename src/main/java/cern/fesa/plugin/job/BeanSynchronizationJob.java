/*
 * Regenerates the Java beans of each given FESA document with the default synchronizer, but only
 * for documents that the inherited isValid check accepts. Each file gets two progress units: one
 * used inside isValid through a SubProgressMonitor, and one added after the file is handled.
 * Rejected documents are recorded with invalidDocumentException, and exceptions from any step are
 * recorded too, so one bad file does not stop the rest. The job is scheduled under a rule over the
 * projects of the given files, because it refreshes those whole projects.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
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

public class BeanSynchronizationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(BeanSynchronizationJob.class);
    private static final String JOB_NAME = "FESA bean synchronization job";

    public BeanSynchronizationJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " beans";
            // Two units per file, one for validation and one for the synchronization step, so
            // three files make a total of six.
            monitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
                        monitor.subTask(syncMessage + " " + fileName);
                        // Unlike the documentation jobs, the synchronizer here does not depend on
                        // the document's FESA version.
                        final Synchronizer synchronizer = SynchronizerFactory.getInstance().getDefaultSynchronizer();
                        synchronizer.synchronizeBeans(d);
                        LOGGER.info("Java beans for {} are synchronized", f.getName());
                        // The whole project is refreshed from disk, so the workspace sees every
                        // file the synchronizer changed; this is why the job rule covers projects
                        // and not just the files.
                        f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }
                monitor.worked(WORK_UNIT);
            }
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
}
