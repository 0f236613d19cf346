/*
 * Runs the lab release jobs against real tools: a local SVN repository under the system temp
 * folder, fixed delivery folders under /common and services wired from an alternate definitions
 * file. Before all tests the service locator gets a class loader that redirects its definitions
 * lookup, and after all tests it is reset. Before each test the delivery folders are wiped, the
 * repository is recreated and the RelClass and RelDU projects are copied in, with the deploy unit
 * pointed at the copied class. The tests share a project, release it and inspect tags, delivered
 * files, group ownership, logged commands and uploads.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release jobs of the lab (ReleaseJob, NavigatorJob, UploadHandler) on a class and a deploy-unit made for them,
 * shared on a local SVN repository, delivered to the delivery tree under /common that
 * stubs/servers/prepare-release.sh prepares. The class release needs the database (stubs/gsi-dbaccess/setup-db.sh).
 */
class LabReleaseManagerTest {

    /**
     * Sample projects copied into each test's workspace.
     */
    static final File DATA = new File("src/test/resources/control/release");
    /**
     * Holds the SVN repository and the navigator release output; it is deleted and recreated
     * before every test.
     */
    static final File TEST_ROOT = new File(System.getProperty("java.io.tmpdir"), "fesa-release-test");
    /**
     * Fixed targets outside the temporary workspace; setUp deletes them so output of an earlier
     * test cannot satisfy a later one.
     */
    static final File EQUIPMENT = new File("/common/export/fesa/fesa-equipment/RelClass");
    static final File FEC = new File("/common/export/fesa/local/fec01/RelDU-d");
    static final File BINARY_REPOSITORY = new File("/common/usr/fesa/binary-repository");

    /** The user of the tests. */
    public static class User extends AbstractCredentialProvider {
        @Override
        public String getUserName() {
            return "tester";
        }

        @Override
        public String getPassword() {
            return "secret";
        }
    }

    @TempDir
    Path workspace;

    LabReleaseManager manager;
    LabRepositoryManager repository;
    FesaDocument design;
    FesaDocument deployUnit;

