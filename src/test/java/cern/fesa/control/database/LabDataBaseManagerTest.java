/*
 * Tests LabDataBaseManager against a real database. Before each test, setUp copies the class
 * project TestPowerSupply and its deploy-unit TestPowerSupplyDU into a fresh temporary folder. It
 * also deletes the rows earlier runs stored for both documents. Exports are checked by reading the
 * data back: through the manager (instantiation definitions, the extracted instance, lab
 * warnings), or directly through the device service of the database client library.
 * copyTestProjects and deleteTestRows are package-visible, so LabConditionUtilsTest can prepare
 * its state the same way.
 */
package cern.fesa.control.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import de.gsi.cs.co.fe.dbaccess.client.DBEnvironment;
import de.gsi.cs.co.fe.dbaccess.client.FESADeviceService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Export, extraction, lab warnings and device data of the FESA database. Needs the PostgreSQL server and the
 * databases of the settings (stubs/gsi-dbaccess/setup-db.sh).
 */
class LabDataBaseManagerTest {

    @TempDir
    Path workspace;

    /**
     * Set again by setUp before each test, together with the two documents below.
     */
    private LabDataBaseManager manager;
    private FesaDocument design;
    private FesaDocument instance;

    @BeforeEach
    void setUp() throws Exception {
        copyTestProjects(workspace);
        // The cast assumes the bean configured for DataBaseManager is a LabDataBaseManager; if it
        // is not, every test fails in setUp with a ClassCastException.
        manager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
        manager.setReleaseDatabase(null);
        design = new FesaDocument(workspace.resolve("TestPowerSupply/src/TestPowerSupply.design").toFile());
        instance = new FesaDocument(
                workspace.resolve("TestPowerSupplyDU/src/test/fecdb01/DeviceData_TestPowerSupplyDU.instance").toFile());
        // Both documents are cleaned, because some tests export the design and others the
        // instance. The same three deletes run each time; only the connection obtained for the
        // document differs.
        deleteTestRows(manager, design);
        deleteTestRows(manager, instance);
    }

    @Test
    void exportThenExtractGivesBackTheDevices() throws Exception {
        assertTrue(manager.export(instance));

        List<InstantiationDefinition> definitions = manager.getInstantiationDefinitions("TestPowerSupplyDU");
        assertEquals(1, definitions.size());
        InstantiationDefinition definition = definitions.get(0);
        assertEquals("fecdb01", definition.getFecName());
        // The server name is the deploy-unit name, a dot, and the FEC name.
        assertEquals("TestPowerSupplyDU.fecdb01", definition.getServerName());
        assertEquals("1.0.0", definition.getVersion());

        File fecFolder = Files.createDirectories(workspace.resolve("extracted")).toFile();
        FesaDocument extracted = manager.extractInstantiation(definition, fecFolder);
        assertEquals("DeviceData_TestPowerSupplyDU.instance", extracted.getName());
        // deviceNames sorts both lists, so the comparison does not depend on the order of the
        // devices in either file.
        assertEquals(deviceNames(instance), deviceNames(extracted));
        assertEquals(List.of("GD_TEST", "TEST.PS01", "TEST.PS02"), deviceNames(extracted));
    }

    @Test
    void classVersionInTheDatabaseGivesTheCriticalWarning() throws Exception {
        // Before the export the database does not know the class version, so there is no critical
        // warning yet.
        assertEquals(0, manager.getLabSpecificCriticalWarnings(design).length);
        assertTrue(manager.export(design, "x86_64"));

        String[] critical = manager.getLabSpecificCriticalWarnings(design);
        assertEquals(1, critical.length);
        assertTrue(critical[0].contains("TestPowerSupply 1.0.0"), critical[0]);
        // The copied design is operational, and the warning reports this as PRO. The next test
        // changes it to development, which gives DEV instead.
        assertTrue(critical[0].contains("PRO"), critical[0]);
    }

    @Test
    void developmentClassVersionGivesOnlyAWarning() throws Exception {
        Files.writeString(design.toPath(), Files.readString(design.toPath()).replace("operational", "development"));
        // Cleans again after editing the file, this time through a connection obtained for the
        // edited design.
        deleteTestRows(manager, design);
        assertTrue(manager.export(design, "x86_64"));

        assertEquals(1, manager.getLabSpecificWarnings(design).length);
        assertTrue(manager.getLabSpecificWarnings(design)[0].contains("DEV"));
        assertEquals(0, manager.getLabSpecificCriticalWarnings(design).length);
    }

    @Test
    void timingInformationComesFromTheExportedDevices() throws Exception {
        manager.export(instance);
        // Reads through the client library in its DEV environment rather than through the manager,
        // so the test sees what the export actually wrote to the device tables.
        FESADeviceService devices = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.DEV));
        assertEquals("SIS18", devices.getFesaDeviceAccelerator("TEST.PS01"));
        assertEquals("RING", devices.getFesaDeviceAcceleratorZone("TEST.PS01"));
        assertEquals("UNILAC", devices.getFesaDeviceTimingdomain("TEST.PS02"));

        // a new export rewrites the devices
        Files.writeString(instance.toPath(), Files.readString(instance.toPath()).replace("\"TK\"", "\"LINAC\""));
        // Exports again after the accelerator zone "TK" was replaced by "LINAC". TEST.PS02 must
        // show the new zone, so the export overwrites rows that already exist.
        manager.export(instance);
        assertEquals("LINAC", devices.getFesaDeviceAcceleratorZone("TEST.PS02"));
        // For a device that was never exported, the library throws SQLException instead of
        // returning a value.
        assertThrows(SQLException.class, () -> devices.getFesaDeviceAccelerator("TEST.UNKNOWN"));
    }

    /**
     * Collects the name attribute of every device element of an instance and sorts the names in
     * natural order (sort with null), so two documents holding the same devices give equal lists.
     */
    private static List<String> deviceNames(FesaDocument document) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Element device : document.<InstantiationClass>read().getAllDeviceElements()) {
            names.add(device.getAttribute("name"));
        }
        names.sort(null);
        return names;
    }

    /**
     * Files.walk returns a directory before its contents, so createDirectories always runs before
     * the copies into that directory. Files.copy without options fails on an existing file, so the
     * target must be empty, as a fresh TempDir is. The relativized path goes through toString so
     * that it resolves inside the target's file system.
     */
    static void copyTestProjects(Path target) throws Exception {
        Path source = Paths.get(LabDataBaseManagerTest.class.getResource("/control/database").toURI());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
    }

    // removes what the tests stored in the database of the document
    static void deleteTestRows(LabDataBaseManager manager, FesaDocument document) throws Exception {
        // Both the connection and the statement are closed even when a delete fails.
        try (Connection connection = manager.getConnection(document); Statement statement = connection.createStatement()) {
            // Removes the rows of the deploy-unit, the class and its condition set, which are the
            // only rows these tests create.
            statement.executeUpdate("DELETE FROM instance WHERE deploy_unit = 'TestPowerSupplyDU'");
            statement.executeUpdate("DELETE FROM fesa_class WHERE name = 'TestPowerSupply'");
            statement.executeUpdate("DELETE FROM condition_set WHERE class_name = 'TestPowerSupply'");
        } catch (SQLException e) {
            // Wrapped so that the helper reports every failure as an IOException.
            throw new IOException(e);
        }
    }
}
