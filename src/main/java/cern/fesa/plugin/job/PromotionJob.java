/*
 * Promotes each selected FESA instance document in turn, with one progress unit per file. For each
 * file the document fixer runs first and acts as a gate: only when its status is OK does the
 * instantiation manager promote the instance, and the fixer then runs again on the promoted
 * document. The parent folder is refreshed one level deep after each attempt. Files whose fix
 * fails, or whose processing throws, are recorded in the failures map that computeReturnStatus
 * reads.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job for instance promotion.
 */
public class PromotionJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(PromotionJob.class);

    private static final String JOB_NAME = "FESA Promotion Job";

    private static final DocumentFixer FIXER = ServiceLocator.getService(DocumentFixer.class);

    private static final InstantiationManager INSTANTIATION_MANAGER = ServiceLocator
            .getService(InstantiationManager.class);

    public PromotionJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.PROMOTE_INSTANCE_PROCESS);
            monitor.beginTask(message, fesaFiles.size());
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
                    // The fixer may change the document, and the status it returns decides whether
                    // promotion happens at all.
                    if (FIXER.fix(fesaDocument).isOk()) {
                        monitor.subTask(message + " " + f.getName());
                        INSTANTIATION_MANAGER.promoteInstance(fesaDocument);
                        // Second fixer pass on the promoted document; its status is not checked,
                        // so only an exception from it marks the file as failed.
                        FIXER.fix(fesaDocument);
                        LOGGER.info("{} is promoted.", f.getName());
                        LOGGER.info("Please synchronize the code to benefit from the changes.");
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                    // Update the project
                    f.getParent().refreshLocal(IResource.DEPTH_ONE, null);
                } catch (CoreException e) {
                    // no need to log
                } catch (Exception e) {
                    // Other exceptions, including those from the promotion itself, are recorded
                    // against the file, while a CoreException is caught above and leaves no entry.
                    failures.put(f, e);
                }
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
        // Computed after monitor.done, once every file in the list has been attempted.
        return computeReturnStatus();
    }

    @Override
    protected ISchedulingRule createJobRule() {
        // do not lock the whole code base use just the project
        return fesaProjectRule();
    }
}
