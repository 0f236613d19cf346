package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Timing domain field instance interface.
 * <p>
 * This interface represents a Timing Domain Data field to be added to a FESA Class.
 * <p>
 */

public interface TimingDomainDataInstance extends DataStore<DeviceFieldInstance> {

	/**
	 * 
	 * @return Timing domain name.
	 */
	String getName();

	/**
	 * Returns a list of timing fields which belong to the same DataStore.
	 * 
	 * @return List of timing fields.
	 */
	Collection<TimingFieldInstance> getTimingFields();

	/**
	 * Return a FESA Class Instance that this Timing Domain Data field belongs to.
	 * 
	 * @return FESA Class instance that this Timing Domain Data field belongs to.
	 */
	FesaClassInstance getClassInstance();

	/**
	 * Returns the XML form of this timing domain data. The explicit public modifier has no effect
	 * in an interface; it matches the other declarations.
	 */
	public String toXMLString();

	/**
	 * Sets Timing Domain name.
	 * 
	 * @param name
	 *            Timing Domain name.
	 */
	void setName(String name);

	/**
	 * Adds a Timing Field to the Timing Domain Data field.
	 * 
	 * @param timingField
	 */
	void addTimingField(TimingFieldInstance timingField);

	/**
	 * Removes a Timing Field from the Timing Domain Data field.
	 * 
	 * @param timingField
	 */
	void removeTimingField(TimingFieldInstance timingField);

	/**
	 * Sets FESA Class Instance that this Timing Domain field will be associated
	 * to.
	 * 
	 * @param classInstance
	 *            FESA Class Instance.
	 */
	void setClassInstance(FesaClassInstance classInstance);

}
