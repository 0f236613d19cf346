/*
 * A named field with a string value and an optional idref, written as one XML element that holds a
 * value child.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.FieldInstance;
import cern.fesa.model.instance.util.impl.StringUtils;

public class DefaultFieldInstance implements FieldInstance {
	protected String name;
	protected String value;
	/**
	 * Stays null unless setIdRef is called; while it is null, no idref attribute is written.
	 */
	protected String idRef;

	public DefaultFieldInstance(String name, String value) {
		setName(name);
		setValue(value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	@Override
	public String toXMLString() {
		// Name "gain", value "3" and idref "x" give <gain idref="x">, then <value>3</value> at
		// nbsp(24), then </gain> at nbsp(20).
		return new StringBuilder(StringUtils.nbsp(20))
				.append(String
						.format("<%s%s>\n%s<value>%s</value>\n%s</%s>\n",
								getName(),
								idRef == null ? "" : new StringBuilder(
										" idref=\"").append(getIdRef())
										.append("\"").toString(),
								StringUtils.nbsp(24), getValueAsString(),
								StringUtils.nbsp(20), getName())).toString();
	}
}
