package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Timing domain field instance interface.
 * <p>
 * This interface represents a Timing Domain Data field to be added to a FESA Class.
 * <p>
 */

public interface TimingDomainDataInstanceAPI extends DataStoreAPI<DeviceFieldInstanceAPI> {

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
	Collection<? extends TimingFieldInstanceAPI> getTimingFields();

	/**
	 * Return a FESA Class Instance that this Timing Domain Data field belongs to.
	 * 
	 * @return FESA Class instance that this Timing Domain Data field belongs to.
	 */
	<T extends FesaClassInstanceAPI> T getClassInstance();

	/**
	 * Returns the XML form of this timing domain data. The explicit public modifier is redundant
	 * in an interface.
	 */
	public String toXMLString();


}
