/*
 * Holds the six text items of an instance file's information element and renders them as XML. All
 * items are null until set. toXMLString writes the information tags and, in a fixed order, one
 * child element for each item that is not null.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.Information;

public class DefaultInformation implements Information {

	private String deployUnitName;
	private String deployUnitVersion;
	private String fecName;
	private String serverName;
	/**
	 * Kept as a string and written exactly as given; its format is not checked here.
	 */
	private String timestamp;
	private String fesaVersion;

	@Override
	public String getDeployUnitName() {
		return deployUnitName;
	}

	@Override
	public String getDeployUnitVersion() {
		return deployUnitVersion;
	}

	@Override
	public String getFecName() {
		return fecName;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public String getFesaVersion() {
		return fesaVersion;
	}

	@Override
	public void setDeployUnitName(String deployUnitName) {
		this.deployUnitName = deployUnitName;
	}

	@Override
	public void setDeployUnitVersion(String deployUnitVersion) {
		this.deployUnitVersion = deployUnitVersion;
	}

	@Override
	public void setFecName(String fecName) {
		this.fecName = fecName;
	}

	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void setFesaVersion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}

	/**
	 * Returns the information element with its child elements; the ones not set are left out.
	 */
	@Override
	public String toXMLString() {
		// The information element uses indent width 4 and its children use 8.
		StringBuilder sb = new StringBuilder(String.format("%s<information>\n", StringUtils.nbsp(4)));
		sb.append(element("deploy-unit-name", deployUnitName));
		sb.append(element("deploy-unit-version", deployUnitVersion));
		sb.append(element("fec-name", fecName));
		sb.append(element("server-name", serverName));
		sb.append(element("timestamp", timestamp));
		sb.append(element("fesa-version", fesaVersion));
		sb.append(String.format("%s</information>\n", StringUtils.nbsp(4)));
		return sb.toString();
	}

	private static String element(String tag, String value) {
		// A null value skips the element entirely, while any non-null value, even an empty one,
		// writes an open and close pair with the value inserted by %s. For example, with only
		// deployUnitName set the output is three lines: information open, deploy-unit-name,
		// information close.
		return value == null ? "" : String.format("%s<%s>%s</%s>\n", StringUtils.nbsp(8), tag, value, tag);
	}
}
