/*
 * Checks that DeviceInstanceUtil.persist writes a changed DOM back to an instance file, and that
 * writing into a missing folder raises FesaException. The first test reads the instance with
 * FesaDocument, changes one attribute found by XPath and persists. It then reads the file again
 * with the serializer to see the change and to confirm that an unrelated value and the device
 * count survived.
 */
package cern.fesa.plugin.editor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.serialize.InstanceSerializer;
import cern.fesa.model.instance.util.impl.InstanceUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataTest;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * An instance document changed and saved through {@link DeviceInstanceUtil}.
 */
class DeviceInstanceUtilTest {

	@TempDir
	Path tmp;

	@Test
	void persistedInstanceKeepsItsDevicesWithTheChange() throws Exception {
		File file = InstanceEditorTreeDataTest.instanceFile(tmp);
		InstantiationClass instance = new FesaDocument(file).read();
		// The XPath selects the acceleratorZone of PSB.MAG01 only.
		Element zone = instance.getSingleElement("//device-instance[@name='PSB.MAG01']/configuration/acceleratorZone");
		zone.setAttribute("value", "RING2");

		DeviceInstanceUtil.persist(instance.getXmlDocument(), file);

		FesaClassInstance ps = InstanceSerializer.deserialize(file).getFesaClassInstances().iterator().next();
		DeviceInstance mag1 = InstanceUtils.getDeviceFromClass(ps, "PSB.MAG01");
		assertEquals("RING2", mag1.getAcceleratorZone().getValue());
		assertEquals("24.5", mag1.getField("voltageMax").getValueAsString());
		// The same two devices as in the source file, so persisting dropped none.
		assertEquals(2, ps.getDeviceInstances().size());
	}

	@Test
	void persistToAnUnwritablePlaceFails() throws Exception {
		InstantiationClass instance = new FesaDocument(InstanceEditorTreeDataTest.instanceFile(tmp)).read();
		// The parent folder does not exist, and the test expects persist to fail with
		// FesaException rather than create it.
		File missingFolder = tmp.resolve("missing/DeviceData_PowerSupplyDU.instance").toFile();
		assertThrows(FesaException.class, () -> DeviceInstanceUtil.persist(instance.getXmlDocument(), missingFolder));
	}
}
