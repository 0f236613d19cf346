/*
 * Regenerates source code for FESA design classes and deploy units, then reloads the XML grammars
 * of loaded editor models across the workspace. Each file is read, and only design classes and
 * deploy units go through validation and synchronize, each step using a one-unit sub-monitor;
 * other entity kinds are skipped without a failure. synchronize runs the version-specific
 * synchronizer, reconfigures the CDT make targets and include paths, and refreshes the project.
 * After the loop, reloadDependencies runs once and clears and reloads the cached content-model
 * documents of every deploy unit and instance that has a loaded model.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.resource.FesaResourceVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.CMDocumentLoader;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.InferredGrammarBuildingCMDocumentLoader;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Job to perform validation and synchronization of the FESA class/deploy units files.
 */
public class SynchronizationJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationJob.class);

    private static final String JOB_NAME = "FESA synchronization job";

    /**
     * Creates an instance of the Synchronization job.
     * 
     * @param fesaFiles the list of resources to synchronize.
     */
    public SynchronizationJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    /**
     * 
     * Creates an instance of the Synchronization job.
     * 
     * @param jobName the name of the job.
     * @param fesaFiles the list of resources to synchronize.
     */
    public SynchronizationJob(String jobName, List<IFile> fesaFiles) {
        // Lets callers give the job its own name.
        super(jobName, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            // 2 steps are needed per execution : check the validity, synchronize
            monitor.beginTask(Messages.get(Message.SYNCHRONIZATION_PROCESS), fesaFiles.size() * 2 + 1);
            // The budget is two units per file plus one for the reload, e.g. 4 files give 9;
            // skipped entity kinds leave their two units unused.
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    FesaEntity entity = d.read();
                    // Other entity kinds are neither synchronized nor recorded as failures.
                    if ((entity instanceof DesignClass) || (entity instanceof DeployUnit)) {
                        if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                            // Runs only for a valid document, so an invalid one never consumes its
                            // second unit.
                            synchronize(f, d, new SubProgressMonitor(monitor, 1));
                            LOGGER.info("Source code for {} is synchronized", f.getName());
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                    }

                } catch (CoreException e) {
                    // A CoreException, such as one from the project refresh, is only logged and
                    // does not mark the file as failed.
                    LOGGER.warn("Could not refresh resources: {}", e.getMessage());
                } catch (Exception e) {
                    failures.put(f, e);
                }
            }
            // Need to have latest definitions of Framework
            reloadDependencies(new SubProgressMonitor(monitor, 1));
            // A CoreException from the reload leaves the method before this status is computed.
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    /**
     * Synchronizes the generated source for the selected file.
     * 
     * @param fesaFile the fesa file used for synchronization
     * @param fesaDocument the fesa document associated to the fesaFile.
     * @param monitor the monitor for the classes synchronizer.
     * @throws FesaException when something went wrong.
     */
    protected void synchronize(IFile fesaFile, FesaDocument fesaDocument, IProgressMonitor monitor) throws FesaException,
            CoreException {
        // A null monitor is replaced so that callers may pass none.
        IProgressMonitor mon = monitor;
        if (mon == null) {
            mon = new NullProgressMonitor();
        }
        try {
            mon.beginTask(Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + fesaFile.getName(), 1);
            IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
            FesaEntity entity = fesaDocument.read();
            // Get synchronizer for version.
            boolean localCompile = prefs.getBoolean("IS_LOCAL_RESOURCES")
                    && prefs.getBoolean("IS_LOCAL_FRAMEWORK");
            // localCompile is true only when both the local-resources and local-framework
            // preferences are set; the synchronizer is picked by the FESA version stored in the
            // document.
            Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
            synchronizer.synchronize(fesaDocument, localCompile);
            IProject p = fesaFile.getProject();
            // Reconfigure project
            CDTProjectManager.configureMakeTargets(p);
            // Make targets are configured before include paths, both after the synchronizer has
            // written the sources, and the refresh that follows makes the generated files visible
            // in the workspace.
            CDTProjectManager.configureIncludes(p);
            // Update dir
            p.refreshLocal(IResource.DEPTH_INFINITE, null);
            mon.worked(1);
        } finally {
            mon.done();
        }
    }

    /**
     * Cleans all models in memory so the new FESA framework can be loaded.
     * 
     * @param monitor the progress monitor associated to the job.
     */
    @SuppressWarnings("restriction")
    private void reloadDependencies(IProgressMonitor monitor) throws CoreException {
        // A null monitor is replaced, as in synchronize.
        IProgressMonitor mon = monitor;
        if (mon == null) {
            mon = new NullProgressMonitor();
        }
        try {
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            FesaResourceVisitor visitor = new FesaResourceVisitor();
            // Visits every resource under the workspace root and collects deploy units and
            // instances; design classes are not in the reload list.
            workspaceRoot.accept(visitor);
            List<IFile> filesToReload = new ArrayList<IFile>(visitor.getDeployUnits());
            filesToReload.addAll(visitor.getInstances());
            mon.beginTask(Messages.get(Message.RELOAD_DEPENDENCIES_PROCESS), filesToReload.size());
            for (IFile f : filesToReload) {
                mon.subTask(Messages.get(Message.RELOAD_DEPENDENCIES_PROCESS) + " " + f.getName());
                // Returns null when no model is loaded for the file, so such a file costs nothing
                // beyond its progress unit.
                IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(f);
                if (model != null) {
                    ModelQuery modelQuery = null;
                    try {
                        modelQuery = ModelQueryUtil.getModelQuery(model);
                    } finally {
                        // The read reference is released as soon as the model query is obtained,
                        // even if getModelQuery throws.
                        model.releaseFromRead();
                    }
                    Document domDocument = ((IDOMModel) model).getDocument();
                    if (modelQuery != null && modelQuery.getCMDocumentManager() != null) {
                        // Clearing the cache first makes the loader resolve grammars afresh
                        // instead of reusing cached ones, e.g. after the framework definitions
                        // change.
                        modelQuery.getCMDocumentManager().getCMDocumentCache().clear();
                        CMDocumentLoader loader = new InferredGrammarBuildingCMDocumentLoader(domDocument, modelQuery);
                        loader.loadCMDocuments();
                    }
                }
                mon.worked(1);
            }
        } finally {
            mon.done();
        }
    }

    @Override
    protected ISchedulingRule createJobRule() {
        // The reload visits the whole workspace root, so this job takes the workspace rule rather
        // than the project rule.
        return workspaceRule();
    }
}
