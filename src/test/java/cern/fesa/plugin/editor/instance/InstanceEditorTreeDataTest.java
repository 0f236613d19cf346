/*
 * Checks the tree that the instance editor's content provider builds from an instance file read by
 * the serializer. instanceFile rewrites the test instance's relative schema location to the
 * absolute test-schema folder and writes the result into a given folder; DeviceInstanceUtilTest
 * reuses it. The test walks from the root through class, events, global device and devices. It
 * then adds a cloned device to the model and queries the provider again, expecting the devices
 * node to equal the earlier one while its children now include the new device.
 */
package cern.fesa.plugin.editor.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.serialize.InstanceSerializer;
import cern.fesa.model.instance.util.impl.InstanceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tree of the instance editor, built from an instance read by the serializer.
 */
public class InstanceEditorTreeDataTest {

	@TempDir
	Path tmp;

	/** Copies the test instance with its schema location pointing at the test schemas. */
	public static File instanceFile(Path dir) throws Exception {
		// Turned into a File through its URI, which works only when the schema resources lie on
		// disk rather than inside a jar.
		File schemaDir = new File(InstanceEditorTreeDataTest.class.getResource("/model/instance/schema").toURI());
		String text = new String(InstanceEditorTreeDataTest.class
				.getResourceAsStream("/model/instance/PowerSupplyDU_M.instance").readAllBytes(), StandardCharsets.UTF_8);
		File file = dir.resolve("DeviceData_PowerSupplyDU.instance").toFile();
		// Every file:schema/ becomes file: followed by the absolute schema folder and a slash, so
		// the copy in a temp folder still finds its schemas.
		Files.writeString(file.toPath(), text.replace("file:schema/", "file:" + schemaDir.getAbsolutePath() + "/"));
		return file;
	}

	/**
	 * Labels of the nodes, in order; every node must be an InstanceEditorTreeData, or the cast
	 * fails.
	 */
	private static List<String> texts(Object[] nodes) {
		return Arrays.stream(nodes).map(n -> ((InstanceEditorTreeData) n).getText()).collect(Collectors.toList());
	}

	@Test
	void treeShowsClassesEventsGlobalDeviceAndDevicesOfTheInstance() throws Exception {
		InstantiationUnit unit = InstanceSerializer.deserialize(instanceFile(tmp));
		InstanceEditorContentProvider provider = new InstanceEditorContentProvider();

		// The first element is the root, which wraps the unit itself.
		InstanceEditorTreeData root = (InstanceEditorTreeData) provider.getElements(unit)[0];
		assertEquals(InstanceEditorTreeDataType.INSTANCE, root.getType());
		assertSame(unit, root.getObject());

		InstanceEditorTreeData psClass = (InstanceEditorTreeData) provider.getChildren(root)[0];
		assertEquals("PowerSupply", psClass.getText());
		Object[] classChildren = provider.getChildren(psClass);
		assertEquals(List.of("Events", "[Global] PowerSupply.GLOBAL", "Device instances"), texts(classChildren));
		assertEquals(InstanceEditorTreeDataType.GLOBAL_DEVICE, ((InstanceEditorTreeData) classChildren[1]).getType());

		assertEquals(List.of("cycleEvent", "acqEvent", "commandEvent"), texts(provider.getChildren(classChildren[0])));
		InstanceEditorTreeData devices = (InstanceEditorTreeData) classChildren[2];
		Object[] deviceNodes = provider.getChildren(devices);
		assertEquals(List.of("PSB.MAG01", "PSB.MAG02"), texts(deviceNodes));
		assertEquals(InstanceEditorTreeDataType.DEVICE, ((InstanceEditorTreeData) deviceNodes[0]).getType());
		// Device nodes are leaves.
		assertFalse(provider.hasChildren(deviceNodes[0]));

		// a duplicated device shows under the same devices node, whose item the refreshed tree keeps
		FesaClassInstance ps = (FesaClassInstance) psClass.getObject();
		// Clones PSB.MAG02 under a new name and adds it straight to the class, without building a
		// new provider.
		DeviceInstance copy = InstanceUtils.cloneDevice(InstanceUtils.getDeviceFromClass(ps, "PSB.MAG02"));
		copy.setName("PSB.MAG03");
		ps.addDeviceInstance(copy);
		assertEquals(devices, provider.getChildren(psClass)[2]);
		// Equality and an equal hash code are checked separately, since hash-based lookups need
		// both to match.
		assertEquals(devices.hashCode(), provider.getChildren(psClass)[2].hashCode());
		assertEquals(List.of("PSB.MAG01", "PSB.MAG02", "PSB.MAG03"), texts(provider.getChildren(devices)));
	}
}
