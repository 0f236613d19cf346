package cern.fesa.model.instance.util;

/**
 * Enumeration which stores the possible states of a device instance.
 */
public enum DeviceState {

	/**
	 * Each constant carries its XML spelling, which toString returns and getEnum matches.
	 */
	DEVELOPMENT("development"),
	OPERATIONAL("operational"),
	EXPERT("expert"),
	OBSOLETE("obsolete");

	private String value;

	private DeviceState(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Gets the enum value for its XML value.
	 * 
	 * @param value
	 *            the XML value
	 * @return the enum value for the given XML value
	 */
	public static DeviceState getEnum(String value) {
		for (DeviceState v : values())
			if (v.toString().equals(value)) return v;
		// Thrown for any value that matches no spelling exactly, including null and other letter
		// case.
		throw new IllegalArgumentException();
	}
}
