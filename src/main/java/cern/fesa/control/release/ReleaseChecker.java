package cern.fesa.control.release;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solves "are all FESA documents specified ready to be released (simultaneously)"
 */
public class ReleaseChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseChecker.class);

    protected static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);

    protected static final Validator VALIDATOR = new Validator();

    protected static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

    protected static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    /**
     * Checks if given FESA projects can be released on given CPUs.
     *
     *
     * @param documents
     *            - list of FESA documents to be checked
     * @param cpus
     *            - a list of CPUs for which the check is to be done
     * @param problems
     *            - list which should be used to add problems found during release.
     * @param sortedDocumentsOut if not null the same {@link SortedSet} instance that was used to check the releases are passed back to the caller.
     * @return true if could be released
     */
    public boolean isReleasePossible(List<FesaDocument> documents, List<String> cpus, List<ReleaseProblem> problems, final SortedSet<DependencyContainer> sortedDocumentsOut) {

        // The release order comes from the release manager. Every later check walks this set in
        // that order, so "first document" below means first in release order.
        final SortedSet<DependencyContainer> sortedDocuments = RELEASE_MANAGER.sortForRelease(documents);

        // The caller's set is cleared and refilled before any check runs. The caller therefore
        // gets the order even when this method returns false.
        if (sortedDocumentsOut != null) {
            sortedDocumentsOut.clear();
            sortedDocumentsOut.addAll(sortedDocuments);
        }

        // The checks run in a fixed order and stop at the first failing step. Later steps are
        // skipped, so problems only holds findings up to that step.
        if (!checkValidity(sortedDocuments, problems)) {
            return false;
        }

        if (!checkNotAlreadyReleased(sortedDocuments, cpus, problems)) {
            return false;
        }

        if (!precheckAllDocuments(sortedDocuments, cpus, problems)) {
            return false;
        }

        if (!checkDocumentsInSameWorkspace(sortedDocuments, problems)) {
            return false;
        }

        if (!checkRelationAvailability(sortedDocuments, cpus, problems)) {
            return false;
        }

        if (!checkRepositoryState(sortedDocuments, problems)) {
            return false;
        }

        // A step can add problems and still return true, for example warnings or
        // LocalClassVersionNotUsed. This scan also covers entries the caller put in the list
        // beforehand. Any ERROR-level entry refuses the release.
        for (ReleaseProblem problem : problems) {
            if (problem.getLevel() == ReleaseProblem.Level.ERROR) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fixer runs before validation and may change the document. Validation only happens when
     * the fix succeeds. Otherwise the single fix error is returned in place of validation results.
     */
    public List<FesaDocumentError> isValid(FesaDocument doc) {
        DocumentFixer.FixResult result = DOCUMENT_FIXER.fix(doc);
        if (result.isOk()) {
            return VALIDATOR.validate(doc, false);
        } else {
            return Collections.singletonList(result.error);
        }
    }

    /**
     * Unlike the other checks, this one does not stop early. Every document is validated, and one
     * InvalidDocument is added per failing document.
     */
    public boolean checkValidity(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
        boolean allValid = true;
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            List<FesaDocumentError> docErrors = isValid(fesaDocument);
            if (Validator.containsError(docErrors)) {
                allValid = false;
                problems.add(new InvalidDocument(fesaDocument));
            }
        }
        return allValid;
    }

    /**
     * The project type is derived from the document kind and passed to isReleased. Any other kind
     * is an ERROR. The check stops at the first document and CPU pair that is already released, or
     * at the first read failure.
     */
    private boolean checkNotAlreadyReleased(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            ProjectType pt;
            if (fesaDocument.isDesignClass()) {
                pt = ProjectType.CLASS_PROJECT;
            } else if (fesaDocument.isDeployUnit()) {
                pt = ProjectType.DEPLOY_UNIT_PROJECT;
            } else {
                problems.add(// should never happen
                        new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument, "Expected document " + fesaDocument.getName() + " to be a class design or a deploy unit", null));
                return false;
            }
            try {
                FesaEntity entity = fesaDocument.read();
                for (String cpu : cpus) {
                    if (RELEASE_MANAGER.isReleased(entity.getName(), entity.getVersion(), pt, cpu)) {
                        problems.add(new AlreadyReleased(fesaDocument, cpu));
                        return false;
                    }
                }

            } catch (FesaException err) {
                LOGGER.error("Could not check release status for " + fesaDocument.getName(), err);
                problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument, "Could not check release status for " + fesaDocument.getName(), null));
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first failing document and CPU pair. An empty CPU list always passes.
     */
    public boolean precheckAllDocuments(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            for (String cpu : cpus) {
                if (!RELEASE_MANAGER.precheckRelease(fesaDocument.getProjectPath(), cpu)) {
                    problems.add(new PrecheckFailed(fesaDocument, cpu));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks if given FESA documents, are all in the same java workspace folder.
     *
     * @param sortedDocuments
     *            - an ordered set of documents. the order is assumed to be correct in the iteration.
     * @param problems
     *            - the list which any found problems will be added.
     * @return true if all in the same workspace.
     */
    public boolean checkDocumentsInSameWorkspace(
        SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
        // The workspace is the parent folder of the first project. Every other project must have
        // exactly the same parent. An empty or single-document set passes.
        File workspace = null;
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            // "find" the workspace folder:
            File currentProjectWorkspace = fesaDocument.getProjectPath().getParentFile();
            if (workspace == null) {
                workspace = currentProjectWorkspace;
            } else {
                if (!currentProjectWorkspace.equals(workspace)) {
                    problems.add(
                            new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null, "Not all fesa documents are in the same workspace.", null));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Associations only need a released class for the name and version, with no CPU given.
     * Compositions and deploy-unit classes must be released on every listed CPU. Dependencies that
     * are part of the batch skip both checks. A local version mismatch is recorded but does not
     * fail the check.
     */
    public boolean checkRelationAvailability(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
        try {
            File workspace = null;
            for (DependencyContainer dc : sortedDocuments) {
                FesaDocument fesaDocument = dc.fesaDocument;

                // The workspace is taken from the first document only. It is used to find local
                // copies of dependencies for all documents.
                if (workspace == null) {
                    workspace = fesaDocument.getProjectPath().getParentFile();
                }
                List<DesignClassHeader> dependencies;
                FesaEntity entity = fesaDocument.read();
                if (entity instanceof DesignClass) {
                    dependencies = ((DesignClass) entity).getCompositions();
                    // the associated classes are checked as well
                    List<DesignClassHeader> associatedClasses = ((DesignClass) entity).getAssociations();
                    for (DesignClassHeader dependency : associatedClasses) {
                        String depName = dependency.getName();
                        Version depVersion = dependency.getVersion();
                        boolean dependencyInReleaseBatch = containsDependency(sortedDocuments, dependency);
                        // checking if the dependency exists somewhere in official repository:
                        if (!dependencyInReleaseBatch) {
                            if (ClassProjectLocator.getReleasedClass(depName, depVersion) == null) {
                                problems.add(new UnsatisfiedDependency(fesaDocument, dependency, null));
                                return false;
                            }
                            FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, depName, null);
                            if (localClass != null) {
                                Version localVersion = localClass.read().getVersion();
                                if (!localVersion.equals(depVersion)) {
                                    problems.add(new LocalClassVersionNotUsed(fesaDocument, depName, depVersion, localVersion));
                                }
                            }
                        }
                    }

                } else if (entity instanceof DeployUnit) {
                    dependencies = ((DeployUnit) entity).getClasses();
                } else {
                    // should never happen
                    throw new FesaException("Expected document " + fesaDocument.getName() + " to be a class design or a deploy unit");
                }
                for (DesignClassHeader dependency : dependencies) {
                    String depName = dependency.getName();
                    Version depVersion = dependency.getVersion();
                    boolean dependencyInReleaseBatch = containsDependency(sortedDocuments, dependency);
                    /*
                     * checking if the dependency exists somewhere in official repository: if the dependency is part of
                     * sortedDocuments, it is ASSUMED that the user intends to release both the document and it's
                     * dependency, so it is assumed that they intend to also deploy the newly updated class.
                     */
                    if (!dependencyInReleaseBatch) {
                        for (String cpu : cpus) {
                            if (!ClassProjectLocator.isClassReleased(depName, depVersion, cpu)) {
                                problems.add(new UnsatisfiedDependency(fesaDocument, dependency, cpu));
                                return false;
                            }
                        }
                        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, depName, null);
                        if (localClass != null) {
                            Version localVersion = localClass.read().getVersion();
                            if (!localVersion.equals(depVersion)) {
                                problems.add(new LocalClassVersionNotUsed(fesaDocument, depName, depVersion, localVersion));
                            }
                        }
                    }
                }
            }
            return true;
        } catch (FesaException e) {
            LOGGER.error("Exception checking dependencies", e);
            problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null, "Exception checking dependencies: " + e.getMessage(), null));
            return false;
        }
    }

    /**
     * Checks whether all documents (projects) are on the repository
     *
     * @param sortedDocuments the {@link FesaDocument FESA documents} to be checked
     * @param problems the list which any found problems will be added.
     * @return {@code true} if all in the documents are on the repository; {@code false otherwise}.
     */
    public boolean checkProjectsOnRepository(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
        // Stops at the first project that is not a working copy.
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            File project = fesaDocument.getProjectPath();
            try {
                boolean projectOnRepository = REPOSITORY_MANAGER.isProjectWorkingCopy(project);
                if (!projectOnRepository) {
                    problems.add(new ProjectNotOnRepository(fesaDocument));
                    return false;
                }
            } catch (FesaException fe) {
                LOGGER.error("Exception checking project status on repository", fe);
                problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null, "Exception checking project " + fesaDocument.getName() + " status on repository: " + fe.getMessage(), null));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether all required files (see
     * {@link RequiredReleaseFiles#isRequiredForRelease(File, String, ProjectType)}) are committed on the repository
     *
     * @param sortedDocuments the {@link FesaDocument FESA documents} to be checked
     * @param problems the list which any found problems will be added.
     * @return {@code true} if all required files are committed on the repository; {@code false otherwise}.
     */
    public boolean checkProjectsCommittedRequiredFiles(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            // The tag check runs first and may add its own warnings, either that the tag exists or
            // the branch name, even when nothing is uncommitted. Uncommitted required files only
            // block the release when no tag exists for the version.
            boolean tagExists = checkProjectTagsExistInRepository(fesaDocument, problems);
            File project = fesaDocument.getProjectPath();
            try {

                // The status list goes straight into filterRequiredFiles. That method throws a
                // RuntimeException on any absolute path, and this catch does not handle it.
                List<File> changes = REPOSITORY_MANAGER.projectStatus(project);

                List<File> requiredFiles = RequiredReleaseFiles.filterRequiredFiles(changes, fesaDocument.getProjectName(), fesaDocument.getProjectType());
                if (!requiredFiles.isEmpty() && !tagExists) {
                    StringBuilder fileNames = new StringBuilder();
                    for (File f : requiredFiles) {
                        fileNames.append("\n\t" + f.getName());
                    }
                    problems.add(new UncommittedFiles(fesaDocument, fileNames.toString()));
                    return false;
                }
            } catch (FesaException fe) {
                LOGGER.error("Exception checking local project files are committed on repository", fe);
                problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument, "Exception checking local project files are committed on repository " + fe.getMessage(),
                    null));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that all projects are on the repository and have their required files committed.
     *
     * @param sortedDocuments the {@link FesaDocument FESA documents} to be checked
     * @param problems the list which any found problems will be added.
     * @return {@code true} if check was ok; {@code false} otherwise
     */
    public boolean checkRepositoryState(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
        // The committed-files check only runs once every project is known to be a working copy.
        if (!checkProjectsOnRepository(sortedDocuments, problems)) {
            return false;
        }

        if (!checkProjectsCommittedRequiredFiles(sortedDocuments, problems)) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether a project tag exists on the repository. Only checks whether a tag exists but does not validate the
     * tag is correct, i.e. on it's revision. If no tag exists, the project branch is reported when there is one.
     *
     * @param fesaDocument the {@link FesaDocument} to be checked.
     * @param problems the list which any found problems will be added.
     * @return {@code true} if tag exists on the repository; {@code false} otherwise
     */
    public boolean checkProjectTagsExistInRepository(FesaDocument fesaDocument, List<ReleaseProblem> problems) {
        // The tag is looked up by project folder name, not document name. If the entity is neither
        // a class nor a deploy unit, tagExists stays false and only the branch is looked up. On a
        // repository error an ERROR is recorded and false is returned, so the caller treats it as
        // "no tag".
        File project = fesaDocument.getProjectPath();
        boolean tagExists = false;
        try {
            String branchName = null;
            FesaEntity fesaEntity = fesaDocument.read();
            Version version = fesaEntity.getVersion();
            if (fesaEntity instanceof DesignClass) {
                tagExists = REPOSITORY_MANAGER.doesTagExist(project.getName(), ProjectType.CLASS_PROJECT, version);
            } else if (fesaEntity instanceof DeployUnit) {
                tagExists = REPOSITORY_MANAGER.doesTagExist(project.getName(), ProjectType.DEPLOY_UNIT_PROJECT, version);
            }

            if (tagExists) {
                problems.add(new TagAlreadyExists(fesaDocument, version.toString()));
            } else {
                branchName = REPOSITORY_MANAGER.getProjectBranch(project);
            }

            if (branchName != null) {
                problems.add(new ProjectReleaseBranch(fesaDocument, branchName));
            }

        } catch (FesaException fe) {
            LOGGER.error("Exception checking project tag on repository ", fe);
            problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument, "Exception checking project tag on repository " + fe.getMessage(), null));
        }

        return tagExists;
    }

    /**
     * Only class documents can match, and both name and version must be equal. Every document is
     * read on each call, so the cost grows with batch size times the number of dependencies. Read
     * failures propagate to the caller.
     */
    private boolean containsDependency(SortedSet<DependencyContainer> sortedDocuments, DesignClassHeader designClass) throws FesaException {
        for (DependencyContainer dc : sortedDocuments) {
            FesaDocument fesaDocument = dc.fesaDocument;
            FesaEntity entity = fesaDocument.read();
            if (entity instanceof DesignClass) {
                if (entity.getName().equals(designClass.getName()) && entity.getVersion().equals(designClass.getVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

}
