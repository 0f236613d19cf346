/*
 * Finds FESA design classes on disk, either as projects in a local workspace or as versions under
 * the release area returned by the ReleaseManager service. Local classes live at
 * <workspace>/<class>/src/<class>.design. Released ones live at
 * <release>/<class>/<version>/<class>.design, with compiled output under a per-CPU binary
 * location. getClass ties the two lookups together by trying the workspace first and the release
 * area second. Each lookup returns null when nothing matches, so callers must check the result.
 */
package cern.fesa.control.resource;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClassProjectLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassProjectLocator.class);

    /**
     * A workspace subdirectory counts as a class project only if it holds src/<dirName>.design, so
     * folders without that file are skipped; the order follows the set returned by
     * listDirectories.
     */
    public static List<String> getLocalClassNames(File workspace) {
        Set<File> projects = FileUtils.listDirectories(workspace);
        List<String> classNames = new ArrayList<>(projects.size());
        for (File project : projects) {
            FesaDocument document = new FesaDocument(project, "src" + File.separator + project.getName() + ".design");
            if (document.exists()) {
                classNames.add(project.getName());
            }
        }
        return classNames;
    }

    /**
     * Every subdirectory of the release location is taken as a class name, with no check that it
     * holds any version or design file.
     */
    public static List<String> getReleasedClassNames() {
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        File releaseLocation = releaseManager.getClassReleaseLocation();
        Set<File> projects = FileUtils.listDirectories(releaseLocation);
        List<String> classNames = new ArrayList<>(projects.size());
        for (File project : projects) {
            classNames.add(project.getName());
        }
        return classNames;
    }

    /**
     * Returns null when the design file is missing, when its version differs from the one asked
     * for, or when reading it fails. A null version accepts whatever version the file holds.
     */
    public static FesaDocument getLocalClass(File workspace, String className, Version version) {
        String fileName = className + ".design";
        FesaDocument local = new FesaDocument(workspace, className + File.separator + "src" + File.separator + fileName);
        try {
            // The || and && short-circuit, so the document is only read when it exists and a
            // version was requested.
            if (!local.exists() || (version != null && !version.equals(local.read().getVersion()))) {
                return null;
            }
            else {
                return local;
            }
        }
        catch (FesaException e) {
            LOGGER.debug("Could not read local file {}", local);
            return null;
        }
    }

    /**
     * Builds <release>/<className>/<version>/<className>.design, using the version's toString as
     * the folder name, and returns null if that file does not exist.
     */
    public static FesaDocument getReleasedClass(String className, Version version) {
        String fileName = className + ".design";
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        File releaseLocation = releaseManager.getClassReleaseLocation();
        FesaDocument released = new FesaDocument(releaseLocation, className + File.separator + version + File.separator + fileName);
        if (released.exists()) {
            return released;
        }
        else {
            return null;
        }
    }

    /**
     * True when <binaryLocation(cpu)>/<className>/<version> exists, so a class released for one
     * CPU can still report false for another.
     */
    public static boolean isClassReleased(String className, Version version, String cpu) {
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        File releaseLocation = releaseManager.getClassBinaryLocation(cpu);
        File classDirectory = new File(releaseLocation, className + File.separator + version);
        return classDirectory.exists();
    }

    public static FesaDocument getClass(File workspace, String className, Version version) {
        return getClass(workspace, className, version, true, true);
    }

    /**
     * The local copy wins. For example, if both flags are true and the workspace holds the class
     * at the requested version, the released copy is never consulted. The release area is searched
     * only when local search is off or found nothing.
     */
    public static FesaDocument getClass(File workspace, String className, Version version, boolean searchLocally, boolean searchReleased) {
        FesaDocument fesaDocument = null;
        if (searchLocally) {
            fesaDocument = getLocalClass(workspace, className, version);
        }
        if (searchReleased && fesaDocument == null) {
            fesaDocument = getReleasedClass(className, version);
        }
        return fesaDocument;
    }

    /**
     * Returns <binaryLocation(cpu)>/<className>/<version>/include, built from the header's
     * version, without checking that the directory exists. The result is null when the header name
     * does not contain className (a substring test), when the binary location is null, or when
     * reading the header's name or version throws.
     */
    public static File getReleasedClassIncludePath(DesignClassHeader header, String cpu, String className) {
        Version ver = null;
        String includePath = null;
        File includeFile = null;

        try {
            ver = header.getVersion();
        if (header.getName().contains(className)) {
            ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
            File classBinaryLocation = releaseManager.getClassBinaryLocation(cpu);
            if (classBinaryLocation != null) {
                includePath = classBinaryLocation.toString();
                includeFile = new File(Paths.get(includePath, className, ver.toString(), "include").toString());
            }
        }
        } catch (FesaException e) {
            LOGGER.debug("Class has no valid name or version", e.getMessage());
        }
    return includeFile;
    }

    /**
     * Collects the local design file's version first, then one entry per release folder whose name
     * parses as a Version. The same version may therefore appear twice, and unparsable folders or
     * an unreadable local file are only logged.
     */
    public static List<Version> getClassVersions(File workspace, String className) {
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        File releaseLocation = releaseManager.getClassReleaseLocation();
        FesaDocument local = new FesaDocument(workspace, FesaProjectUtils.getClassDocumentWithRoot(className).getPath());
        Set<File> releasedVersions = FileUtils.listDirectories(new File(releaseLocation, className));
        List<Version> classVersions = new ArrayList<>();
        if (local.exists()) {
            try {
				classVersions.add(local.read().getVersion());
			} catch (FesaException e) {
			    LOGGER.warn("Could not get version for local class {}", className);
			}
        }
        for (File releasedVersion : releasedVersions) {
            try {
                classVersions.add(new Version(releasedVersion.getName()));
            }
            catch (FesaException e) {
                LOGGER.warn("Released class folder {} is not a correct version", releasedVersion);
            }
        }
        return classVersions;
    }
}
