package cern.fesa.model.instance.core;

/**
 * <p>
 * Global device instance interface.
 * <p>
 * The one global instance of a FESA class, which holds the class-wide fields.
 * <p>
 */

public interface GlobalDeviceInstance extends DeviceInstance {

}
