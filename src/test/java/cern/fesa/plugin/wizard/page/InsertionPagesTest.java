/*
 * Tests two wizard-page helpers against a small design that is parsed once from inline XML. The
 * first checks which data fields a reference page offers, either for one property or for the whole
 * design. The second checks which fixed name and which get and set actions each property type
 * implies. The design is built in a @BeforeAll with English messages, and the tests only read it.
 */
package cern.fesa.plugin.wizard.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.message.Messages;

class InsertionPagesTest {

    /**
     * The property Setting has value items current and mode, and only current carries a
     * data-field-ref. The fields span configuration, setting and acquisition device data plus
     * global setting data, and one of them is a state-field.
     */
    private static final String DESIGN = """
            <equipment-model>
              <interface><device-interface><setting>
                <setting-property name="Setting">
                  <value-item name="current"><scalar type="double"/><data-field-ref field-name-ref="current"/></value-item>
                  <value-item name="mode"><scalar type="int32_t"/></value-item>
                </setting-property>
              </setting></device-interface></interface>
              <data>
                <device-data>
                  <configuration><field name="address"><scalar type="int32_t"/></field></configuration>
                  <setting><field name="current"><scalar type="double"/></field><field name="mode"><scalar type="int32_t"/></field></setting>
                  <acquisition><field name="voltage"><scalar type="double"/></field><state-field name="state"><scalar type="int32_t"/></state-field></acquisition>
                </device-data>
                <global-data><setting><field name="limit"><scalar type="double"/></field></setting></global-data>
              </data>
            </equipment-model>""";

    private static DesignClass design;

    @BeforeAll
    static void readDesign() throws Exception {
        // Fixes the Messages locale before any page is made, so that text from Messages is the
        // same on every machine.
        Messages.setLocale(Locale.ENGLISH);
        design = new DesignClass(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(DESIGN.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Keeps the array order, since the assertions compare ordered lists; an element without a name
     * attribute gives "" under DOM.
     */
    private static List<String> names(Element[] elements) {
        return Arrays.stream(elements).map(e -> e.getAttribute("name")).toList();
    }

    @Test
    void offersTheFieldsAPropertyDoesNotReferToYet() throws Exception {
        Element property = design.getPropertyByName("Setting");
        // Both current and mode, the fields that Setting's value items are named after, are left
        // out; the rest come in document order.
        assertEquals(List.of("address", "voltage", "state", "limit"),
                names(new ReferenceSelectionPage(property).listPossibleReferences()));
        // A page made on the whole design lists every field and state-field, from configuration
        // through global data, in document order.
        assertEquals(List.of("address", "current", "mode", "voltage", "state", "limit"),
                names(new ReferenceSelectionPage(design).listPossibleReferences()));
    }

    @Test
    void propertyTypesDecideNameAndActions() {
        // A setting property has no fixed name and needs both a get and a set action.
        assertNull(PropertyInsertionPage.getFixedName(DesignClass.SETTING_PROPERTY_TAG));
        assertTrue(PropertyInsertionPage.needsGetAction(DesignClass.SETTING_PROPERTY_TAG));
        assertTrue(PropertyInsertionPage.needsSetAction(DesignClass.SETTING_PROPERTY_TAG));
        // Each remaining type drops the get action, the set action, or both, and the alarm-details
        // and status types also fix the name.
        assertFalse(PropertyInsertionPage.needsSetAction(DesignClass.GSI_ACQUISITION_PROPERTY_TAG));
        assertFalse(PropertyInsertionPage.needsGetAction(DesignClass.COMMAND_PROPERTY_TAG));
        assertEquals("AlarmDetails", PropertyInsertionPage.getFixedName(DesignClass.ALARM_DETAILS_PROPERTY_TAG));
        assertEquals("Status", PropertyInsertionPage.getFixedName(DesignClass.STATUS_PROPERTY_TAG));
        assertFalse(PropertyInsertionPage.needsGetAction(DesignClass.STATUS_PROPERTY_TAG));
        assertFalse(PropertyInsertionPage.needsSetAction(DesignClass.ALARM_EVENT_PROPERTY_TAG));
    }
}
