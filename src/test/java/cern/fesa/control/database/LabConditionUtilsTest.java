/*
 * Runs the condition workflow on a real database. It copies the test projects into a temporary
 * folder, deletes rows left by earlier runs, then generates the condition XML, checks it, inserts
 * it and writes the C++ header. It then renames a timing event in the design and repeats these
 * steps with an update. It reuses the copy and cleanup helpers of LabDataBaseManagerTest and the
 * manager that ServiceLocator builds. The steps in each test must run in order, since each one
 * reads the files or rows the previous one left.
 */
package cern.fesa.control.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conditions of a class design, through the condition database. Needs the PostgreSQL server and the databases
 * of the settings (stubs/gsi-dbaccess/setup-db.sh).
 */
class LabConditionUtilsTest {

    @TempDir
    Path workspace;

    @Test
    void conditionsAreInsertedThenUpdated() throws Exception {
        LabDataBaseManagerTest.copyTestProjects(workspace);
        FesaDocument design = new FesaDocument(workspace.resolve("TestPowerSupply/src/TestPowerSupply.design").toFile());
        LabDataBaseManager manager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
        // Prepares the manager the same way as LabDataBaseManagerTest.setUp, so both test classes
        // start from the same state before the rows are cleaned.
        manager.setReleaseDatabase(null);
        // With the earlier rows gone, the first insertion meets no existing condition set for
        // TestPowerSupply.
        LabDataBaseManagerTest.deleteTestRows(manager, design);

        assertFalse(LabConditionUtils.generateConditionXML(design));
        assertTrue(LabConditionUtils.checkConditionXML(design));
        assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
        // Inserting the same conditions a second time is expected to answer false, because they
        // are already stored.
        assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
        LabConditionUtils.generateConditionHeader(design);
        Path header = workspace.resolve("TestPowerSupply/src/TestPowerSupply/Common/Conditions.h");
        String first = Files.readString(header);
        assertTrue(first.contains("const int BeamIn = "), first);
        assertTrue(first.contains("const int CycleStart = "), first);
        // Keeps the declaration up to, but not including, its semicolon: from "const int
        // CycleStart = 7;" it keeps "const int CycleStart = 7". The later header must contain
        // exactly this text, so the number must be unchanged.
        String cycleStart = first.substring(first.indexOf("const int CycleStart"));
        cycleStart = cycleStart.substring(0, cycleStart.indexOf(';'));

        // a timing event replaced by another: the kept condition keeps its number
        Files.writeString(design.toPath(), Files.readString(design.toPath()).replace("BeamIn", "Extraction"));
        // After the rename the stored XML no longer matches the design, so the check fails until
        // the XML is generated again.
        assertFalse(LabConditionUtils.checkConditionXML(design));
        assertFalse(LabConditionUtils.generateConditionXML(design));
        assertTrue(LabConditionUtils.checkConditionXML(design));
        // An update rather than an insert, because the set already exists; CycleStart is the
        // condition that is kept.
        LabConditionUtils.updateConditionXMLinDatabase(design);
        LabConditionUtils.generateConditionHeader(design);
        String second = Files.readString(header);
        assertFalse(second.contains("BeamIn"), second);
        assertTrue(second.contains("const int Extraction = "), second);
        assertTrue(second.contains(cycleStart), second);
    }

    @Test
    void designWithoutTimingEventHasNoConditions() throws Exception {
        LabDataBaseManagerTest.copyTestProjects(workspace);
        FesaDocument design = new FesaDocument(workspace.resolve("TestPowerSupply/src/TestPowerSupply.design").toFile());
        // Changing every timing type to timer leaves the design with no timing event. Generation
        // then answers true, and the check answers false.
        Files.writeString(design.toPath(), Files.readString(design.toPath()).replace("type=\"timing\"", "type=\"timer\""));

        assertTrue(LabConditionUtils.generateConditionXML(design));
        assertFalse(LabConditionUtils.checkConditionXML(design));
    }
}
