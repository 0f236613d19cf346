/*
 * Checks the proposals of FesaAutocompleteHelper: which design attributes refer to keys and which
 * values they may take, which association children name classes, and which device configuration
 * values an instance may use. Before all tests, the ServiceLocator class loader is replaced by one
 * that serves editor/services.xml whenever the DEFINITIONS resource is requested. After all tests,
 * the locator's own loader is put back, since setClassLoader changes state shared beyond this
 * class.
 */
package cern.fesa.plugin.editor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The values that the editor proposes for the references of a design and the device configuration of an instance.
 */
class FesaAutocompleteHelperTest {

	@BeforeAll
	static void useDeviceConfigurationOfTheFrameworkStandIn() {
		ServiceLocator.setClassLoader(new ClassLoader(FesaAutocompleteHelperTest.class.getClassLoader()) {
			@Override
			public URL getResource(String name) {
				// Only the DEFINITIONS name is redirected; every other name is looked up as usual.
				return super.getResource(ServiceLocator.DEFINITIONS.equals(name) ? "editor/services.xml" : name);
			}
		});
	}

	@AfterAll
	static void restoreServices() {
		ServiceLocator.setClassLoader(ServiceLocator.class.getClassLoader());
	}

	/**
	 * The first element with that tag in document order, or null if there is none.
	 */
	private static Element first(Document document, String tag) {
		return (Element) document.getElementsByTagName(tag).item(0);
	}

	@Test
	void referencesOfTheDesignProposeTheKeysTheyMayReferTo() throws Exception {
		Document design = XmlUtils.buildDocument(
				new File(FesaAutocompleteHelperTest.class.getResource("/editor/PowerSupply.design").toURI()));

		// isKeyReference takes an element name and an attribute name; only the reference
		// attributes count, while a plain name attribute does not.
		assertTrue(FesaAutocompleteHelper.isKeyReference("data-field-ref", "field-name-ref"));
		assertTrue(FesaAutocompleteHelper.isKeyReference("custom-type-scalar", "data-type-name-ref"));
		assertFalse(FesaAutocompleteHelper.isKeyReference("data-field-ref", "name"));
		assertFalse(FesaAutocompleteHelper.isKeyReference("setting-property", "name"));

		// Every expected list here is in alphabetical order, so the returned collection must
		// iterate in that order.
		assertEquals(List.of("channel", "current", "power", "voltageMax"),
				new ArrayList<>(FesaAutocompleteHelper.getPossibleRefValues(first(design, "data-field-ref"))));
		assertEquals(List.of("GetCurrent", "SetCurrent"),
				new ArrayList<>(FesaAutocompleteHelper.getPossibleRefValues(first(design, "server-action-ref"))));
		assertEquals(List.of("POWER", "SIZE"),
				new ArrayList<>(FesaAutocompleteHelper.getPossibleRefValues(first(design, "custom-type-scalar"))));
		assertEquals(List.of("Current", "Status"),
				new ArrayList<>(FesaAutocompleteHelper.getPossibleRefValues(first(design, "notified-property"))));

		Element association = first(design, "association");
		assertTrue(FesaAutocompleteHelper.isClassReference(XmlUtils.getFirstChildElement(association, "class-name")));
		assertTrue(FesaAutocompleteHelper.isClassReference(XmlUtils.getFirstChildElement(association, "class-tiny-version")));
		// The first class-name in document order lies outside association, and it is not treated
		// as a class reference.
		assertFalse(FesaAutocompleteHelper.isClassReference(first(design, "class-name")));
	}

	@Test
	void deviceConfigurationProposesWhatTheTimingAllows() throws Exception {
		Document instance = XmlUtils.buildDocument("<device-instance><configuration><timingDomain value='SIS18'/>"
				+ "<accelerator value='UNILAC'/><acceleratorZone value='RING'/></configuration>"
				+ "<fec-name>localhost</fec-name></device-instance>");

		// The leaf settings under configuration count as device configuration, but configuration
		// itself does not.
		assertTrue(FesaAutocompleteHelper.isDeviceConfiguration(first(instance, "acceleratorZone")));
		assertFalse(FesaAutocompleteHelper.isDeviceConfiguration(first(instance, "configuration")));
		// With these sibling values, accelerator and timingDomain each get a single proposal,
		// while the zone gets three, none of them the current RING.
		assertEquals(List.of("SIS18"), new ArrayList<>(
				FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(first(instance, "accelerator"))));
		assertEquals(List.of("UNILAC"), new ArrayList<>(
				FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(first(instance, "timingDomain"))));
		assertEquals(List.of("ALVAREZ", "HSI", "TRANSFER"), new ArrayList<>(
				FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(first(instance, "acceleratorZone"))));
		// Only containment is checked, because other host names may be proposed as well.
		assertTrue(FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(first(instance, "fec-name"))
				.contains("localhost"));
	}
}
