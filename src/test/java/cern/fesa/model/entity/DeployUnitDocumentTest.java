/*
 * Reads the PowerSupplyDU deploy unit from the test resources and checks its header, executables,
 * classes, concurrency layers and notification elements. The second test runs the steps that build
 * a deploy unit for a class, writes the result to a temporary workspace and reads it back. The
 * resource helper comes from DesignClassDocumentTest, so the files lie under /model/ on the test
 * classpath.
 */
package cern.fesa.model.entity;

import static cern.fesa.model.entity.DesignClassDocumentTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.version.Version;

class DeployUnitDocumentTest {

    @Test
    void readsADeployUnit() throws Exception {
        DeployUnit du = new FesaDocument(resource("PowerSupplyDU/src/PowerSupplyDU.deploy")).read();

        assertEquals("PowerSupplyDU", du.getName());
        assertEquals(new Version("1.2.0"), du.getVersion());
        assertEquals("operational", du.getHeader().getState());
        assertEquals(Arrays.asList("server", "rt"), du.getExecutables());
        DesignClassHeader interlock = du.getClasses().get(0);
        assertEquals("Interlock", interlock.getName());
        // The path of a class entry is kept as written, here relative to the deploy unit.
        assertEquals("../Interlock", interlock.getPath());
        Element layer = du.getConcurrencyLayerByName("InterlockLayer");
        // equalsValue compares the enum constant with the attribute text.
        assertTrue(DeployUnit.ThreadingPolicy.PER_DEVICE_GROUP.equalsValue(layer.getAttribute("threading-policy")));
        // An unknown layer name gives null rather than an exception.
        assertNull(du.getConcurrencyLayerByName("Other"));
        assertEquals("Interlock::CheckUnit", du.getIncludedSchedulingUnitElements().get(0).getAttribute("name"));
        assertEquals("20", du.getClientNotificationElements().get(0).getAttribute("prio"));
        assertEquals("1", du.getIncludedClientNotificationElements().get(0).getAttribute("prio-order"));
    }

    /** The steps of the creation of a deploy unit for a class: replace the template's class, add the class's layer. */
    @Test
    void addsAClassWithItsConcurrencyLayer(@TempDir Path workspace) throws Exception {
        DesignClass design = new FesaDocument(resource("PowerSupply/src/PowerSupply.design")).read();
        DeployUnit du = new FesaDocument(resource("PowerSupplyDU/src/PowerSupplyDU.deploy")).read();

        // The template's class is removed first, so the result holds only the new class.
        du.removeDefaultClass();
        du.addClass(design.getHeader());
        // A layer named after the class is built from the design's scheduling units.
        du.addConcurrencyLayer(design.getSchedulingUnitNames());
        // The file goes to NewDU/src so that the document's project folder is NewDU.
        FesaDocument doc = new FesaDocument(Files.createDirectories(workspace.resolve("NewDU/src")).toFile(), "NewDU.deploy");
        doc.write(du);
        DeployUnit reread = doc.read();

        List<DesignClassHeader> classes = reread.getClasses();
        assertEquals(1, classes.size());
        assertEquals("PowerSupply", classes.get(0).getName());
        assertEquals(new Version("1.2.0"), classes.get(0).getVersion());
        // The added class gets the absolute path of its project folder, unlike the relative path
        // read for Interlock.
        assertEquals(resource("PowerSupply").getPath(), classes.get(0).getPath());
        List<Element> layers = reread.getConcurrencyLayerElements();
        // The template's layer stays first and the new layer is appended, hence index 1.
        assertEquals(2, layers.size());
        Element layer = layers.get(1);
        assertEquals("PowerSupply", layer.getAttribute("name"));
        assertTrue(DeployUnit.ThreadingPolicy.SINGLE.equalsValue(layer.getAttribute("threading-policy")));
        // Scheduling units are referenced as class name, "::" and unit name.
        assertEquals("PowerSupply::AcquisitionUnit",
                reread.getElements(layer, "scheduling-unit").get(0).getAttribute("scheduling-unit-name-ref"));
    }
}
