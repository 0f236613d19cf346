/*
 * Generates HTML documentation for each given FESA file that the inherited isValid check accepts,
 * using the synchronizer chosen by the file's FESA version, and opens the result in the Eclipse
 * web browser editor. Each file has two progress units: one spent on validation and one added
 * after the file is processed. Invalid documents and exceptions are stored in failures per file,
 * so the loop always reaches every file. The rule covers the projects of the given files because
 * their docs folders are refreshed.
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
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLDocumentationSynchronizationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTMLDocumentationSynchronizationJob.class);
    private static final String JOB_NAME = "FESA html documentation synchronization job";

    public HTMLDocumentationSynchronizationJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " html";
            monitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
                        monitor.subTask(syncMessage + " " + fileName);
                        // The document is parsed only to read its FESA version, which selects the
                        // synchronizer.
                        FesaEntity entity = d.read();
                        final Synchronizer synchronizer = SynchronizerFactory.getInstance()
                                .getSynchronizer(entity.getFesaVersion());
                        File htmlDoc = synchronizer.synchronizeHTMLDocumentation(d);
                        LOGGER.info("HTML documentation for {} is synchronized", f.getName());
                        IFolder docFolder = f.getProject().getFolder("docs");
                        // Refreshed to full depth before opening, so the generated HTML file
                        // exists as a workspace resource when the editor input is built.
                        docFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
                        // A null result skips the editor, but the file still counts as
                        // synchronized; when a file is returned, only its name is used, and it is
                        // looked up inside docs rather than by its full path.
                        if (htmlDoc != null) {
                            openInEditor(docFolder.getFile(htmlDoc.getName()), "org.eclipse.ui.browser.editor");
                        }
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
