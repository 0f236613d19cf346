/*
 * Works out the release and binary directories from two configured roots and releases FESA
 * projects by running make in each project's directory with fixed release flags plus a CPU flag.
 * setReleaseLocation and setBinaryLocation must be called before any path getter. Without them the
 * getters turn a null root into a string starting with "null", or new File throws
 * NullPointerException. releaseNavigator copies a prepared per-FEC zip into the deploy-unit
 * release tree. sortForRelease wraps documents in DependencyContainer objects, ranks them and
 * orders them in a TreeSet.
 */
package cern.fesa.control.release;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReleaseManager implements ReleaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);
    /**
     * Space-separated make variables; releaseCpuParam adds " CPU=<cpu>" with its own leading
     * space, so the two strings join directly.
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";
    /**
     * Relative subdirectory ending in "/", so the path getters can append it straight to a root
     * that already ends in a separator.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";
    private ResourceLocator resourceLocator;
    private String releaseLocation;
    private String binaryLocation;

    public void setResourceLocator(final ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Only stored and returned in this class; nothing here reads these environments.
     */
    protected List<ReleaseEnvironment> releaseEnvironments;

    protected ReleaseEnvironment currentReleaseEnvironment;

    public void setReleaseEnvironments(final List<ReleaseEnvironment> releaseEnvironments) {
        this.releaseEnvironments = releaseEnvironments;
    }

    public void setCurrentReleaseEnvironment(final ReleaseEnvironment releaseEnvironment) {
        this.currentReleaseEnvironment = releaseEnvironment;
    }

    public List<ReleaseEnvironment> getReleaseEnvironments() {
        return this.releaseEnvironments;
    }

    private static final String ZIP_EXTENSION = ".zip";

    public DefaultReleaseManager() {
    }

    public void setReleaseLocation(final String releaseLocation) {
        this.releaseLocation = releaseLocation;
        // The root is made to end in the platform separator: "/opt/rel" becomes "/opt/rel/", so
        // getClassReleasePath gives "/opt/rel/fesa-class/". A null argument is stored first and
        // then throws NullPointerException at endsWith.
        if (!releaseLocation.endsWith(File.separator)) {
            this.releaseLocation = this.releaseLocation + File.separator;
        }
    }

    public void setBinaryLocation(final String binaryLocation) {
        this.binaryLocation = binaryLocation;
        // Same normalisation as the release root, so getClassBinaryPath can concatenate without
        // adding a separator.
        if (!binaryLocation.endsWith(File.separator)) {
            this.binaryLocation = this.binaryLocation + File.separator;
        }
    }

    /**
     * Returns true for every project and CPU without looking at either.
     */
    public boolean precheckRelease(final File projectRoot, final String cpu) {
        return true;
    }

    @Override
    public File getClassReleaseLocation() {
        final File relLoc = new File(releaseLocation);
        // new File resolves the child against the root, giving the directory that
        // getClassReleasePath names as a string.
        return new File(relLoc, CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitReleaseLocation() {
        final File relLoc = new File(releaseLocation);
        return new File(relLoc, DEPLOY_LOCATION);
    }

    /**
     * Throws in this class; isReleased calls this for class projects, so there the exception
     * reaches the caller.
     */
    @Override
    public File getClassBinaryLocation(final String cpu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDeployUnitBinaryLocation(final String cpu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClassReleasePath() {
        // Plain concatenation; it relies on setReleaseLocation having added the trailing
        // separator.
        return releaseLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitReleasePath() {
        return releaseLocation + DEPLOY_LOCATION;
    }

    @Override
    public String getClassBinaryPath() {
        return binaryLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitBinaryPath() {
        return binaryLocation + DEPLOY_LOCATION;
    }

    @Override
    public void release(final FesaDocument fesaDocument, final String cpu, final String buildArguments, final String fec, final boolean RTusage) throws FesaException {
        LOGGER.debug("Releasing {} for CPU {} on FEC {}", fesaDocument, cpu, fec);
        try {
            final File project = fesaDocument.getProjectPath();
            // Builds the command from the CPU: for "x86_64" it is "make SKIP_SVN_SYNC_CHECK=1
            // SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO CPU=x86_64", run in the project directory.
            // Any exception from locating the project or launching the process is wrapped in a
            // FesaException naming the document, CPU and FEC.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), project);
        } catch (Exception e) {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
        }

    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException {
        // NOTE: will be child specific
    }

    /**
     * Reports false for every document and FEC.
     */
    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC) {
        // NOTE: will be child specific
        return false;
    }

    @Override
    public void release(final FesaDocument fesaDocument, final String cpu, final List<String> fecs, final boolean RTusage) throws FesaException {
        // NOTE: will be child specific

    }

    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseBeans(String className, Version version) throws FesaException {
        // NOTE: will be child specific
        throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
    }

    @Override
    public void releaseNavigator(final FesaDocument fesaDocument) throws FesaException {
        // The document's parent directory is taken as the FEC directory, and the zip must carry
        // that directory's name, for example FEC1/FEC1.zip.
        final File fec = fesaDocument.getParentFile();
        final File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // The deploy-unit name is the directory three levels above the FEC directory: for
        // /w/DU1/a/b/FEC1 it is DU1. A missing ancestor makes getParentFile return null, and this
        // line then throws NullPointerException.
        final String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        final String fecName = fec.getName();
        final String instanceName = fesaDocument.getName();

        if (zipFile.exists()) {

            final File destRoot = getDeployUnitReleaseLocation();
            // FEC and instance names are joined with no separator. FEC1 and inst give
            // fecs/DU1/FEC1inst.zip under the deploy-unit release directory.
            final File dest = new File(destRoot, "fecs/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
            // The fecs/<du> directories are created first; if they cannot be created, the failure
            // shows up as the copy's exception.
            dest.getParentFile().mkdirs();
            try {
                LOGGER.debug("copy {} to {}", zipFile, dest);
                // REPLACE_EXISTING lets a repeated release overwrite the zip left by an earlier
                // one.
                Files.copy(zipFile.toPath(), dest.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
            }
        } else {
            // A missing zip means the preparation step has not produced it, so nothing is copied.
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }
    }

    @Override
    public boolean isReleased(final String name, final Version version, final ProjectType type, final String cpu) throws FesaException {
        final File location;
        // Only class and deploy-unit projects have a binary location. The entity counts as
        // released when <location>/<name>/<version string> exists as a file or directory.
        if (type == ProjectType.CLASS_PROJECT) {
            location = getClassBinaryLocation(cpu);
        } else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
            location = getDeployUnitBinaryLocation(cpu);
        } else {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }

        final File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }
    
    @Override
    public SortedSet<DependencyContainer> sortForRelease(final List<FesaDocument> fesaDocuments) {
        // Each DependencyContainer reads its document when it is built, so this loop parses every
        // document once.
        final List<DependencyContainer> containers = new ArrayList<>();
        for (final FesaDocument d : fesaDocuments) {
            containers.add(new DependencyContainer(d));
        }
        // rank must finish before the TreeSet is filled, because compareTo uses the ranks. The set
        // keeps a single entry for elements that compare as zero, such as two deploy units with
        // the same project name.
        final SortedSet<DependencyContainer> result = new TreeSet<>(DependencyContainer.rank(containers));
        return result;
    }

    protected String releaseParams(final String cpu) {
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }

    /**
     * For cpu "x86_64" this returns " CPU=x86_64", with the leading space that separates it from
     * RELEASE_PARAMS.
     */
    protected String releaseCpuParam(final String cpu) {
        final StringBuilder sb = new StringBuilder();
        sb.append(" CPU=").append(cpu);
        return sb.toString();
    }

    public ReleaseEnvironment getCurrentReleaseEnvironment() {
        return currentReleaseEnvironment;
    }

}
