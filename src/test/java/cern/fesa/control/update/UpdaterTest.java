/*
 * Checks the Updater service, found through ServiceLocator with the definitions installed by the
 * ValidationServices extension, on a copy of the Good design in a temporary workspace. One test
 * moves the design to framework 4.5.0 and checks its versions, its schema and that it still
 * validates; the other expects a FesaException for an older target.
 */
package cern.fesa.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.ValidationServices;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(ValidationServices.class)
class UpdaterTest {

    @TempDir
    Path workspace;

    @Test
    void movesADesignToTheNextFesaVersion() throws Exception {
        final FesaDocument design = ValidationServices.design(workspace, "Setting");
        final Version target = new Version("4.5.0");

        // The map gives the new class version per class name, so Good becomes 1.0.1.
        ServiceLocator.getService(Updater.class).update(design, target, Map.of("Good", new Version("1.0.1")));

        final FesaEntity updated = design.read();
        assertEquals(target, updated.getFesaVersion());
        assertEquals(new Version("1.0.1"), updated.getVersion());
        // The schema must now be the locator's design schema for 4.5.0.
        assertEquals(ResourceLocator.getInstance().getDesignClassSchema(target), updated.getSchema());
        assertFalse(Validator.containsError(new Validator().validate(design, false)));
    }

    @Test
    void refusesAnOlderFesaVersion() throws Exception {
        final FesaDocument design = ValidationServices.design(workspace, "Setting");

        // The two-argument form passes no version map; moving to 4.3.0 must throw FesaException.
        assertThrows(FesaException.class, () -> ServiceLocator.getService(Updater.class).update(design, new Version("4.3.0")));
    }
}
