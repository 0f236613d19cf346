/*
 * Creates subsets for each selected FESA document. Each file is validated through the inherited
 * isValid with a one-unit sub-monitor. A valid document is read, and the synchronizer for its FESA
 * version generates the subsets. When that returns a non-null result, the whole project is
 * refreshed so the output under the project's subset folder becomes visible. Invalid files and
 * exceptions are recorded in failures and folded into the returned status, and the work is locked
 * with the project rule.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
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

/**
 * This class is the job doing the subset creation operation.
 */
public class SubsetCreationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubsetCreationJob.class);

    private static final String JOB_NAME = "FESA subset creation job";

    /**
     * Creates an instance of the job for creating subsets.
     * 
     * @param fesaFiles the list of class to process.
     */
    public SubsetCreationJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            // The progress label is built once and reused as the sub-task prefix for every file.
            String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + "subset";
            // Two lines are needed : one for validation and one for synchronization
            monitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
                    // Consumes one unit; the worked(1) after the try consumes the second, whatever
                    // the outcome.
                    if (isValid(f, fesaDocument, new SubProgressMonitor(monitor, 1))) {
                        monitor.subTask(syncMessage + " " + fileName);
                        FesaEntity entity = fesaDocument.read();
                        Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
                        // A null result is neither logged nor treated as a failure, and the
                        // project is then not refreshed.
                        if (synchronizer.synchronizeSubsets(fesaDocument) != null) {
                            LOGGER.info("Subset(s) for {} are created in {}.", f.getName(),
                                f.getProject().getLocation().toOSString() + File.separator + "subset");
                            // Update project
                            f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                        }
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Any exception, including one from reading or synchronizing, is recorded and
                    // the loop continues with the next file.
                    failures.put(f, e);
                }
                monitor.worked(1);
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
