/*
 * Creates a FEC and an instance from a version-one instantiation schema in a temporary workspace,
 * edits the instance through its DOM, then overwrites the schema with version two and promotes the
 * instance. The order matters: promotion gets only the document, so the edits must be written
 * first, and the new schema must sit at the path the instance refers to.
 */
package cern.fesa.control.instantiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.validation.ValidationServices;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Creating an instance from the instantiation schema of its FEC, then promoting it to a newer schema.
 */
@ExtendWith(ValidationServices.class)
class InstantiationManagerTest {

    @TempDir
    File workspace;

    @Test
    void promotionKeepsTheValuesTheNewSchemaStillHas() throws Exception {
        // The same File is reused below, so version two replaces version one in place.
        File schema = new File(workspace, "PowerSupplyDU/generated/xml/cfv-1-InstantiationSchemaFEC.xsd");
        copySchema("PowerSupplyDU-v1.xsd", schema);
        DefaultInstantiationManager manager = new DefaultInstantiationManager();
        FesaDocument deployUnit = new FesaDocument(workspace, "PowerSupplyDU/src/PowerSupplyDU.deploy");
        // The returned directory is where the instance backup is expected after promotion.
        File fec = manager.createFec(deployUnit, "cfv-1", Collections.emptyMap());
        FesaDocument instanceFile = manager.createInstance(deployUnit, fec, "PowerSupplyDU", null);

        // the new instance has one device; the developer names it, sets its current and adds a second one
        InstantiationClass instance = instanceFile.read();
        assertEquals("cfv-1", instance.getFecName());
        List<Element> devices = instance.getDeviceInstanceElements("PowerSupply");
        assertEquals(1, devices.size());
        Element device = devices.get(0);
        device.setAttribute("name", "PS1");
        device.getElementsByTagName("current").item(0).setTextContent("4.5");
        // A deep clone copies the child elements, so PS2 also carries the 4.5 current; appending
        // it places it after PS1, which the ordered checks below rely on.
        Element second = (Element) device.cloneNode(true);
        second.setAttribute("name", "PS2");
        device.getParentNode().appendChild(second);
        // Writing is required before promotion, because promoteInstance receives the document, not
        // this in-memory DOM.
        instanceFile.write(instance);

        copySchema("PowerSupplyDU-v2.xsd", schema);
        manager.promoteInstance(instanceFile);

        InstantiationClass promoted = instanceFile.read();
        assertEquals("cfv-1", promoted.getFecName());
        devices = promoted.getDeviceInstanceElements("PowerSupply");
        assertEquals(2, devices.size());
        // For both devices, name and current must survive, mode must be gone and limit must read
        // 1.
        for (int i = 0; i < 2; i++) {
            assertEquals("PS" + (i + 1), devices.get(i).getAttribute("name"));
            assertEquals("4.5", devices.get(i).getElementsByTagName("current").item(0).getTextContent());
            assertEquals(0, devices.get(i).getElementsByTagName("mode").getLength());
            assertEquals("1", devices.get(i).getElementsByTagName("limit").item(0).getTextContent());
        }
        assertEquals(schema.getAbsoluteFile(), promoted.getSchema().getAbsoluteFile());
        assertTrue(new File(fec, "PowerSupplyDU.instance.backup").isFile());
    }

    /**
     * Copies a resource under /control/instantiation/ to the file, creating parent folders first;
     * REPLACE_EXISTING lets the second copy overwrite the first.
     */
    private static void copySchema(final String name, final File schema) throws Exception {
        schema.getParentFile().mkdirs();
        try (InputStream in = InstantiationManagerTest.class.getResourceAsStream("/control/instantiation/" + name)) {
            Files.copy(in, schema.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