    @BeforeAll
    static void useReleaseServices() {
        // Stops early with a hint when the delivery tree cannot be written.
        assertTrue(new File("/common/export/fesa/local").canWrite(), "The delivery tree is not prepared (stubs/servers/prepare-release.sh)");
        // Only the lookup of ServiceLocator.DEFINITIONS is redirected; every other resource name
        // passes to the parent loader unchanged.
        ServiceLocator.setClassLoader(new ClassLoader(LabReleaseManagerTest.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return super.getResource(ServiceLocator.DEFINITIONS.equals(name) ? "control/release/release-services.xml" : name);
            }
        });
    }

    @AfterAll
    static void forgetServices() {
        // Puts back the test's own class loader so the redirect does not outlive this class.
        ServiceLocator.setClassLoader(LabReleaseManagerTest.class.getClassLoader());
    }

    @BeforeEach
    void setUp() throws Exception {
        // Only the RelDU folder under deploy-units is removed; the rest of the binary repository
        // is kept.
        for (File f : new File[] { TEST_ROOT, EQUIPMENT, FEC, new File(BINARY_REPOSITORY, "deploy-units/RelDU") }) {
            FileUtils.delete(f);
        }
        assertTrue(TEST_ROOT.mkdirs());
        // TEST_ROOT must exist first, as it is also the working directory of this command; the
        // repository lands in TEST_ROOT/svn.
        ProcessUtils.launchProcess("svnadmin create " + new File(TEST_ROOT, "svn"), TEST_ROOT);
        FileUtils.copy(DATA, workspace.toFile());
        design = new FesaDocument(workspace.toFile(), "RelClass/src/RelClass.design");
        deployUnit = new FesaDocument(workspace.toFile(), "RelDU/src/RelDU.deploy");
        // The deploy unit refers to its class as ../RelClass; the absolute path of the copied
        // class makes it resolve inside this workspace.
        FileUtils.writeFile(deployUnit, FileUtils.readFile(deployUnit).replace("../RelClass", design.getProjectPath().getAbsolutePath()));
        // Both come from the redirected definitions and are cast to the lab types whose own
        // methods the tests call.
        manager = (LabReleaseManager) ServiceLocator.getService(ReleaseManager.class);
        repository = (LabRepositoryManager) ServiceLocator.getService(RepositoryManager.class);
    }

    @Test
    void classReleaseTagsBuildsAndDeliversOnceOnly() throws Exception {
        final ReleaseChecker checker = ServiceLocator.getService(ReleaseChecker.class);
        final List<ReleaseProblem> problems = new ArrayList<>();
        // the check fixes the design (its schema location) before it is shared
        checker.isReleasePossible(List.of(design), List.of("x86_64"), problems, null);
        // Before the first release no AlreadyReleased problem may appear; other problems are not
        // checked.
        assertFalse(problems.stream().anyMatch(p -> p instanceof AlreadyReleased));
        repository.shareProject(design.getProjectPath(), ProjectType.CLASS_PROJECT, true);
        // Recording starts after sharing, so the list holds the commands of the release.
        final List<String> commands = recordCommands();

        manager.release(design, "x86_64", null, null, false);

        assertTrue(repository.doesTagExist("RelClass", ProjectType.CLASS_PROJECT, new Version("1.0.0")));
        // The build is detected from the ProcessUtils debug log: some command must contain " all
        // CPU=x86_64".
        assertTrue(commands.stream().anyMatch(c -> c.contains(" all CPU=x86_64")), commands.toString());
        final File delivery = new File(EQUIPMENT, "1.0.0");
        assertTrue(new File(delivery, "RelClass.design").isFile());
        assertTrue(new File(delivery, "RelClassSchedulingView.xml").isFile());
        assertTrue(new File(delivery, "include/RelClass/GeneratedCode/Device.h").isFile());
        // The static library must be delivered with group fesa.
        assertEquals("fesa", group(new File(delivery, "libfesa-class-RelClass.a")));

        problems.clear();
        // A second check on the same design must now refuse and report AlreadyReleased, which is
        // the once-only rule.
        assertFalse(checker.isReleasePossible(List.of(design), List.of("x86_64"), problems, null));
        assertTrue(problems.stream().anyMatch(p -> p instanceof AlreadyReleased), problems.toString());
    }

    @Test
    void aClassOfADevelopmentFrameworkIsNotDelivered() throws Exception {
        // The -dev suffix on the framework version is what makes this a development-framework
        // class.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("<fesa-version>4.4.0<", "<fesa-version>4.4.0-dev<"));
        repository.shareProject(design.getProjectPath(), ProjectType.CLASS_PROJECT, true);

        manager.release(design, "x86_64", null, null, false);

        // Neither a tag nor the equipment folder may appear.
        assertFalse(repository.doesTagExist("RelClass", ProjectType.CLASS_PROJECT, new Version("1.0.0")));
        assertFalse(EQUIPMENT.exists());
    }

    @Test
    void deployUnitReleaseDeliversToTheFecAndTheBinaryRepository() throws Exception {
        // The class is synchronized for framework 4.4.0 and built in place before the deploy unit
        // is shared and released.
        SynchronizerFactory.getInstance().getSynchronizer(new Version("4.4.0")).synchronize(design, false);
        ServiceLocator.getService(BuildManager.class).build(design.getProjectPath(), "x86_64");
        repository.shareProject(deployUnit.getProjectPath(), ProjectType.DEPLOY_UNIT_PROJECT, true);

        // fec01 is the target FEC; the FEC folder, navigator zip and nfsinit link checked below
        // all carry that name.
        manager.release(deployUnit, "x86_64", null, "fec01", false);

        assertTrue(new File(FEC, "RelDU").canExecute());
        assertEquals("fesa", group(new File(FEC, "RelDU.instance")));
        for (String cfg : new String[] { "cmw.cfg", "log.cfg", "fesa.cfg", "messages.cfg", "messagesLab.cfg" }) {
            assertTrue(new File(FEC, cfg).isFile(), cfg);
        }
        assertTrue(new File(FEC, "startManually_RelDU_S.sh").canExecute());
        assertTrue(new File(BINARY_REPOSITORY, "deploy-units/RelDU/1.0.0/RelDU").canExecute());
        final String info = Files.readString(new File(BINARY_REPOSITORY, "DSConfiguration.xml").toPath());
        // The deploy unit must be listed with state development, version 1.0.0 and a timestamp of
        // eight digits, underscore, six digits; (?s) lets .* span lines.
        assertTrue(info.matches("(?s).*<deploy-unit [^>]*name=\"RelDU\" state=\"development\" timestamp=\"\\d{8}_\\d{6}\" version=\"1.0.0\"/>.*"), info);
        assertTrue(new File("/common/usr/fesa/htdocs/fex/fec01.zip").isFile());
        // The nfsinit entry must be a symbolic link with exactly this relative target.
        assertEquals("../global/fesa_64bit_dev_environment_noRT",
                Files.readSymbolicLink(Path.of("/common/export/nfsinit/fec01/50_fesa_dev")).toString());
    }

    @Test
    void navigatorIsUpdatedAndReleased() throws Exception {
        final FesaDocument instance = new FesaDocument(workspace.toFile(), "RelDU/src/test/fec01/DeviceData_RelDU.instance");

        // The zip from prepare is the reference that the released file must match byte for byte.
        final File zip = ServiceLocator.getService(NavigatorManager.class).prepare(instance);
        manager.releaseNavigator(instance);

        // The released name is the FEC name directly followed by the instance file name and .zip.
        final File released = new File(TEST_ROOT, "release/fesa-deploy-unit/fecs/RelDU/fec01DeviceData_RelDU.instance.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(released.toPath()));
    }

    @Test
    void documentationUploadReachesTheDocumentationServer() throws Exception {
        final int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the WebDAV stub
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path dav = workspace.resolve("dav");
        final Process server = new ProcessBuilder("python3", "stubs/servers/webdav.py", String.valueOf(port), dav.toString())
                .inheritIO().start();
        try {
            // Up to 50 attempts 100 ms apart, about five seconds in all.
            waitForPort(port);
            manager.setDocumentationUrl("http://localhost:" + port + "/dav/fesa/classes/");
            final Path page = Files.createDirectories(workspace.resolve("RelClass/docs")).resolve("RelClass.html");
            // The URL path /dav/fesa/classes/ is resolved below the served dav folder, hence dav
            // twice.
            final Path uploaded = dav.resolve("dav/fesa/classes/RelClass.html");

            Files.writeString(page, "<html><body>RelClass</body></html>");
            assertTrue(manager.upload2Server(page.toString(), true));
            assertEquals("<html><body>RelClass</body></html>", Files.readString(uploaded));

            // A second, multi-line upload must replace the first file, so overwriting is covered
            // too.
            Files.writeString(page, "<html>\n<body>RelClass 1.0.0</body>\n</html>");
            assertTrue(manager.upload2Server(page.toString(), true));
            assertEquals("<html>\n<body>RelClass 1.0.0</body>\n</html>", Files.readString(uploaded));
        } finally {
            // Stops the stub even when an assertion fails.
            server.destroy();
        }
    }

    /**
     * Reads the POSIX group owner; Files.readAttributes throws where POSIX attributes are not
     * supported.
     */
    private static String group(File file) throws Exception {
        return Files.readAttributes(file.toPath(), PosixFileAttributes.class).group().getName();
    }

    /** @return the commands that the project runs from now on */
    private static List<String> recordCommands() {
        // Collects the rendered text of every message ProcessUtils logs at DEBUG or above from
        // this point on.
        final List<String> commands = new ArrayList<>();
        final Logger logger = Logger.getLogger(ProcessUtils.class);
        logger.setLevel(Level.DEBUG);
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                commands.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return commands;
    }

    /**
     * Returns at the first successful connection; after 50 failures it returns without error and
     * the following upload is left to report the problem.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }
}
