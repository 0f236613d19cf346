package cern.fesa.plugin.job;

import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job used to update, release and launch the navigators of FESA instances.
 * 
 * By default, this job launches the navigator. It is possible to override the {@link #launch}
 * parameter when this job is instantiated.
 */
public class NavigatorJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorJob.class);

    private static final String JOB_NAME = "FESA navigator job";

    private static final NavigatorManager NAVIGATOR_MANAGER = ServiceLocator
            .getService(NavigatorManager.class);
    
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

    /**
     * When true, the navigator is launched after it is prepared, and after it is released if that
     * was requested.
     */
    private final boolean launch;
    
    /**
     * When true, the navigator is released before any launch.
     */
    private final boolean release;

    /**
     * Creates an instance of the navigator job.
     * 
     * @param instances list of FESA documents to process.
     */
    public NavigatorJob(List<IFile> instances) {
        // Defaults: launch the navigator, do not release it.
        this(instances, true, false);
    }

    /**
     * Creates an instance of the navigator job.
     * 
     * @param instances list of FESA documents to process.
     * @param launch whether the navigator should be launched.
     * @param release whether the navigator should be released automatically.
     */
    public NavigatorJob(List<IFile> instances, boolean launch, boolean release) {
        super(JOB_NAME, instances);
        this.launch = launch;
        this.release = release;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.LAUNCH_NAVIGATOR_PROCESS);
            // two units per FESA instance: one for the validation, one for the processing.
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocation().toFile());
                    if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                        monitor.subTask(message + " " + f.getName());
                        // Steps run in a fixed order: prepare, then optional release, then
                        // optional launch. A released or launched navigator is therefore always
                        // the freshly prepared one. An exception in any step skips the later steps
                        // for that file only.
                        NAVIGATOR_MANAGER.prepare(d);
                        LOGGER.info("Navigator updated for {}", f.getName());
                        if (release) {
                            RELEASE_MANAGER.releaseNavigator(d);
                            LOGGER.info("Navigator released for {}", f.getName());
                        }
                        if (launch) {
                            NAVIGATOR_MANAGER.launch(d);
                            LOGGER.info("Navigator launched for {}", f.getName());
                        }
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }
                // Counts the processing unit even for invalid or failed files, so the total stays
                // two per file.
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
