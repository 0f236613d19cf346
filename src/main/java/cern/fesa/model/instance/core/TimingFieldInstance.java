package cern.fesa.model.instance.core;

/**
 * <p>
 * Timing field instance interface.
 * <p>
 * This interface represents a Timing Field to be added to a Timing Domain Data.
 * <p>
 */

public interface TimingFieldInstance extends FieldInstance {

	/**
	 * Returns a Timing Domain Data that this field instance belongs to.
	 * 
	 * @return Timing Domain Data that this field instance belongs to.
	 */
	TimingDomainDataInstance getTimingDomainData();

	/**
	 * Sets Timing Domain that this Timing Field will be associated to.
	 * 
	 * @param timingDomainData
	 *            Timing Domain Data that this Timing Field will be associated
	 *            to.
	 */
	void setTimingDomainData(TimingDomainDataInstance timingDomainData);

}
