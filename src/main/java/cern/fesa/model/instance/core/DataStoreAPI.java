package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Data store API interface.
 * <p>
 * Read-only view of a set of fields.
 * <p>
 */

public interface DataStoreAPI<T extends DeviceFieldInstanceAPI> {

	/**
	 * @return All the fields of the data store
	 */
	public Collection<? extends T> getFields();

	/**
	 * @param name
	 *            name of the field
	 * @return The field with the given name, or null
	 */
	public T getField(String name);
}
