/*
 * Reads the PowerSupply design from the test resources and checks its header, schema, scheduling
 * units and compositions. The second test renames it Magnet, changes its framework version, schema
 * and creator, writes it to a temporary workspace and reads it back. The resource helper is also
 * used by DeployUnitDocumentTest.
 */
package cern.fesa.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.version.Version;

class DesignClassDocumentTest {

    /**
     * Resolves a path under /model/ on the test classpath; a missing resource makes getResource
     * return null, so toURI throws a NullPointerException.
     */
    static File resource(String path) throws URISyntaxException {
        return new File(DesignClassDocumentTest.class.getResource("/model/" + path).toURI());
    }

    @Test
    void readsADesign() throws Exception {
        FesaDocument doc = new FesaDocument(resource("PowerSupply/src/PowerSupply.design"));
        DesignClass design = doc.read();

        assertEquals("PowerSupply", design.getName());
        assertEquals(new Version("1.2.0"), design.getVersion());
        assertEquals(new Version("7.3.0"), design.getFesaVersion());
        assertEquals("development", design.getHeader().getState());
        assertEquals("Undefined", design.getCreator());
        // The schema location read from the file resolves to ../schema/design.xsd from the project
        // folder.
        assertEquals(new File(resource("PowerSupply"), "../schema/design.xsd").getCanonicalFile(), design.getSchema().getCanonicalFile());
        assertEquals(Arrays.asList("AcquisitionUnit", "SettingUnit"), design.getSchedulingUnitNames().stream().toList());
        DesignClassHeader composition = design.getCompositions().get(0);
        assertEquals("Interlock", composition.getName());
        assertEquals(1, composition.getTinyVersion());
        // The header's path is the project folder of the document that was read.
        assertEquals(doc.getProjectPath().getPath(), design.getHeader().getPath());
        // A path that matches no element gives null.
        assertNull(design.getSingleElement("/equipment-model/nothing"));
    }

    @Test
    void writesADesignAndReadsItBack(@TempDir Path workspace) throws Exception {
        Path src = Files.createDirectories(workspace.resolve("Magnet/src"));
        FesaDocument template = new FesaDocument(resource("PowerSupply/src/PowerSupply.design"));
        DesignClass design = template.read();
        // The schema file is never created; only its path is written.
        File schema = new File(workspace.toFile(), "fwk/7.4.0/design.xsd");
        design.setName("Magnet");
        design.setFesaVersion(new Version("7.4.0"));
        design.setSchema(schema);
        design.setCreator("operator");

        FesaDocument doc = new FesaDocument(src.toFile(), "Magnet.design");
        doc.write(design);
        DesignClass reread = doc.read();

        assertEquals("Magnet", reread.getName());
        assertEquals(new Version("7.4.0"), reread.getFesaVersion());
        // The schema reads back as an absolute file and is written as "file:" followed by its
        // absolute path.
        assertEquals(schema.getAbsoluteFile(), reread.getSchema());
        assertEquals("operator", reread.getCreator());
        assertEquals("file:" + schema.getAbsolutePath(),
                reread.getXmlDocument().getDocumentElement().getAttribute("xsi:noNamespaceSchemaLocation"));
        // Property names must survive the write unchanged.
        assertEquals(design.getPropertyNames(), reread.getPropertyNames());
        assertEquals(workspace.resolve("Magnet").toFile(), doc.getProjectPath());
    }
}
