/*
 * Builds FESA design classes and deploy units through CDT make targets, and builds each class's
 * local build dependencies first. For every given file the document is parsed. A design class is
 * built after its dependencies, and a deploy unit is built after every class it lists, together
 * with their dependencies. Each build validates the document, synchronizes it when needed, then
 * runs one make target per requested CPU, and it fails when CDT problem markers reach error
 * severity. Failures are stored per top-level file. The job holds the workspace root rule because
 * it also builds projects other than those of the given files.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildAllJob extends SynchronizationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildAllJob.class);

    private static final BuildManager BUILD_MANAGER = ServiceLocator.getService(BuildManager.class);

    private static final String JOB_NAME = "FESA build all job";

    /**
     * CPU names that are appended to the build target name, giving one make run per entry; an
     * empty list still validates and synchronizes but compiles nothing.
     */
    private final List<String> cpus;

    public BuildAllJob(final List<IFile> fesaFiles, final List<String> cpus) {
        super(JOB_NAME, fesaFiles);
        this.cpus = cpus;
    }

    @Override
    public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
        try {
            // The total is UNKNOWN because the number of builds depends on the dependency graph,
            // which is only discovered while walking it.
            monitor.beginTask(Messages.get(Message.BUILDING_PROCESS), IProgressMonitor.UNKNOWN);
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    // buildAll either returns true or throws, so this log line runs for every file
                    // whose whole build chain finished without an exception.
                    if (buildAll(f, d, monitor)) {
                        LOGGER.info("{} and all its dependencies were sucessfully built", f.getName());
                    }
                } catch (Exception e) {
                    // A failure anywhere in the dependency walk is recorded under the top-level
                    // file, and the rest of that file's builds are skipped.
                    failures.put(f, e);
                }
            }
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    private boolean buildAll(final IFile fesaFile, final FesaDocument fesaDocument, final IProgressMonitor monitor)
            throws FesaException, IOException, CoreException {
        IWorkspaceRoot workspaceRoot = fesaFile.getWorkspace().getRoot();
        FesaEntity entity = fesaDocument.read();
        if (entity instanceof DesignClass) {
            DesignClass designClass = (DesignClass) entity;
            buildClassAndDependencies(workspaceRoot, designClass.getHeader(), monitor);
        } else if (entity instanceof DeployUnit) {
            DeployUnit du = (DeployUnit) entity;
            List<DesignClassHeader> classHeaders = du.getClasses();
            // The listed classes are built in order, each with its dependencies, before the deploy
            // unit itself.
            for (DesignClassHeader h : classHeaders) {
                buildClassAndDependencies(workspaceRoot, h, monitor);
            }
            build(fesaFile, fesaDocument, monitor);
        } else {
            throw new FesaException("File " + fesaDocument + " is not a FESA deploy-unit.");
        }
        return true;
    }

    private void buildClassAndDependencies(IWorkspaceRoot workspaceRoot, Header header, IProgressMonitor monitor)
            throws FesaException, IOException, CoreException {
        File workspace;
        // Classes are looked up in the parent of the project that PluginUtils finds for the
        // header's name; when none is found, the Eclipse workspace root location is used.
        File projectRoot = PluginUtils.getWorkspaceProject(header.getName());
        if (projectRoot != null) {
            workspace = projectRoot.getParentFile();
        } else {
            workspace = workspaceRoot.getLocation().toFile();
        }
        FesaDocument classDocument =
                ClassProjectLocator.getLocalClass(workspace, header.getName(), header.getVersion());
        // A class with no local document is skipped silently: nothing is built for it and no
        // failure is recorded.
        if (classDocument != null) {
            DesignClass design = classDocument.read();
            IPath p = new Path(classDocument.getAbsolutePath());
            // The absolute path is mapped back to a workspace IFile so that build can reach the
            // class's Eclipse project.
            IFile classFile = workspaceRoot.getFileForLocation(p);
            List<DesignClassHeader> relationships = BUILD_MANAGER.getDirectBuildDependencies(design);
            // Dependencies are built depth first before the class itself, and nothing records
            // classes already visited, so a class reached through two paths is built twice.
            for (DesignClassHeader relation : relationships) {
                buildClassAndDependencies(workspaceRoot, relation, monitor);
            }
            build(classFile, classDocument, monitor);
        }
    }

    private void build(final IFile fesaFile, final FesaDocument fesaDocument, final IProgressMonitor monitor)
            throws FesaException, IOException, CoreException {
        File project = fesaDocument.getProjectPath();
        // Only a valid document is synchronized and built; an invalid one ends this file's build
        // with a FesaException.
        if (isValid(fesaFile, fesaDocument, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN))) {
            try {
                if (!fesaDocument.isSynchronized()) {
                    synchronize(fesaFile, fesaDocument, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
                }
            } catch (CoreException e) {
                // a failed synchronization does not prevent the build
            }
            for (String cpu : cpus) {
                monitor.subTask(Messages.get(Message.BUILDING_PROCESS) + project.getName() + ' ' + "CPU=" + cpu);
                try {
                    IProject eclipseProject = fesaFile.getProject();
                    // Make targets are configured on every CPU pass, before findTarget looks up
                    // the target for that CPU.
                    CDTProjectManager.configureMakeTargets(eclipseProject);
                    IMakeTargetManager tmgr = MakeCorePlugin.getDefault().getTargetManager();
                    // The name is the build manager's base target, a space, then the CPU, so a
                    // base "b" with CPU "c" looks up "b c".
                    String targetName = BUILD_MANAGER.getMakeTargetBuild() + " " + cpu;
                    IMakeTarget target = tmgr.findTarget(eclipseProject, targetName);
                    if (target != null) {
                        target.build(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
                        // The result is judged by CDT problem markers over the whole project; any
                        // marker of error severity or higher counts this CPU's build as failed.
                        int severity = eclipseProject.findMaxProblemSeverity("org.eclipse.cdt.core.problem",
                                true, IResource.DEPTH_INFINITE);
                        if (severity >= IMarker.SEVERITY_ERROR) {
                            throw new FesaException("Building " + project.getName() + " failed");
                        }
                    } else {
                        throw new FesaException(
                                "Could not find target " + targetName + " for " + project.getName());
                    }
                } catch (CoreException e) {
                    // A CoreException from configuring, finding or running the target is wrapped
                    // together with the project name.
                    throw new FesaException("Could not build " + project.getName(), e);
                }
            }
        } else {
            throw new FesaException(fesaFile.getName() + " is not valid");
        }
    }

    @Override
    protected ISchedulingRule createJobRule() {
        return workspaceRule();
    }
}
