/*
 * JUnit extension that, for a whole test class, swaps the ServiceLocator's class loader so that
 * service definitions come from control/validation/validation-services.xml, and restores the
 * default loader afterwards. Its static design helper gives each test a writable copy of the Good
 * design.
 */
package cern.fesa.control.validation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.service.ServiceLocator;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Gives the tests the services of validation-services.xml, and the design Good in a workspace.
 */
public class ValidationServices implements BeforeAllCallback, AfterAllCallback {

    @Override
    public void beforeAll(final ExtensionContext context) {
        // Only the request for DEFINITIONS is redirected; every other resource resolves normally.
        // The loader is static state, so afterAll must undo it.
        ServiceLocator.setClassLoader(new ClassLoader(ValidationServices.class.getClassLoader()) {
            @Override
            public URL getResource(final String name) {
                return super.getResource(ServiceLocator.DEFINITIONS.equals(name) ? "control/validation/validation-services.xml" : name);
            }
        });
    }

    @Override
    public void afterAll(final ExtensionContext context) {
        ServiceLocator.setClassLoader(ServiceLocator.class.getClassLoader());
    }

    /**
     * Copies the design Good into a workspace, with its setting property renamed.
     */
    public static FesaDocument design(final Path workspace, final String settingPropertyName) throws Exception {
        // Path.of on the resource URI needs the test resources as plain files on disk, not packed
        // in a jar.
        final String text = Files.readString(Path.of(ValidationServices.class.getResource("/control/validation/Good/src/Good.design").toURI()));
        // The file goes to Good/src so that the document's project folder is Good.
        final Path file = Files.createDirectories(workspace.resolve("Good/src")).resolve("Good.design");
        // Every name="Setting" attribute is replaced; passing "Setting" leaves the text as it was.
        Files.writeString(file, text.replace("name=\"Setting\"", "name=\"" + settingPropertyName + "\""));
        return new FesaDocument(file.toFile());
    }
}
