package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Releases classes, deploy-units and instances to the delivery area and knows where released products are found.
 */
public interface ReleaseManager {

    /**
     * @return the folder holding the released classes
     */
    File getClassReleaseLocation();

    /**
     * @return the folder holding the released deploy-units
     */
    File getDeployUnitReleaseLocation();

    /**
     * @param cpu the target CPU
     * @return the folder holding the class binaries for the CPU
     */
    File getClassBinaryLocation(String cpu);

    /**
     * @param cpu the target CPU
     * @return the folder holding the deploy-unit binaries for the CPU
     */
    File getDeployUnitBinaryLocation(String cpu);

    /**
     * String counterparts of the File locations above; unlike those, the binary paths take no CPU
     * argument.
     */
    String getClassReleasePath();

    String getDeployUnitReleasePath();

    String getClassBinaryPath();

    String getDeployUnitBinaryPath();

    /**
     * Checks that the project can be released for the CPU.
     */
    boolean precheckRelease(File projectRoot, String cpu);

    /**
     * Releases a document for a CPU, optionally on one FEC (may be null).
     */
    void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage) throws FesaException;

    /**
     * Shortest release overload: only the document and CPU, with no FEC, build arguments or
     * RTusage flag.
     */
    void release(FesaDocument fesaDocument, String cpu) throws FesaException;

    /**
     * Releases a document for a CPU on several FECs.
     */
    void release(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage) throws FesaException;

    /**
     * Exports a document and everything it depends on to the database.
     *
     * @return true if the export succeeded
     */
    boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC);

    /**
     * Takes a list of CPU sets alongside the document list, plus a stage flag.
     */
    void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException;

    /**
     * Identifies the product by class name and version rather than by a FesaDocument.
     */
    void releaseBeans(String className, Version version) throws FesaException;

    /**
     * Copies the navigator file prepared for an instance to the release location.
     */
    void releaseNavigator(FesaDocument fesaDocument) throws FesaException;

    /**
     * @return true if the product with this name and version is released for the CPU
     */
    boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

    /**
     * Sorts the documents so that each comes after the ones it depends on.
     */
    SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments);

    /**
     * The environments one can release and export to.
     */
    List<ReleaseEnvironment> getReleaseEnvironments();

    /**
     * Current environment is mutable state of the manager, held until setCurrentReleaseEnvironment
     * replaces it.
     */
    ReleaseEnvironment getCurrentReleaseEnvironment();

    void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment);

}
