package cern.fesa.control.release;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contains information about required files for release.
 */
public class RequiredReleaseFiles {

    /**
     * These are relative names compared with File.equals. A file matches only when its path is
     * exactly "Makefile" or similar, so "src/Makefile" does not match.
     */
    public static final File MAKEFILE = new File("Makefile");
    public static final File MAKEFILE_DEP = new File("Makefile.dep");
    public static final File MAKEFILE_SPECIFIC = new File("Makefile.specific");
    public static final String GENERATED = "generated";
	public static final File[] REQUIRED_FILES = {  //
        MAKEFILE, //
        MAKEFILE_DEP, //
        MAKEFILE_SPECIFIC //
    };
    public static final Path[] REQUIRED_FOLDERS = {  //
        Paths.get(GENERATED)          //
    };

    /**
     * Checks if given <code>file</code> is used in the release process.
     *
     * @param file
     *            - file to be checked.
     * @param projectName
     *            - the name of the project
     * @param projectType
     *            - the type of the document
     * @return true if given <code>file</code> is used in the release process.
     */
    public static boolean isRequiredForRelease(File file, String projectName, ProjectType projectType) {

        for (File f : REQUIRED_FILES) {
            if (f.equals(file)) {
                return true;
            }
        }

        // Normalizing lets "./generated/a.h" and "x/../generated/a.h" match "generated".
        // Path.startsWith compares whole name elements, so "generatedOld/a.h" does not match. The
        // File.equals check above uses the raw path, so "./Makefile" is not matched.
        Path filePath = Paths.get(file.getPath()).normalize();

        for (Path p : REQUIRED_FOLDERS) {
            if (filePath.startsWith(p)) {
                return true;
            }
        }

        // check if this is FESA document
        String designFile = FesaProjectUtils.getProjectDocument(projectName, projectType).getPath();
        // Compared against the raw path string, not the normalized one.
        if (file.getPath().equals(designFile)) {
            return true;
        }

        // check if this is in the source folder:
        if (filePath.startsWith(FesaProjectUtils.getProjectSourceFolder(projectName).getPath())) {
            return true;
        }

        // not required
        return false;
    }

    /**
     * From the given collection of files returns only those, which are relevant for release.
     *
     * @param files
     *            - a list of files to be filtered.
     * @param projectName
     *            - the name of project which files are specified for.
     * @param projectType
     *            - the type of project which files are specified for.
     * @return a filtered list.
     */
    public static List<File> filterRequiredFiles(Collection<? extends File> files, String projectName, ProjectType projectType) {
        // All rules are relative prefixes or names. A single absolute entry aborts the whole call,
        // even if earlier files matched. Input order is kept in the result.
        List<File> result = new ArrayList<File>(files.size());
        for (File file : files) {
            if (file.isAbsolute()) {
                throw new RuntimeException("Given file has absolute path, only relative paths are accepted: " + file.getPath());
            }
            if (isRequiredForRelease(file, projectName, projectType)) {
                result.add(file);
            }
        }
        return result;
    }
}
