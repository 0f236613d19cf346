/*
 * Checks that InstanceSerializer reads an instantiation-unit file into the instance model and that
 * toXMLString writes the very same text back, then checks values throughout the model. Each test
 * writes the fixture into its temporary folder through instanceFile, which turns "file:schema/"
 * locations into the absolute test schema folder. Further tests cover an empty timing
 * configuration, a device state that does not exist, and the cloning of a device, which must copy
 * its values but keep the class's event objects.
 */
package cern.fesa.model.instance.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.MultiDimensionalFieldInstance;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.model.instance.util.impl.InstanceUtils;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceSerializerTest {

	/**
	 * JUnit gives each test a new folder.
	 */
	@TempDir
	Path tmp;

	/** Writes the instance file with its schema location pointing at the test schemas. */
	static File instanceFile(Path dir, String text) throws Exception {
		// The schema folder must exist on disk as a classpath directory.
		File schemaDir = new File(InstanceSerializerTest.class.getResource("/model/instance/schema").toURI());
		File file = dir.resolve("PowerSupplyDU_M.instance").toFile();
		// Every "file:schema/" is rewritten, and the rewritten text is what the round trip
		// compares with.
		Files.writeString(file.toPath(), text.replace("file:schema/", "file:" + schemaDir.getAbsolutePath() + "/"));
		return file;
	}

	static String resource() throws Exception {
		// Decoded as UTF-8 whatever the platform's default charset.
		return new String(InstanceSerializerTest.class.getResourceAsStream("/model/instance/PowerSupplyDU_M.instance")
				.readAllBytes(), "UTF-8");
	}

	@Test
	void instanceFileRoundTripKeepsDevicesAndValues() throws Exception {
		File file = instanceFile(tmp, resource());
		String written = InstanceSerializer.deserialize(file).toXMLString();
		// Whitespace and attribute order must come out exactly as in the file.
		assertEquals(Files.readString(file.toPath()), written);

		// Parsing the written text again through a DOM document checks that both input paths give
		// the same model.
		InstantiationUnit iu = InstanceSerializer.deserialize(XmlUtils.buildDocument(written));

		assertEquals("fectest01", iu.getInformation().getFecName());
		assertEquals("7.3.0", iu.getInformation().getFesaVersion());
		assertEquals(List.of("AcquisitionLayer"), iu.getPrioManagement().getConcurrencyLayerThreads().stream()
				.map(t -> t.getName()).collect(Collectors.toList()));
		// Thread affinity is held as a long.
		assertEquals(3L, iu.getPrioManagement().getConcurrencyLayerThreads().iterator().next().getAffinity());
		assertEquals(2, iu.getPrioManagement().getCommonEventSourceThreads().size());

		FesaClassInstance ps = iu.getFesaClassInstances().iterator().next();
		assertEquals("PowerSupply", ps.getName());
		assertEquals(8, ps.getRollingBuffer().getDepth());
		assertEquals(26, ps.getOnDemandEventSourceThreads().iterator().next().getPriority());
		// The global device is named after the class with .GLOBAL and holds pointCount, which the
		// ramp table's second dimension refers to.
		assertEquals("PowerSupply.GLOBAL", ps.getGlobalDeviceInstance().getName());
		assertEquals("16", ps.getGlobalDeviceInstance().getField("pointCount").getValueAsString());

		// get throws if no event named acqEvent exists.
		EventInstance acq = ps.getEventInstances().stream().filter(e -> e.getName().equals("acqEvent")).findFirst()
				.get();
		assertEquals(EventInstanceType.TIMER, acq.getEventType());
		assertEquals("NO_ACQ", acq.getUnusedEventConfigName());
		assertEquals("monitorAcq", acq.getEventConfig("acq1Hz").getForwardingEvents().iterator().next()
				.getEventConfigurationName());

		// Looks the device up by name in the class; a name that is not there gives null.
		DeviceInstance mag1 = InstanceUtils.getDeviceFromClass(ps, "PSB.MAG01");
		assertEquals(1, mag1.getId().getId());
		assertEquals(DeviceState.OPERATIONAL, mag1.getState());
		assertEquals("PSB", mag1.getTimingDomain().getValue());
		assertEquals("RING1", mag1.getAcceleratorZone().getValue());
		assertEquals("Main dipole supply", mag1.getBaseConfFields().iterator().next().getValue("value"));
		assertEquals("24.5", mag1.getField("voltageMax").getValueAsString());
		assertEquals("12.5", mag1.getSettingFields().iterator().next().getValueAsString());
		assertEquals("ON", mag1.getField("status").getValueAsString());
		// Event mappings are keyed by the EventInstance object itself.
		assertEquals("acq10Hz", mag1.getEventMappings().get(acq).getName());

		MultiDimensionalFieldInstance ramp = (MultiDimensionalFieldInstance) mag1.getField("rampTable");
		assertEquals(MultiDimensionalFieldType.FUNCTION, ramp.getFieldType());
		assertEquals("_3", ramp.getIdRef());
		// The first dimension has the fixed size 2; the second is tied to the global field
		// pointCount, 16 in this file.
		assertEquals(2, ramp.getDimensions().get(0).getDimension());
		Dimension points = ramp.getDimensions().get(1);
		assertTrue(points.isGlobalField());
		assertEquals("pointCount", points.getFieldName());

		DeviceInstance mag2 = InstanceUtils.getDeviceFromClass(ps, "PSB.MAG02");
		// MAG02 has neither an accelerator zone nor a mapping for acqEvent, and both come back as
		// null.
		assertNull(mag2.getAcceleratorZone());
		assertNull(mag2.getEventMappings().get(acq));
		// A dimension can also name a field of the device itself, here voltageMax.
		assertEquals("voltageMax", ((MultiDimensionalFieldInstance) mag2.getField("calibration")).getDimensions()
				.get(0).getFieldName());

		TimingDomainDataInstance timing = ps.getTimingDomainData().iterator().next();
		assertEquals("PSB.USER.ALL", timing.getTimingFields().iterator().next().getValueAsString());
		assertEquals("5", timing.getField("startDelay").getValueAsString());
	}

	@Test
	void timingDomainDataWithoutFieldsIsWrittenAsAnEmptyConfiguration() throws Exception {
		// (?s) lets . match line breaks and the lazy .*? stops at the first </configuration>, so
		// only the PSB block's configuration becomes <configuration/>; $1 keeps its opening tag
		// and whitespace.
		String text = resource().replaceAll("(?s)(<timing-domain-data name=\"PSB\">\\s*)<configuration>.*?</configuration>",
				"$1<configuration/>");
		File file = instanceFile(tmp, text);

		// The empty configuration must be written back in the same self-closed form.
		assertEquals(Files.readString(file.toPath()), InstanceSerializer.deserialize(file).toXMLString());
	}

	@Test
	void unknownDeviceStateIsRejected() throws Exception {
		String text = resource().replace("state=\"development\"", "state=\"retired\"");
		// retired is not a device state, so reading the file must throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> InstanceSerializer.deserialize(instanceFile(tmp, text)));
	}

	@Test
	void clonedDeviceIsIndependentButSharesTheClassEvents() throws Exception {
		FesaClassInstance ps = InstanceSerializer.deserialize(instanceFile(tmp, resource())).getFesaClassInstances()
				.iterator().next();
		DeviceInstance mag1 = InstanceUtils.getDeviceFromClass(ps, "PSB.MAG01");
		// The copy gets a new name, a new voltageMax and a new accelerator, which must leave MAG01
		// untouched.
		DeviceInstance copy = InstanceUtils.cloneDevice(mag1);
		copy.setName("PSB.MAG03");
		copy.getField("voltageMax").setValue("30.0");
		copy.getAccelerator().setValue("LEIR");

		assertEquals("24.5", mag1.getField("voltageMax").getValueAsString());
		assertEquals("PSB", mag1.getAccelerator().getValue());
		// The copy maps to the same event objects of the class.
		assertEquals(mag1.getEventMappings(), copy.getEventMappings());
		assertInstanceOf(MultiDimensionalFieldInstance.class, copy.getField("calibration"));
		// The copy's XML is the original's with exactly those three edits.
		assertEquals(mag1.toXMLString().replace("PSB.MAG01", "PSB.MAG03").replace("24.5", "30.0")
				.replace("accelerator value=\"PSB\"", "accelerator value=\"LEIR\""), copy.toXMLString());
		// Cloning does not add the copy to the class.
		assertNull(InstanceUtils.getDeviceFromClass(ps, "PSB.MAG03"));
	}
}
