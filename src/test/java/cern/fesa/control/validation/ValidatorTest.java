/*
 * Checks DocumentFixer and Validator together on copies of the Good design. The helpers first
 * require the fix to succeed, then keep only the messages of entries that Validator.containsError
 * counts as errors, so a valid design yields an empty list. Renaming the setting property triggers
 * one rule at a time: Alarm is a reserved name, and Good is the class name. The fixer tests check
 * that a second fix leaves the file unchanged and that an unreadable file gives a failed result.
 */
package cern.fesa.control.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fixes and validates class designs as the validation job does: schema, CLX rules and Java rules.
 */
@ExtendWith(ValidationServices.class)
class ValidatorTest {

    @TempDir
    Path workspace;

    /** Returns the messages of the errors, warnings left out. */
    private List<String> validate(final String settingPropertyName) throws Exception {
        return validate(ValidationServices.design(workspace, settingPropertyName));
    }

    private static List<String> validate(final FesaDocument design) throws Exception {
        // The fix runs first, so validation sees the schema location the fixer writes.
        assertTrue(ServiceLocator.getService(DocumentFixer.class).fix(design).isOk());
        // Each entry is wrapped in a one-element list so that containsError judges it alone.
        return new Validator().validate(design, false).stream().filter(e -> Validator.containsError(List.of(e)))
                .map(e -> e.message).collect(Collectors.toList());
    }

    @Test
    void aGoodDesignIsValid() throws Exception {
        assertEquals(List.of(), validate("Setting"));
    }

    @Test
    void aJavaRuleReportsItsError() throws Exception {
        // The expected message holds a line break between its two sentences.
        assertEquals(List.of("\"Alarm\" is a reserved property name.\nPlease rename this property."), validate("Alarm"));
    }

    @Test
    void aClxRuleReportsItsError() throws Exception {
        assertEquals(List.of("A property must not have the name of its class."), validate("Good"));
    }

    @Test
    void aBitEnumDefaultMayUseAll32Bits() throws Exception {
        final FesaDocument design = ValidationServices.design(workspace, "Setting");
        // Adds a 32-bit bit enum Flags with an item at bit 31 and a field that defaults to
        // 0x80000000, which is 2^31 = 2147483648, one above Java's int maximum. The replacements
        // depend on the exact indentation of Good.design.
        Files.writeString(design.toPath(), Files.readString(design.toPath())
                .replace("  <interface>", "  <custom-types><bit-enum-32bits name=\"Flags\"><item symbol=\"HIGH\" value=\"31\"/>"
                        + "</bit-enum-32bits></custom-types>\n  <interface>")
                .replace("      </setting>\n    </device-data>", "        <field name=\"flags\"><custom-type-scalar data-type-name-ref=\"Flags\"/>"
                        + "<default>0x80000000</default></field>\n      </setting>\n    </device-data>"));
        assertEquals(List.of(), validate(design));
    }

    @Test
    void theFixerSetsTheSchemaOfTheFesaVersionOnce() throws Exception {
        final FesaDocument design = ValidationServices.design(workspace, "Setting");
        final DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);

        // The first fix writes the schema of the design's framework version 4.4.0.
        assertTrue(fixer.fix(design).isOk());
        final String fixed = Files.readString(design.toPath());
        assertEquals(ResourceLocator.getInstance().getDesignClassSchema(new Version("4.4.0")), design.read().getSchema());
        assertTrue(fixer.fix(design).isOk());
        // A second fix must leave the file byte for byte as the first one left it.
        assertEquals(fixed, Files.readString(design.toPath()));
    }

    @Test
    void theFixerReportsADocumentItCannotRead() throws Exception {
        final FesaDocument design = ValidationServices.design(workspace, "Setting");
        // The unclosed root makes the file unparsable.
        Files.writeString(design.toPath(), "<equipment-model>");

        final DocumentFixer.FixResult result = ServiceLocator.getService(DocumentFixer.class).fix(design);
        assertFalse(result.isOk());
        // A failed fix must report its error above INFO level.
        assertNotEquals(FesaDocumentError.ErrorLevel.INFO, result.error.level);
    }
}
