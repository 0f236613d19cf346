package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

/**
 * Access to the repository holding the class and deploy-unit projects.
 */
public interface RepositoryManager {

    /**
     * @return the repository location of the projects of this type
     */
    String getProjectsRepositoryLocation(ProjectType projType) throws FesaException;

    /**
     * Exists when anything is found at the project's trunk location.
     */
    boolean doesProjectExist(String projectName, ProjectType projectType) throws FesaException;

    /**
     * Takes a full repository URL instead of a project name and type.
     */
    boolean doesProjectExist(String url) throws FesaException;

    boolean doesTagExist(String projectName, ProjectType projectType, Version version) throws FesaException;

    void deleteTag(String projectName, ProjectType projectType, Version version, String commitMessage) throws FesaException;

    boolean isProjectWorkingCopy(File projectRoot) throws FesaException;

    /**
     * @return the name of the branch the project is checked out from, or null if it is not a branch
     */
    String getProjectBranch(File projectRoot) throws FesaException;

    boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException;

    /**
     * @return the files of the project that are not committed, relative to the project root
     */
    List<File> projectStatus(File projectRoot) throws FesaException;

    /**
     * Imports the project into the repository and makes the project folder a working copy of it.
     *
     * @param createLayout true to import the whole project, false to import only its folder
     */
    void shareProject(File projectRoot, ProjectType projectType, boolean createLayout) throws FesaException;

    void checkout(String url, File destination) throws FesaException;

    /**
     * With recursive false, only the path and its direct children are committed.
     */
    void commit(File path, String commitMessage, boolean recursive) throws FesaException;

    /**
     * Schedules files for addition to the repository.
     */
    void add(File... files) throws FesaException;

    /**
     * True only if svn:ignore of the root contains every entry of getDefaultSVNIgnore().
     */
    boolean isIgnoreConfigured(File projectRoot) throws FesaException;

    /**
     * Same as the two-argument form with getDefaultSVNIgnore().
     */
    void configureIgnore(File projectRoot) throws FesaException;

    void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException;

    void connect() throws FesaException;

    void checkCredential(String userName, String password) throws FesaException;

    /**
     * Drops the connection; the next operation reconnects.
     */
    void resetConnection();

    void configureXMLMIMEFileType(File projectRoot) throws FesaException;

    String getDefaultSVNIgnore();

    /**
     * May return null when no beans repository exists.
     */
    String getBeansRepositoryLocation();

    boolean isUserAuthenticated(String projectName);

}
