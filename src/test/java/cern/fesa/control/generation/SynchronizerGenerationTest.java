/*
 * Runs the synchroniser for framework version 4.4.0 on the class TestClass and the deploy-unit
 * TestDU, copied from src/test/resources/control/generation. Before all tests, ServiceLocator is
 * made to read generation-services.xml in place of its usual bean definitions; after all tests, it
 * goes back to the test class loader. Each test starts from a fresh copy in which the
 * deploy-unit's relative path to the class is rewritten as an absolute path. The tests check
 * generated files by fragments of their content, and also check the make builds, the server's
 * output, subsets, documentation, the mock instance, the beans and one error case.
 */
package cern.fesa.control.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.instantiation.DefaultInstantiationManager;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of the plug-in that generate code (the synchroniser) on a class and a deploy-unit made for it, with
 * the code generation of the framework stand-in in stubs/fesa-framework.
 */
class SynchronizerGenerationTest {

    /**
     * A path relative to the working directory, so the tests must run from the module's root
     * folder.
     */
    static final File DATA = new File("src/test/resources/control/generation");

    /** The user of the tests. */
    @TempDir
    Path workspace;

    /**
     * Set again by copyProjects before each test.
     */
    FesaDocument design;
    FesaDocument deployUnit;
    Synchronizer synchronizer;

