/*
 * Named timing domain data of one FESA class instance, holding two ordered lists (timing fields
 * and plain device fields) and a lookup of a device field by name. It is rendered as a
 * timing-domain-data element. The constructor goes through the setters, so the name and the owning
 * class instance can later be changed the same way.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceFieldInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.core.TimingFieldInstance;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultTimingDomainDataInstance implements TimingDomainDataInstance {

	private String name;
	/**
	 * Back reference to the owning class instance; it is only stored here, and this object is not
	 * added to that instance's collection.
	 */
	private FesaClassInstance classInstance;
	private List<TimingFieldInstance> timingFields = new ArrayList<TimingFieldInstance>();
	private List<DeviceFieldInstance> fields = new ArrayList<DeviceFieldInstance>();

	public DefaultTimingDomainDataInstance(final String name,
			final FesaClassInstance classInstance) {
		setName(name);
		setClassInstance(classInstance);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Collection<TimingFieldInstance> getTimingFields() {
		return timingFields;
	}

	@Override
	public FesaClassInstance getClassInstance() {
		return classInstance;
	}

	@Override
	public Collection<DeviceFieldInstance> getFields() {
		return fields;
	}

	@Override
	public DeviceFieldInstance getField(String name) {
		// Linear search in add order that returns the first field whose name equals the argument,
		// so with duplicate names the later ones are never found. It returns null when nothing
		// matches, including for a null argument.
		for (DeviceFieldInstance field : fields) {
			if (field.getName().equals(name)) return field;
		}
		return null;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void addTimingField(TimingFieldInstance timingField) {
		this.timingFields.add(timingField);
	}

	@Override
	public void removeTimingField(TimingFieldInstance timingField) {
		this.timingFields.remove(timingField);
	}

	@Override
	public void addField(DeviceFieldInstance field) {
		this.fields.add(field);
	}

	@Override
	public void setClassInstance(FesaClassInstance classInstance) {
		this.classInstance = classInstance;
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format("%s<timing-domain-data name=\"%s\">\n",
				StringUtils.nbsp(12), getName()));
		// the configuration of the instance schema is empty without timing fields and fields
		final boolean empty = getTimingFields().isEmpty() && getFields().isEmpty();
		// When empty, a self-closing configuration tag is written and the close tag below is
		// skipped. For example, no timing fields and one field give an open tag, the field's XML,
		// then a close tag.
		sb.append(String.format(empty ? "%s<configuration/>\n" : "%s<configuration>\n", StringUtils.nbsp(16)));

		// Timing fields are written before plain fields, each in add order. Their XML is appended
		// as the fields return it, with nothing added here.
		for (TimingFieldInstance timingField : getTimingFields()) {
			sb.append(timingField.toXMLString());
		}
		for (DeviceFieldInstance field : getFields()) {
			sb.append(field.toXMLString());
		}

		if (!empty) {
			sb.append(String.format("%s</configuration>\n", StringUtils.nbsp(16)));
		}
		sb.append(String.format("%s</timing-domain-data>\n", StringUtils.nbsp(12)));
		return sb.toString();
	}
}
