/*
 * Plain bean pairing a version string with a message key; UpdateWarningDialog parses the version
 * and looks up the key. Both fields stay null until their setters run.
 */
package cern.fesa.plugin.popup;

public class UpdateWarningMessageKey {
	private String fesaVersion;
	private String messageKey;

	public UpdateWarningMessageKey() {
	}

	public void setFesaVersion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}

	public String getFesaVersion() {
		return this.fesaVersion;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return this.messageKey;
	}
}