    @BeforeAll
    static void useGenerationServices() {
        // Only the resource named ServiceLocator.DEFINITIONS is redirected. setClassLoader also
        // closes any context already built, so services are rebuilt from the generation
        // definitions.
        ServiceLocator.setClassLoader(new ClassLoader(SynchronizerGenerationTest.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return super.getResource(
                        ServiceLocator.DEFINITIONS.equals(name) ? "control/generation/generation-services.xml" : name);
            }
        });
    }

    @AfterAll
    static void forgetServices() {
        // Switching the loader closes the context built from the generation definitions, so later
        // test classes build their own.
        ServiceLocator.setClassLoader(SynchronizerGenerationTest.class.getClassLoader());
    }

    @BeforeEach
    void copyProjects() throws Exception {
        // Copied into a fresh TempDir for each test, so files one test writes or deletes never
        // reach another test.
        FileUtils.copy(DATA, workspace.toFile());
        final File classProject = workspace.resolve("TestClass").toFile();
        design = new FesaDocument(classProject, "src/TestClass.design");
        deployUnit = new FesaDocument(workspace.toFile(), "TestDU/src/TestDU.deploy");
        // the deploy-unit names its class by the absolute path of the class project
        FileUtils.writeFile(deployUnit,
                FileUtils.readFile(deployUnit).replace("../TestClass", classProject.getAbsolutePath()));
        // The one synchroniser for 4.4.0 handles the class, the deploy-unit, the instance and the
        // documentation alike.
        synchronizer = SynchronizerFactory.getInstance().getSynchronizer(new Version("4.4.0"));
    }

    private String read(String path) throws Exception {
        return Files.readString(workspace.resolve(path));
    }

    @Test
    void synchronizeClassCreatesUserCodeOnceAndMarksStaleSourcesObsolete() throws Exception {
        synchronizer.synchronize(design, false);

        // The Makefile must name the class library with the $(CLASS) variable, which the build
        // test later expects to resolve to libfesa-class-TestClass.a.
        assertTrue(read("TestClass/Makefile").contains("libfesa-class-$(CLASS).a"));
        assertTrue(read("TestClass/generated/cpp/TestClass/GeneratedCode/Device.h").contains("std::vector<float> samples;"));
        assertTrue(read("TestClass/generated/cpp/TestClass/GeneratedCode/TypeDefinition.h").contains("enum class Mode"));
        assertTrue(read("TestClass/src/TestClass/RealTime/Interlock.h").contains("enum Event { TRIPPED, RESET };"));
        assertTrue(read("TestClass/src/TestClass/Server/SetSetting.cpp").contains("SetSetting::execute"));
        assertTrue(read("TestClass/generated/xml/TestClass-InstantiationSchema.xsd").contains("TestClassEventsMappingType"));
        assertTrue(read("TestClass/generated/xml/TestClassSchedulingView.xml").contains("AcquireOnCycle"));

        // Acquire.cpp is overwritten with user code, and Removed.cpp is created for a server
        // action that the design does not contain, before synchronising a second time.
        final Path action = workspace.resolve("TestClass/src/TestClass/RealTime/Acquire.cpp");
        Files.writeString(action, "// user code\n");
        final Path stale = workspace.resolve("TestClass/src/TestClass/Server/Removed.cpp");
        Files.writeString(stale, "// an action no longer in the design\n");
        synchronizer.synchronize(design, false);

        // The second run keeps the user's source unchanged. It renames the stale source with the
        // suffix .obsolete instead of deleting it, and leaves the other sources in place.
        assertEquals("// user code\n", Files.readString(action));
        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(workspace.resolve("TestClass/src/TestClass/Server/Removed.cpp.obsolete")));
        assertTrue(Files.exists(workspace.resolve("TestClass/src/TestClass/Server/ServerDeviceClass.h")));
    }

    @Test
    void synchronizeDeployUnitWithFecGeneratesItsSchemasAndScriptsAndBuildsWithMake() throws Exception {
        synchronizer.synchronize(design, false);
        final InstantiationManager instantiationManager = new DefaultInstantiationManager();
        // fec02 is created before the deploy-unit is synchronised, and its instance is created
        // only afterwards; the empty map passes no extra settings. The new instance must then
        // validate without any error.
        final File fec02 = instantiationManager.createFec(deployUnit, "fec02", Collections.emptyMap());
        synchronizer.synchronize(deployUnit, false);
        final FesaDocument instance = instantiationManager.createInstance(deployUnit, fec02, "DeviceData_TestDU", null);
        final List<FesaDocumentError> errors = new Validator().validate(instance, false);
        assertFalse(Validator.containsError(errors), errors.toString());

        // fec01 comes from the copied resources, not from this test.
        final File fec = workspace.resolve("TestDU/src/test/fec01").toFile();
        assertTrue(new File(fec, "fec01Timing.xml").isFile());
        // Both start scripts, one for the real-time process (_R) and one for the server (_S), must
        // be executable.
        assertTrue(new File(fec, "startManually_TestDU_R.sh").canExecute());
        assertTrue(new File(fec, "startManually_TestDU_S.sh").canExecute());
        final File schema = workspace.resolve("TestDU/generated/xml/fec01-InstantiationSchemaFEC.xsd").toFile();
        assertTrue(Files.readString(schema.toPath()).contains("value=\"SIS18\""));
        // The FEC schema generated for fec01 must validate fec01's instance under the standard XML
        // Schema rules, and it must contain the value SIS18.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                .validate(new StreamSource(new File(fec, "DeviceData_TestDU.instance")));

        // The class is built before the deploy-unit, and its library is checked right after.
        final BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
        buildManager.build(workspace.resolve("TestClass").toFile(), "x86_64");
        buildManager.build(workspace.resolve("TestDU").toFile(), "x86_64");

        assertTrue(Files.exists(workspace.resolve("TestClass/build/lib/x86_64/libfesa-class-TestClass.a")));
        // Starts the built server with its error stream merged into its output.
        final Process server = new ProcessBuilder(workspace.resolve("TestDU/build/bin/x86_64/TestDU_S").toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot block on a full pipe while the
        // test waits for it to end.
        final String output = new String(server.getInputStream().readAllBytes());
        assertEquals(0, server.waitFor());
        // The server's output must name the deploy-unit with its _S suffix, and the class version
        // together with the framework version.
        assertTrue(output.contains("TestDU 1.0.0_S") && output.contains("TestClass 1.0.0 (FESA 4.4.0)"), output);
        assertTrue(Files.exists(workspace.resolve("TestDU/build/bin/x86_64/TestDU_R")));
    }

    @Test
    void subsetsOfTheClassAndOfItsDeployUnit() throws Exception {
        // Exactly one subset file is expected for the class: TestSubset, under TestClass/subset.
        final List<File> subsets = synchronizer.synchronizeSubsets(design);

        assertEquals(Collections.singletonList(workspace.resolve("TestClass/subset/TestSubset.subset").toFile()), subsets);
        final String subset = Files.readString(subsets.get(0).toPath());
        assertTrue(subset.contains("<class-name>TestSubset</class-name>") && subset.contains("\"Acquisition\""));
        // The subset keeps Acquisition but not Setting.
        assertFalse(subset.contains("\"Setting\""));

        // Subsets of the deploy-unit refer to the class subset TestSubset.
        final List<File> deploySubsets = synchronizer.synchronizeSubsets(deployUnit);
        assertTrue(Files.readString(deploySubsets.get(0).toPath()).contains("TestSubset"));
    }

    @Test
    void xmlAndHtmlDocumentation() throws Exception {
        final FesaDocument documentation = synchronizer.synchronizeDocumentation(design);
        // The HTML is built from the XML documentation document and is written under
        // TestClass/docs.
        final File html = synchronizer.synchronizeHTMLDocumentation(documentation);

        assertEquals(workspace.resolve("TestClass/docs/TestClass.html").toFile(), html);
        assertTrue(Files.readString(html.toPath()).contains("Acquisition"));
    }

    @Test
    void mockInstance() throws Exception {
        // A static setting, so it keeps this value for the tests that run after this one in the
        // same JVM.
        LabParameters.INSTALL_COMMAND = "install -m 664";
        // The mock instance is derived from fec01's instance and must list the device XDEV1 with
        // its mock description.
        final File mock = synchronizer.synchronizeMockInstance(
                new FesaDocument(workspace.toFile(), "TestDU/src/test/fec01/DeviceData_TestDU.instance"));

        final String text = Files.readString(mock.toPath());
        assertTrue(text.contains("XDEV1") && text.contains("mock device - first device"));
    }

    @Test
    void beansAreGeneratedAndBuilt() throws Exception {
        // Generates the Java beans of the class and builds them into a jar under generated/bean.
        synchronizer.synchronizeBeans(design);

        final Path beans = workspace.resolve("TestClass/generated/bean");
        assertTrue(read("TestClass/generated/bean/src/java/cern/fesa/japc/testclass/bean/Setting.java")
                .contains("private cern.fesa.japc.testclass.enums.Mode mode;"));
        assertTrue(Files.exists(beans.resolve("src/java/cern/fesa/japc/testclass/bitmaps/Status.java")));
        try (Stream<Path> built = Files.list(beans)) {
            // Any jar whose name starts with TestClass- is accepted, whatever its version.
            assertTrue(built.anyMatch(file -> file.getFileName().toString().matches("TestClass-.*\\.jar")));
        }
    }

    @Test
    void anUnknownPhaseIsAnError() throws Exception {
        // The configuration is read directly from the framework's codeGenerationConfig.xml,
        // without ServiceLocator.
        final GeneratorConfiguration configuration = new GeneratorConfiguration(
                new File("stubs/fesa-framework/fesa-fwk/4.4.0/codegen-core/xml/codeGenerationConfig.xml"),
                new Version("4.4.0"));

        // An unknown phase name must throw FesaException rather than be skipped.
        assertThrows(FesaException.class,
                () -> configuration.generatePhase("NO_SUCH_PHASE", design, workspace.toFile(), null));
    }
}
