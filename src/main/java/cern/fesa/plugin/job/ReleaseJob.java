/*
 * Validates a list of FESA workspace files and then releases each one for every selected CPU
 * through a release manager obtained from the service locator. runInWorkspace first wraps the
 * files and orders them by compilation dependency, then runs a validation pass over every document
 * and CPU, recording problems in the inherited failures map keyed by file. The release pass runs
 * only if that pass leaves the status OK, and it walks the same order. The FEC list picks one of
 * three release paths: several FECs, a single FEC with make arguments, or no FEC.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.release.DependencyContainer;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job for validating the list of files and then releasing it.
 */
public class ReleaseJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseJob.class);

    private static final String JOB_NAME = "FESA release job";

    /**
     * Looked up once when the class loads and shared by every job instance.
     */
    protected static final ReleaseManager RELEASE_MANAGER = ServiceLocator
            .getService(ReleaseManager.class);

    /**
     * Every document is validated and released once per entry in this list.
     */
    protected final List<String> cpus;

    /**
     * Null or empty selects release without a FEC, one entry selects the single-FEC path, more
     * than one selects the multi-FEC path.
     */
    private final List<String> fecs;

    /**
     * Passed unchanged to every release call.
     */
    private boolean RTusage;
    
    /**
     * Internal class used to order in release order.
     */
    private class EclipseContainer extends DependencyContainer {

        /**
         * Kept beside the parsed document so that, after ranking, failures and log lines can still
         * refer to the workspace file.
         */
        public final IFile fesaFile;

        /**
         * Parses the document from the file's local filesystem location, so the file must resolve
         * to a real path; the superclass uses the document for dependency ranking.
         */
        public EclipseContainer(IFile fesaFile) {
            super(new FesaDocument(fesaFile.getLocation().toFile()));
            this.fesaFile = fesaFile;
        }
    }

    public ReleaseJob(List<IFile> fesaFiles, List<String> cpus,  List<String> fecs, boolean RTusage) {
        super(JOB_NAME, fesaFiles);
        this.cpus = cpus;
        this.fecs = fecs;
        this.RTusage = RTusage;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            // Ordering happens before the progress task starts, so a parse error while building
            // containers escapes this method without reaching the failures map.
            SortedSet<EclipseContainer> sortedDocuments = sortForRelease();
            // Each step is done several times
            String message = Messages.get(Message.RELEASE_PROCESS);
            // Budgets one unit per file and CPU for each of the two passes; for example, 3 files
            // and 2 CPUs give 3 × 2 × 2 = 12 units.
            monitor.beginTask(message, fesaFiles.size() * cpus.size() * 2);
            // Check that all entries are valid
            checkValidFesaDocuments(sortedDocuments, monitor);
            // Proceed if nothing wrong happened 
            if (computeReturnStatus() ==  Status.OK_STATUS) {
                // Any failure recorded during validation blocks the whole release, not just the
                // release of the failing file.
                releaseValidDocuments(sortedDocuments, monitor);
            }
            // Computed again so that failures added during the release pass are reflected in the
            // returned status.
            return computeReturnStatus();
        } finally {
            // Runs in the finally block, so the monitor is closed even when validation or release
            // throws.
            monitor.done();
        }
    }

    /**
     * Checks if all the documents pass the validation process. If any error occurs then the failures
     * attribute is set with failed entries.
     * 
     * @param sortedDocuments the list of documents to check, this list must be ordered.
     * @param monitor the progress monitor.
     */
    private void checkValidFesaDocuments(SortedSet<EclipseContainer> sortedDocuments, IProgressMonitor monitor) {
        // Iterates in ranked order; the CPU is used only in the log line here, so the same check
        // is repeated once per CPU.
        for (EclipseContainer c : sortedDocuments) {
            FesaDocument d = c.fesaDocument;
            for (String cpu : cpus) {
                IFile f = c.fesaFile;
                try {
                    // Each check gets a one-unit sub-monitor in addition to the worked(1) call
                    // after it.
                    if (isValid(f, d, new SubProgressMonitor(monitor, 1) )) {
                        LOGGER.info("{} is valid for cpu {}", f.getName(), cpu);
                    } else {
                        LOGGER.error("Invalid document");
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Any exception is recorded for the file instead of stopping the loop, so the
                    // remaining documents and CPUs are still checked.
                    failures.put(f, e);
                }
                monitor.worked(1);
            }
        }
    }

    /**
     * Builds and release each document of the list.
     * 
     * @param sortedDocuments the list of documents, the order of the list is the building order.
     * @param monitor the progress monitor.
     */
    private void releaseValidDocuments(SortedSet<EclipseContainer> sortedDocuments, IProgressMonitor monitor) {
      // Ranked order means a document is released only after the documents it depends on.
      for (EclipseContainer c : sortedDocuments) {
        if (fecs != null && !fecs.isEmpty()) {
            if (fecs.size() > 1) {
                // All FECs are handed to the release manager in one call per CPU, with no make
                // arguments.
                for (String cpu : cpus) {
                    IFile f = c.fesaFile;
                    FesaDocument d = c.fesaDocument;
                    try {
                        // The document is validated again right before release, not only during
                        // the first pass.
                        if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                            String message = Messages.get(Message.RELEASE_PROCESS);
                            monitor.subTask(new StringBuilder(message)
                                    .append(" ").append(f.getName())
                                    .append(" CPU=").append(cpu)
                                    .append(" for several FECs.").toString());
                            RELEASE_MANAGER.release(d, cpu, fecs, RTusage);
                            LOGGER.info("{} is released for cpu {} on several FECs", f.getName(), cpu);
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                    } catch (Exception e) {
                        // The error is stored and the loop moves on to the next CPU, so one failed
                        // release does not stop the others.
                        failures.put(f, e);
                        LOGGER.error("{} was NOT released for cpu {} on several FECs.", f.getName(), cpu);
                    }
                    monitor.worked(1);
                }
            } else if (fecs.size() == 1) {
                // Single-FEC path: like the no-FEC path, but the one FEC name is passed to the
                // release call.
                for (String cpu : cpus) {
                    IFile f = c.fesaFile;
                    FesaDocument d = c.fesaDocument;
                    try {
                        if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                            String message = Messages.get(Message.RELEASE_PROCESS);
                            monitor.subTask(new StringBuilder(message)
                                    .append(" ").append(f.getName())
                                    .append(" CPU=").append(cpu)
                                    .append(" for FEC ")
                                    .append(fecs.get(0)).toString());
                            // Need the make arguments to avoid changing makefiles
                            String buildArguments = null;
                            // The make-target arguments come from the CDT project owning the
                            // document, chosen per CPU.
                            IProject project = PluginUtils.getProject(d);
                            if (project != null) {
                                buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
                            } else {
                                LOGGER.warn(new StringBuilder("Unable to find project corresponding to ")
                                        .append(d.getAbsolutePath()).toString());
                            }
                            // This also catches the missing-project case above, because the
                            // arguments stay null there.
                            if (buildArguments == null) {
                                LOGGER.warn(new StringBuilder("Unable to get build arguments for ")
                                        .append(d.getAbsolutePath()).toString());
                            }
                            // Release still goes ahead with null arguments; the two warnings above
                            // are the only trace that they were missing.
                            RELEASE_MANAGER.release(d, cpu, buildArguments, fecs.get(0), RTusage);
                            LOGGER.info("{} is released for cpu {} on {}.", new Object[] { f.getName(), cpu, fecs.get(0) });
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                    } catch (Exception e) {
                        failures.put(f, e);
                        // Reads fecs.get(0), which is safe here because this branch runs only when
                        // the list has exactly one entry.
                        LOGGER.error("{} was NOT released for cpu {} on {}.", new Object[] { f.getName(), cpu, fecs.get(0) });
                    }
                    monitor.worked(1);
                }
            }


        } else {
            // No-FEC path, used when the FEC list is null or empty.
            for (String cpu : cpus) {
                IFile f = c.fesaFile;
                FesaDocument d = c.fesaDocument;
                try {
                    if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                        String message = Messages.get(Message.RELEASE_PROCESS);
                        monitor.subTask(new StringBuilder(message)
                                .append(" ").append(f.getName())
                                .append(" CPU=").append(cpu).toString());
                        // Need the make arguments to avoid changing makefiles
                        String buildArguments = null;
                        IProject project = PluginUtils.getProject(d);
                        if (project != null) {
                            // Same argument lookup as the single-FEC path; a missing project or
                            // missing arguments only produce warnings.
                            buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
                        } else {
                            LOGGER.warn(new StringBuilder("Unable to find project corresponding to ")
                                    .append(d.getAbsolutePath()).toString());
                        }
                        if (buildArguments == null) {
                            LOGGER.warn(new StringBuilder("Unable to get build arguments for ")
                                    .append(d.getAbsolutePath()).toString());
                        }
                        // A null FEC argument marks this release as not tied to any front-end
                        // computer.
                        RELEASE_MANAGER.release(d, cpu, buildArguments, null,RTusage);
                        LOGGER.info("{} is released for cpu {}.", f.getName(), cpu);
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Recorded against the file, so a document that fails for one CPU makes the
                    // final status non-OK even if other CPUs succeed.
                    failures.put(f, e);
                    LOGGER.error("{} was NOT released for cpu {}.", f.getName(), cpu);
                }
                monitor.worked(1);
            }
        }
      }
    }

    /**
     * Generates an ordered set of document according to compilation dependencies.
     * 
     * @return an ordered set of document according to compilation dependencies.
     */
    private SortedSet<EclipseContainer> sortForRelease() {
        // Each container parses its file right away, so every document is read once here and then
        // reused by both passes.
        List<EclipseContainer> containers = new ArrayList<EclipseContainer>();
        for (IFile f : fesaFiles) {
            containers.add(new EclipseContainer(f));
        }
        // The TreeSet keeps the containers' own ordering from the ranked list, and containers that
        // compare as equal collapse into a single entry.
        return new TreeSet<EclipseContainer>(DependencyContainer.rank(containers));
    }
}
