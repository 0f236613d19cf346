/*
 * Checks how FesaDocument derives project folder, name and type from a file's location and
 * extension, when it counts as synchronized with generated code, and how read reports malformed
 * XML, an unknown root and a missing file. The first test only derives paths and creates no files;
 * the others write their files into a temporary folder.
 */
package cern.fesa.model.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.type.ProjectType;

class FesaDocumentTest {

    /**
     * Made absolute so that it equals the File values the document derives; nothing below it is
     * created.
     */
    private static final File WS = new File("ws").getAbsoluteFile();

    @Test
    void knowsItsProjectAndType() {
        // The folder-and-name constructor: the project folder is the parent of src.
        FesaDocument design = new FesaDocument(new File(WS, "PowerSupply/src"), "PowerSupply.design");
        assertEquals(new File(WS, "PowerSupply"), design.getProjectPath());
        assertEquals("PowerSupply", design.getProjectName());
        assertEquals(ProjectType.CLASS_PROJECT, design.getProjectType());
        assertTrue(design.isDesignClass());

        // Here the name holds PowerSupplyDU/src, and the .deploy extension makes it a deploy-unit
        // project.
        FesaDocument du = new FesaDocument(WS.getPath(), "PowerSupplyDU/src/PowerSupplyDU.deploy");
        assertEquals(ProjectType.DEPLOY_UNIT_PROJECT, du.getProjectType());
        assertTrue(du.isDeployUnit() && !du.isDesignClass());

        // An instance three folders below src still resolves to the deploy unit's folder.
        FesaDocument instance = new FesaDocument(new File(WS, "PowerSupplyDU/src/test/fec01/PowerSupplyDU_M.instance"));
        assertEquals(new File(WS, "PowerSupplyDU"), instance.getProjectPath());
        assertEquals(ProjectType.DEPLOY_UNIT_PROJECT, instance.getProjectType());
        assertTrue(instance.isInstantiationClass());

        // Built from a URI, and a document in docs gives the project folder above docs.
        FesaDocument doc = new FesaDocument(new File(WS, "PowerSupply/docs/PowerSupply.xmldoc").toURI());
        assertEquals(new File(WS, "PowerSupply"), doc.getProjectPath());

        // a subset lies in the subset folder beside its instance: its DU project is three folders above its project path
        FesaDocument subset = new FesaDocument(new File(WS, "PowerSupplyDU/src/test/fec01/subset/PowerSupplyDU_M.instancesubset"));
        assertEquals(new File(WS, "PowerSupplyDU"), subset.getProjectPath().getParentFile().getParentFile().getParentFile());
    }

    @Test
    void isSynchronizedWhenGeneratedCodeIsNewer(@TempDir Path ws) throws Exception {
        Path src = Files.createDirectories(ws.resolve("PowerSupply/src"));
        FesaDocument design = new FesaDocument(src.toFile(), "PowerSupply.design");
        Files.writeString(design.toPath(), "<equipment-model/>");
        // With no generated code yet, the design is not synchronized.
        assertFalse(design.isSynchronized());

        File code = Files.createDirectories(ws.resolve("PowerSupply/generated/cpp")).resolve("Gen.h").toFile();
        Files.writeString(code.toPath(), "// generated");
        // A margin of 1000 ms keeps the order visible on file systems that store modification
        // times to the second.
        code.setLastModified(design.lastModified() + 1000);
        assertTrue(design.isSynchronized());
        // Touching the design after the code makes it out of date again.
        design.setLastModified(code.lastModified() + 1000);
        assertFalse(design.isSynchronized());
    }

    @Test
    void malformedDocumentGivesItsLine(@TempDir Path ws) throws Exception {
        FesaDocument design = new FesaDocument(ws.toFile(), "Broken.design");
        Files.writeString(design.toPath(), "<?xml version=\"1.0\"?>\n<equipment-model>\n  <information>\n    <class-name>Broken</class-name>\n  </info>\n</equipment-model>\n");

        FesaXmlException e = assertThrows(FesaXmlException.class, design::read);
        assertEquals(5, e.getLineNumber());
        assertTrue(e.getColumnNumber() > 0);
        // An error built from the exception keeps its line and gets the ERROR level.
        FesaDocumentError error = new FesaDocumentError(e);
        assertEquals(5, error.lineNumber);
        assertEquals(FesaDocumentError.ErrorLevel.ERROR, error.level);
    }

    @Test
    void unknownRootIsRejected(@TempDir Path ws) throws Exception {
        FesaDocument doc = new FesaDocument(ws.toFile(), "Other.design");
        Files.writeString(doc.toPath(), "<other-model/>");
        FesaXmlException e = assertThrows(FesaXmlException.class, doc::read);
        // The error node is the unexpected root element.
        assertEquals("other-model", e.getErrorNode().getNodeName());
        // Reading a file that does not exist also fails with a FesaException.
        assertThrows(FesaException.class, new FesaDocument(ws.toFile(), "Missing.design")::read);
    }
}
