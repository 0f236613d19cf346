package cern.fesa.control.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryManagerTest {

    @TempDir
    Path tmp;

    private File repository;
    private File project;

    @BeforeEach
    void createRepositoryAndProject() throws Exception {
        repository = tmp.resolve("svn").toFile();
        // The exit code is checked, so a broken setup fails here rather than inside a test.
        Process svnadmin = new ProcessBuilder("svnadmin", "create", repository.getPath()).inheritIO().start();
        assertEquals(0, svnadmin.waitFor(), "svnadmin create");
        project = tmp.resolve("workspace/MyClass").toFile();
        Files.createDirectories(project.toPath().resolve("src"));
        Files.writeString(project.toPath().resolve("src/MyClass.design"), "<equipment-model/>\n");
    }

    /**
     * Builds a manager for the URL with user fesa and an empty password.
     */
    private RepositoryManager manager(String url) {
        DefaultRepositoryManager manager = new DefaultRepositoryManager();
        manager.setRepositoryUrl(url);
        manager.setCredentialProvider(new AbstractCredentialProvider() {
            @Override
            public String getUserName() {
                return "fesa";
            }

            @Override
            public String getPassword() {
                return "";
            }
        });
        return manager;
    }

    @Test
    void sharesAProjectAndReportsItsUncommittedFiles() throws Exception {
        RepositoryManager manager = manager("file://" + repository.getAbsolutePath());
        // Before sharing, MyClass does not exist as a class project in the repository.
        assertFalse(manager.doesProjectExist("MyClass", ProjectType.CLASS_PROJECT));

        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);

        assertTrue(manager.doesProjectExist("MyClass", ProjectType.CLASS_PROJECT));
        assertTrue(manager.isProjectWorkingCopy(project));
        assertTrue(manager.isIgnoreConfigured(project));
        // Right after sharing, no file is reported as uncommitted.
        assertTrue(manager.projectStatus(project).isEmpty());

        File header = new File(project, "src/MyClass.h");
        File source = new File(project, "src/MyClass.cpp");
        Files.writeString(header.toPath(), "// header\n");
        Files.writeString(source.toPath(), "// source\n");
        // New unversioned files are reported relative to the project; copying the list into a set
        // drops its order before comparing.
        assertEquals(Set.of(new File("src/MyClass.h"), new File("src/MyClass.cpp")), new TreeSet<>(manager.projectStatus(project)));

        // The files must be added before the commit; afterwards the status is empty again.
        manager.add(header, source);
        manager.commit(project, "Add sources", true);

        List<File> status = manager.projectStatus(project);
        assertTrue(status.isEmpty(), status::toString);

        Version version = new Version("1.0.0");
        assertFalse(manager.doesTagExist("MyClass", ProjectType.CLASS_PROJECT, version));
        // The tag is made with the svn client under class/MyClass/tags in the version's SVN form,
        // so doesTagExist is checked against a tag the manager did not create.
        String classes = "file://" + repository.getAbsolutePath() + "/class/MyClass/";
        Process tag = new ProcessBuilder("svn", "copy", "--parents", classes + "trunk", classes + "tags/" + version.toSVNFormat(), "-m", "tag")
                .inheritIO().start();
        assertEquals(0, tag.waitFor(), "svn copy");
        assertTrue(manager.doesTagExist("MyClass", ProjectType.CLASS_PROJECT, version));
    }

    @Test
    void sharingWithoutLayoutSchedulesTheFilesButNotTheIgnoredOnes() throws Exception {
        Files.createDirectories(project.toPath().resolve("generated/cpp"));
        Files.writeString(project.toPath().resolve("generated/cpp/MyClass.cpp"), "// generated\n");
        RepositoryManager manager = manager("file://" + repository.getAbsolutePath());

        // With false the files are only scheduled for addition, which svn status shows below.
        manager.shareProject(project, ProjectType.CLASS_PROJECT, false);

        Process status = new ProcessBuilder("svn", "status", project.getPath()).start();
        String scheduled = new String(status.getInputStream().readAllBytes());
        assertEquals(0, status.waitFor());
        // svn status marks a scheduled file with A, seven spaces and the path.
        assertTrue(scheduled.contains("A       " + new File(project, "src/MyClass.design")), scheduled);
        // The generated folder is one of the ignored ones, so nothing under it may be scheduled.
        assertFalse(scheduled.contains("generated"), scheduled);
        Process mimeType = new ProcessBuilder("svn", "propget", "svn:mime-type", project + "/src/MyClass.design").start();
        // The design file must carry the text/xml MIME type.
        assertEquals("text/xml", new String(mimeType.getInputStream().readAllBytes()).trim());
    }

    @Test
    void aFolderOutsideAWorkingCopyIsNoWorkingCopy() throws Exception {
        // The project folder is never shared or checked out here.
        assertFalse(manager("file://" + repository.getAbsolutePath()).isProjectWorkingCopy(project));
    }

    @Test
    void sharingIntoAMissingRepositoryFails() {
        // tmp/missing is never created, so the URL points at no repository.
        RepositoryManager manager = manager("file://" + tmp.resolve("missing"));

        assertThrows(FesaException.class, () -> manager.shareProject(project, ProjectType.CLASS_PROJECT, true));
    }
}
