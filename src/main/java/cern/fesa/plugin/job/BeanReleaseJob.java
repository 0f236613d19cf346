/*
 * Releases the Java beans of each given FESA design document through the ReleaseManager service,
 * one file at a time. Each file is parsed, and its class name and version are passed to
 * releaseBeans. Any exception is stored in failures so the remaining files are still processed.
 * Progress advances one unit per file whether or not that file succeeded.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There is no createJobRule override, so this job runs with the base class's null rule.
 */
public class BeanReleaseJob extends BaseJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(BeanReleaseJob.class);
    private static final String JOB_NAME = "FESA bean release job";
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

    public BeanReleaseJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String releaseMessage = Messages.get(Message.RELEASE_PROCESS) + " Beans";
            // One unit per file, matching the single worked call in each pass of the loop.
            monitor.beginTask(releaseMessage, fesaFiles.size());
            for (IFile f : fesaFiles) {
                try {
                    monitor.subTask(releaseMessage + " " + f.getName());
                    // Assigning the result to DesignClass casts the parsed entity, so a document
                    // that holds another entity type throws here and is recorded as a failure.
                    DesignClass cl = new FesaDocument(f.getLocationURI()).read();
                    RELEASE_MANAGER.releaseBeans(cl.getName(), cl.getVersion());
                    LOGGER.info("Java beans for {} are released", f.getName());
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
}
