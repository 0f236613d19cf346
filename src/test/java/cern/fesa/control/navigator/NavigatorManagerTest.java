/*
 * Tests DefaultNavigatorManager on an instance file of deploy unit MyDU for FEC myfec, written
 * into a temporary workspace before each test. prepare is expected to find the design of each
 * class named in the instance and pack server.properties plus one folder per class into a zip
 * named after the FEC, next to the instance. launch is expected to refuse an instance that has not
 * been prepared.
 */
package cern.fesa.control.navigator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigatorManagerTest {

    /**
     * The class name and its three version numbers form the folder name MyClass.1.2.0 expected in
     * the zip.
     */
    private static final String DESIGN = "<equipment-model><information><class-name>MyClass</class-name>"
            + "<class-major-version>1</class-major-version><class-minor-version>2</class-minor-version>"
            + "<class-tiny-version>0</class-tiny-version></information></equipment-model>";

    /**
     * One class, MyClass, with one device; the FEC name myfec names the zip and the instance
     * entry.
     */
    private static final String INSTANCE = "<instantiation-unit><information><deploy-unit-name>MyDU</deploy-unit-name>"
            + "<fec-name>myfec</fec-name></information><classes><MyClass><device-instance name=\"dev1\"/></MyClass>"
            + "</classes></instantiation-unit>";

    @TempDir
    Path workspace;

    private FesaDocument instance;

    private final NavigatorManager manager = new DefaultNavigatorManager();

    @BeforeEach
    void createInstance() throws IOException {
        // Mirrors the src/test/<fec> layout of a deploy-unit project.
        Path fec = Files.createDirectories(workspace.resolve("MyDU/src/test/myfec"));
        instance = new FesaDocument(Files.writeString(fec.resolve("DeviceData_MyDU.instance"), INSTANCE).toFile());
    }

    @Test
    void prepareWritesTheFecZipWithTheDesignAndInstanceOfEachClass() throws Exception {
        Path design = Files.createDirectories(workspace.resolve("MyClass/src")).resolve("MyClass.design");
        Files.writeString(design, DESIGN);

        File zip = manager.prepare(instance);

        assertEquals(new File(instance.getParentFile(), "myfec.zip"), zip);
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> entries = new ArrayList<>();
            zipFile.stream().map(ZipEntry::getName).forEach(entries::add);
            // Order is checked, not just content: server.properties first, then the design and the
            // instance of the class.
            assertEquals(List.of("server.properties", "MyClass.1.2.0/MyClass.1.2.0.design", "MyClass.1.2.0/myfec.instance"), entries);
            assertArrayEquals(Files.readAllBytes(design), zipFile.getInputStream(zipFile.getEntry(entries.get(1))).readAllBytes());
            assertArrayEquals(Files.readAllBytes(instance.toPath()), zipFile.getInputStream(zipFile.getEntry(entries.get(2))).readAllBytes());
        }
    }

    @Test
    void prepareFailsWhenAClassIsNotInTheWorkspace() {
        // No MyClass design is written in this test, so the class named in the instance cannot be
        // resolved.
        assertThrows(FesaException.class, () -> manager.prepare(instance));
    }

    @Test
    void launchNeedsAPreparedZip() {
        assertThrows(FesaException.class, () -> manager.launch(instance));
    }
}
