package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Data store interface.
 * <p>
 * A set of fields which can be looked up by name.
 * <p>
 */

public interface DataStore<T extends DeviceFieldInstance> {

	/**
	 * @return All the fields of the data store
	 */
	public Collection<T> getFields();

	/**
	 * @param name
	 *            name of the field
	 * @return The field with the given name, or null
	 */
	public T getField(String name);

	/**
	 * Adds a field to the data store.
	 * 
	 * @param field
	 *            the field
	 */
	public void addField(T field);
}
