/*
 * Builds FESA projects with make after fixing, validating and synchronizing their design
 * documents, and works out which CPUs a set of entities can be built for. buildAll reads a
 * deploy-unit document and, for each class it lists, builds that class's dependencies depth-first
 * before the class itself; the deploy unit is built last. synchronizeAndBuild is the shared last
 * step: it fixes and validates the document, synchronizes it when needed, then runs make in the
 * project directory. CPU compatibility is checked at each step through getCompatibleCpus when the
 * shared VersionManager enables it. Thread count, build options, make targets and the CPU list
 * come from setters, and afterPropertiesSet records the configured thread count as the default.
 */
package cern.fesa.control.build;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class BuildManager implements InitializingBean
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildManager.class);

    /**
     * Pieces of the make command assembled in build: with 4 threads, options "-k" and CPU "x86_64"
     * the command is "make -j4 -k CPU=x86_64".
     */
    private static final String BUILD_COMMAND = "make ";
    private static final String PARALLEL_BUILD_OPTION = "-j";
    private static final String CPU_PARAMETER = " CPU=";

    protected static final DocumentFixer DOCUMENT_FIXER = ServiceLocator
            .getService(DocumentFixer.class);
    protected static final VersionManager VERSION_MANAGER = ServiceLocator
            .getService(VersionManager.class);
    private static Validator VALIDATOR = new Validator();

    /**
     * Version threshold for direct build dependencies: entities at 2.3.0 or later take them from
     * compositions, earlier ones from relationships.
     */
    private final Version ASSOCIATION_CODE_SELF_GENERATED = Version.createVersionNoCheck(2, 3, 0);

    /**
     * Comma-separated CPU names, split by getCpuList; it must be set before getCpuList or
     * getCompatibleCpus is used.
     */
    private String cpus;
    /**
     * Snapshot of numberOfThreads taken in afterPropertiesSet, so later calls to
     * setNumberOfThreads leave it unchanged.
     */
    private int defaultNumberOfThreads;
    private int numberOfThreads;
    private String buildOptions;
    private String makeTargetClean;
    private String makeTargetBuild;

    public void setCpus(String cpus)
    {
	this.cpus = cpus;
    }

    public void setBuildOptions(String buildOptions)
    {
	this.buildOptions = buildOptions;
    }

    public String[] getCpuList()
    {
	// No trimming is done, so "a, b" yields "a" and " b".
	return this.cpus.split(",");
    }

    public void setNumberOfThreads(int numberOfThreads)
    {
	this.numberOfThreads = numberOfThreads;
    }

    public int getNumberOfThreads()
    {
	return this.numberOfThreads;
    }

    public int getDefaultNumberOfThreads()
    {
	return this.defaultNumberOfThreads;
    }

    public String getBuildOptions()
    {
	return this.buildOptions;
    }

    public void setMakeTargetClean(String makeTargetClean)
    {
	this.makeTargetClean = makeTargetClean;
    }

    public String getMakeTargetClean()
    {
	return this.makeTargetClean;
    }

    public void setMakeTargetBuild(String makeTargetBuild)
    {
	this.makeTargetBuild = makeTargetBuild;
    }

    public String getMakeTargetBuild()
    {
	return this.makeTargetBuild;
    }

    /**
     * Fails only when the check is enabled and cpu is absent from the compatible set; an
     * unrestricted set is the configured CPU list, so a CPU outside that list also fails.
     */
    protected void checkCpuCompatibility(FesaEntity entity, String cpu) throws FesaException
    {
	if (VERSION_MANAGER.isCheckCpuCompatibility())
	{
	    CpuSet compatibleCpus = getCompatibleCpus(entity);

	    if (!compatibleCpus.containsCpu(cpu))
	    {
		throw new FesaException("FESA version " + entity.getFesaVersion() + " is not compatible with CPU "
			+ cpu);
	    }
	}
    }

    public void build(File project, String cpu) throws FesaException
    {
	try
	{
	    // IOException and InterruptedException from the process are rethrown as FesaException with
	    // the original as cause.
	    ProcessUtils.launchProcess(
		    BUILD_COMMAND + PARALLEL_BUILD_OPTION + numberOfThreads + " " + buildOptions + CPU_PARAMETER + cpu,
		    project);
	}
	catch (IOException | InterruptedException e)
	{
	    throw new FesaException(e.getMessage(), e);
	}
    }

    public void buildAll(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException
    {
	FesaEntity entity = fesaDocument.read();

	checkCpuCompatibility(entity, cpu);

	// Class projects are looked up in the deploy unit's workspace, which is the parent of its
	// project directory.
	File workspaceRoot = fesaDocument.getProjectPath().getParentFile();

	// Only deploy units are accepted here; any other entity type ends in a FesaException.
	if (entity instanceof DeployUnit)
	{
	    DeployUnit du = (DeployUnit) entity;
	    List<DesignClassHeader> classHeaders = du.getClasses();

	    // There is no record of classes already built, so a class reached through several headers
	    // is synchronized and built once per occurrence.
	    for (DesignClassHeader h : classHeaders)
	    {
		buildClassAndDependencies(workspaceRoot, h, cpu, localCompile);
	    }

	    synchronizeAndBuild(fesaDocument, cpu, localCompile);
	}
	else
	{
	    throw new FesaException("File " + fesaDocument + " does not exist.");
	}
    }

    public void buildClassAndDependencies(File workspaceRoot, DesignClassHeader header, String cpu, boolean localCompile)
	    throws FesaException
    {
	// Only local class projects are used here; a class that cannot be found locally stops the
	// whole build.
	FesaDocument classDocument = ClassProjectLocator.getLocalClass(workspaceRoot, header.getName(),
		header.getVersion());

	if (classDocument == null)
	{
	    throw new FesaException(String.format("Local class not present (or not accessible): %s %s", header.getName(),
		    header.getVersion()));
	}

	DesignClass design = (DesignClass) classDocument.read();
	checkCpuCompatibility(design, cpu);

	// Dependencies are built before the class itself, depth-first, in the order
	// getDirectBuildDependencies returns them.
	List<DesignClassHeader> relationships = getDirectBuildDependencies(design);

	for (DesignClassHeader relation : relationships)
	{
	    buildClassAndDependencies(workspaceRoot, relation, cpu, localCompile);
	}

	synchronizeAndBuild(classDocument, cpu, localCompile);
    }

    public void synchronizeAndBuild(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException
    {
	// Fixing runs before validation; if fixing fails, its single error takes the place of the
	// validation result.
	DocumentFixer.FixResult result = DOCUMENT_FIXER.fix(fesaDocument);

	List<FesaDocumentError> errors;

	if (result.isOk())
	{
	    errors = VALIDATOR.validate(fesaDocument, false);
	}
	else
	{
	    errors = Collections.singletonList(result.error);
	}

	// Errors are printed whether or not the build then stops.
	Validator.printErrors(errors);

	if (Validator.containsError(errors))
	{
	    throw new FesaException("'" + fesaDocument.getAbsolutePath() + "' is not valid.");
	}

	// The CPU check is repeated here so that callers entering directly through this method are
	// checked too.
	FesaEntity entity = fesaDocument.read();
	checkCpuCompatibility(entity, cpu);

	if (!fesaDocument.isSynchronized())
	{
	    // The synchronizer is picked by the entity's FESA version; this step is skipped for
	    // documents already synchronized.
	    Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());

	    synchronizer.synchronize(fesaDocument, localCompile);
	}

	LOGGER.info("{} is synchronized", fesaDocument.getName());

	build(fesaDocument.getProjectPath(), cpu);
    }

    public List<DesignClassHeader> getDirectBuildDependencies(DesignClass design) throws FesaException
    {
	// Example: a class at 2.3.0 or 3.0.0 yields its compositions, while one at 2.2.x yields its
	// relationships.
	if (design.getFesaVersion().greaterOrEqual(ASSOCIATION_CODE_SELF_GENERATED))
	{
	    return design.getCompositions();
	}
	else
	{
	    return design.getRelationships();
	}
    }

    /**
     * Collects the transitive class dependencies of a class (its relationships, whatever its
     * version) or of a deploy unit (its classes). Each direct relation is followed by its
     * not-yet-seen dependencies; for A relating to B and B relating to C, the result for A is [B,
     * C]. Duplicates are detected with List.contains, and each recursive call starts its own list,
     * so shared subtrees are read again.
     */
    public List<DesignClassHeader> getDependencies(FesaDocument document) throws FesaException
    {
	List<DesignClassHeader> dependencies = new LinkedList<>();
	FesaEntity entity = document.read();

	List<DesignClassHeader> relations;

	if (entity instanceof DesignClass)
	{
	    relations = ((DesignClass) entity).getRelationships();
	}
	else
	{
	    if (entity instanceof DeployUnit)
	    {
		relations = ((DeployUnit) entity).getClasses();
	    }
	    else
	    {
		throw new FesaException("Expected document " + document.getName()
			+ " to be a class design or a deploy unit.");
	    }
	}

	for (DesignClassHeader relation : relations)
	{
	    if (!dependencies.contains(relation))
	    {
		dependencies.add(relation);

		// The child is searched for next to the current document's project, through a lookup that
		// can also return released classes.
		FesaDocument childDocument = ClassProjectLocator.getClass(document.getProjectPath().getParentFile(),
			relation.getName(), relation.getVersion());

		if (childDocument == null)
		{
		    throw new FesaException("Unable to find local or released class: " + relation.getName() + " "
			    + relation.getVersion());
		}

		List<DesignClassHeader> childDeps = getDependencies(childDocument);

		for (DesignClassHeader childDep : childDeps)
		{
		    if (!dependencies.contains(childDep))
		    {
			dependencies.add(childDep);
		    }
		}
	    }
	}

	return dependencies;
    }

    /**
     * Result of getCompatibleCpus: the CPU names, plus whether the entities narrowed the set below
     * the union of their supported CPUs.
     */
    public static class CpuSet
    {
	public String[] cpus;
	public boolean restricted;

	public boolean containsCpu(String cpu)
	{
	    // Linear, exact, case-sensitive match.
	    for (String c : cpus)
	    {
		if (c.equals(cpu))
		{
		    return true;
		}
	    }

	    return false;
	}
    }

    /**
     * Return the CPUs supported by the FesaEntity <code>entity</code>
     * 
     * @param entity
     *            the FesaEntity from which the compatible CPUs will be retrieved
     * @return a CpuSet containing the CPUs' names supported by <code>entity</code>
     */
    public CpuSet getCompatibleCpus(FesaEntity entity)
    {
	List<FesaEntity> entities = new ArrayList<>(1);
	entities.add(entity);
	return getCompatibleCpus(entities);
    }

    /**
     * Return the CPUs supported by the list of FesaEntity <code>fesaEntities</code>
     * 
     * @param fesaEntities
     *            the list of FesaEntity from which the compatible CPUs list will be computed
     * @return a CpuSet containing the CPUs' names supported by all the entities in the list
     */
    public CpuSet getCompatibleCpus(List<FesaEntity> fesaEntities)
    {
	CpuSet result = new CpuSet();

	// When the check is disabled, the configured CPU list is returned unrestricted.
	VersionManager versionManager = ServiceLocator.getService(VersionManager.class);

	if (!versionManager.isCheckCpuCompatibility())
	{
	    result.cpus = getCpuList();
	    result.restricted = false;
	    return result;
	}

	Set<String> fullCpuSet = new TreeSet<>();

	/*
	 * this TreeSet intersects the compatible CPUs set between the entities in the list. if an entity is incompatible
	 * with a CPU, the CPU will not be kept in the set. the reverseOrder puts Cc in front of C.
	 */
	Set<String> finalCpuSet = new TreeSet<>(Collections.reverseOrder());

	for (FesaEntity fesaEntity : fesaEntities)
	{
	    try
	    {
		FwkVersion fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());
		Set<String> compatibleCpus = fwkVersion.getCompatibleCpus();

		fullCpuSet.addAll(compatibleCpus);

		// While the intersection is empty it is filled with this entity's CPUs; otherwise it is
		// narrowed to those this entity also supports.
		if (finalCpuSet.isEmpty())
		{
		    finalCpuSet.addAll(compatibleCpus);
		}
		else
		{
		    finalCpuSet.retainAll(compatibleCpus);
		}
	    }
	    catch (FesaException e)
	    {
		// An entity whose framework version cannot be resolved is skipped and neither adds nor
		// removes CPUs.
		LOGGER.error("Cannot retrieve compatible platforms for the entity: " + fesaEntity);
	    }
	}
	
	// Example: A supports {x, y} and B supports {y, z}; the union has 3 entries and the
	// intersection {y} has 1, so the result is restricted to ["y"]. Identical sets, or an empty
	// entity list, give an unrestricted result carrying the configured list.
	result.restricted = (fullCpuSet.size() != finalCpuSet.size());

	if (!result.restricted)
	{
	    result.cpus = getCpuList();
	}
	else
	{
	    result.cpus = finalCpuSet.toArray(new String[finalCpuSet.size()]);
	}

	return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
	// The Spring container calls this after the setters, so the injected thread count becomes the
	// default.
	defaultNumberOfThreads = numberOfThreads;
    }
}
