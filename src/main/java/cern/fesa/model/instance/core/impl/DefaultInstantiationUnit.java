/*
 * Root of the instance model. It holds the schema location, the information block, the ordered
 * class instances and the unit-wide priority management, and toXMLString renders the whole
 * instantiation-unit document from them. The document walks the same class list twice: first it
 * writes each class's prio-management fragment, then each class's full XML. Both sections
 * therefore list the classes in insertion order.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.PrioManagement;
import cern.fesa.model.instance.util.Information;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultInstantiationUnit implements InstantiationUnit {

	private String schemaLocation;

	private Information information;

	/**
	 * getFesaClassInstances returns this list as it is, so additions made through the getter show
	 * up in the output.
	 */
	private List<FesaClassInstance> classInstances = new ArrayList<FesaClassInstance>();

	private PrioManagement prioManagement;

	public String getSchemaLocation() {
		return schemaLocation;
	}

	@Override
	public Information getInformation() {
		return information;
	}

	@Override
	public Collection<FesaClassInstance> getFesaClassInstances() {
		return classInstances;
	}

	@Override
	public PrioManagement getPrioManagement() {
		return prioManagement;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	@Override
	public void setInformation(Information information) {
		this.information = information;
	}

	@Override
	public void addFesaClassInstance(FesaClassInstance classInstance) {
		this.classInstances.add(classInstance);
	}

	@Override
	public void removeFesaClassInstance(FesaClassInstance classInstance) {
		this.classInstances.remove(classInstance);
	}

	@Override
	public void setPrioManagement(PrioManagement prioManagement) {
		this.prioManagement = prioManagement;
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		// The schema location gets a file: prefix and goes into the noNamespaceSchemaLocation
		// attribute, so schema.xsd becomes file:schema.xsd.
		sb.append(String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><instantiation-unit xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"%s\">\n",
						"file:" + getSchemaLocation()));
		// Information and prio management are both called unconditionally, so both must be set
		// before toXMLString runs.
		sb.append(getInformation().toXMLString());
		sb.append(String.format("%s<prio-management>\n", StringUtils.nbsp(4)));
		sb.append(String.format("%s<classes>\n", StringUtils.nbsp(8)));

		for (FesaClassInstance c : getFesaClassInstances()) {
			sb.append(c.prioManagementToXMLString());
		}

		sb.append(String.format("%s</classes>\n", StringUtils.nbsp(8)));
		// The unit-wide priority settings follow the per-class sections inside the same
		// prio-management element.
		sb.append(getPrioManagement().toXMLString());
		sb.append(String.format("%s</prio-management>\n",
				StringUtils.nbsp(4)));

		sb.append(String.format("%s<classes>\n", StringUtils.nbsp(4)));

		for (FesaClassInstance classInstance : getFesaClassInstances()) {
			sb.append(classInstance.toXMLString());
		}

		sb.append(String.format("%s</classes>\n", StringUtils.nbsp(4)));
		sb.append("</instantiation-unit>\n");
		return sb.toString();
	}
}
