/*
 * Runs the plug-in's framework-reading jobs against the framework tree under BASE: class creation
 * from templates, validation, the list of framework versions, and the navigator zip that an
 * external navigator program loads. Before all tests the ServiceLocator's class loader is replaced
 * so that service definitions come from control/resource/framework-services.xml, and after all
 * tests the default loader is put back. Each test creates its own PowerSupply class project in a
 * fresh temporary workspace, so the tests share no files. Both paths are resolved against the
 * JVM's working directory, so the tests must run from the project root.
 */
package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.navigator.DefaultNavigatorManager;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.TestServices;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of the plug-in that read the FESA framework on its stand-in in stubs/fesa-framework.
 */
class FrameworkStandInTest {

    /**
     * Resolved once against the working directory; every location set in StandInResourceLocator is
     * a name below this folder.
     */
    static final String BASE = new File("stubs/fesa-framework").getAbsolutePath();
    /**
     * Executable started by the navigator test through ProcessBuilder, so it must exist and be
     * runnable.
     */
    static final String NAVIGATOR = new File("stubs/navigator/navigator").getAbsolutePath();

    /** The settings of the service lookup, as the plug-in's properties give them. */
    static class StandInResourceLocator extends ResourceLocator {
        /**
         * The names must match the folders under BASE: the created-class test expects the 4.4.0
         * design schema at BASE/fesa-fwk/4.4.0/model/xml/design-gsi.xsd.
         */
        StandInResourceLocator() {
            setBaseResourcesLocations(BASE);
            setCpuLocations(BASE + "/cpu/%s");
            setFrameworkLocation("fesa-fwk");
            setModelLocation("model");
            setModelCoreLocation("model-core");
            setCodegenCoreLocation("codegen-core");
            setMigrationLocation("migration");
            setConfigLocation("config");
            setGraphLocation("graph");
            setBeanLocation("beans");
            setDesignClassSchema("design-gsi.xsd");
            setDeployUnitSchema("deployment-gsi.xsd");
            setDocumentationClassSchema("documentation-gsi.xsd");
            setDesignClassTemplates("design-template.xml");
            setDeployUnitTemplates("deploy-template.xml");
            setDocumentationClassTemplates("documentation-template.xml");
        }
    }

    /**
     * A non-static field, so JUnit gives each test method a new empty directory.
     */
    @TempDir
    Path workspace;

    @BeforeAll
    static void useStandInServices() {
        // The anonymous loader delegates to the test class loader but answers the request for
        // ServiceLocator.DEFINITIONS with this test's definitions file, and passes other names
        // through unchanged. The setting is static and holds for every test of the class until
        // restoreServices runs.
        ServiceLocator.setClassLoader(new ClassLoader(FrameworkStandInTest.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return super.getResource(ServiceLocator.DEFINITIONS.equals(name) ? "control/resource/framework-services.xml" : name);
            }
        });
    }

    @AfterAll
    static void restoreServices() {
        // Without this, test classes run later in the same JVM would still read this class's
        // service definitions.
        ServiceLocator.setClassLoader(ServiceLocator.class.getClassLoader());
    }

    private FesaDocument createClass() throws Exception {
        // Creates the class PowerSupply for framework 4.4.0 under the workspace and returns its
        // design document.
        return FesaProjectCreator.createClassProject("PowerSupply", new Version("4.4.0"), workspace.toFile());
    }

    private static List<String> messages(List<FesaDocumentError> errors) {
        // Joins level and message with a space so that assertion failures print readable text.
        return errors.stream().map(e -> e.level + " " + e.message).collect(Collectors.toList());
    }

    @Test
    void aClassCreatedFromTheTemplateIsValid() throws Exception {
        FesaDocument design = createClass();
        FesaEntity entity = design.read();
        assertEquals("PowerSupply", entity.getName());
        // The creator is taken from the user.name system property of the JVM running the test.
        assertEquals(System.getProperty("user.name"), entity.getCreator());
        // Canonical files are compared so that a ".." or a symbolic link in either path does not
        // fail the check.
        assertEquals(new File(BASE, "fesa-fwk/4.4.0/model/xml/design-gsi.xsd").getCanonicalFile(), entity.getSchema().getCanonicalFile());
        // An empty list means the validator returned nothing at all, warnings included.
        assertEquals(List.of(), messages(new Validator().validate(design, false)));
    }

    @Test
    void theSchemaKeysAndTheClxRulesReportErrors() throws Exception {
        FesaDocument design = createClass();
        String text = Files.readString(design.toPath());
        // Two edits break two rules: the field reference changes from value to current, which
        // breaks the FieldRef key, and the property Acquisition is renamed to the class name
        // PowerSupply.
        Files.writeString(design.toPath(), text.replace("field-name-ref=\"value\"", "field-name-ref=\"current\"")
                .replace("name=\"Acquisition\"", "name=\"PowerSupply\""));
        List<FesaDocumentError> errors = new Validator().validate(design, false);
        // The formatted messages are the failure text, so a failed check shows what was reported
        // instead.
        assertTrue(errors.stream().anyMatch(e -> e.isIdentityConstraintError() && "FieldRef".equals(e.violatedKey)), messages(errors).toString());
        assertTrue(errors.stream().anyMatch(e -> e.message.contains("name of its class")), messages(errors).toString());
    }

    @Test
    void bothVersionsAreOfferedWithTheirMarkers() {
        VersionManager versions = new VersionManager();
        versions.setResourceLocator(ResourceLocator.getInstance());
        versions.setCredentialProvider(new TestServices.Credentials());
        List<String> found = new ArrayList<>();
        for (FwkVersion v : versions.getAvailableFesaVersions()) {
            found.add(v + " min " + v.minPluginVersion);
        }
        // 4.5.0 comes before 4.4.0, so the versions are listed newest first, each with the minimum
        // plug-in version read for it.
        assertEquals(List.of("4.5.0 min 1.0.0", "4.4.0 min 1.0.0"), found);
    }

    @Test
    void theNavigatorListsTheClassesAndTheInstanceOfItsZip() throws Exception {
        createClass();
        // The instance lies in src/test/fec1 of the PowerSupply_DU project; the navigator reports
        // it as fec1.instance.
        Path fec = Files.createDirectories(workspace.resolve("PowerSupply_DU/src/test/fec1"));
        Path instance = Files.writeString(fec.resolve("DeviceData_PowerSupply_DU.instance"),
                "<instantiation-unit><information/><classes><PowerSupply><device-instance name=\"PS1\"/>"
                        + "</PowerSupply></classes></instantiation-unit>");
        // prepare builds the zip from the instance document, and its path is handed to the
        // navigator below.
        File zip = new DefaultNavigatorManager().prepare(new FesaDocument(instance.toFile()));
        // The navigator watches the fec1 folder and loads the zip; redirectErrorStream merges its
        // error output into the stream read below.
        Process navigator = new ProcessBuilder(NAVIGATOR, "watchdir", fec.toString(), "load", zip.getPath())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String output = new String(navigator.getInputStream().readAllBytes());
        assertEquals(0, navigator.waitFor(), output);
        // 0.1.0 is the version the new class gets at creation.
        assertTrue(output.contains("class PowerSupply version 0.1.0"), output);
        assertTrue(output.contains("instance fec1.instance of PowerSupply: devices PS1"), output);
    }
}
