/*
 * Describes a thread with a name, an optional priority, an optional CPU affinity mask and an
 * optional id reference, and writes it as one self-closing XML element whose tag is the name.
 */
package cern.fesa.model.instance.util.impl;

public class DefaultThread implements cern.fesa.model.instance.util.Thread {

	private String name;
	private Integer priority;
	private Long affinity;
	private String idRef;

	public DefaultThread(String name) {
		setName(name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Integer getPriority() {
		return priority;
	}

	@Override
	public Long getAffinity() {
		return affinity;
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
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@Override
	public void setAffinity(Long affinity) {
		this.affinity = affinity;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	@Override
	public String toXMLString(int indent) {
		// Leaves out each null attribute and writes the affinity in hex, so indent 2, name "rt",
		// priority 50 and affinity 3 give '  <rt prio="50" affinity="0x3"/>' followed by a
		// newline.
		return String.format("%s<%s%s%s%s/>\n", StringUtils.nbsp(indent), getName(),
				priority == null ? "" : " prio=\"" + priority + "\"",
				affinity == null ? "" : " affinity=\"0x" + Long.toHexString(affinity) + "\"",
				idRef == null ? "" : " idref=\"" + idRef + "\"");
	}
}
