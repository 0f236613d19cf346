package cern.fesa.model.instance.core;

/**
 * <p>
 * Timing field instance interface.
 * <p>
 * This interface represents a Timing Field to be added to a Timing Domain Data.
 * <p>
 */

public interface TimingFieldInstanceAPI extends FieldInstanceAPI {

	/**
	 * Returns a Timing Domain Data that this field instance belongs to.
	 * 
	 * @return Timing Domain Data that this field instance belongs to.
	 */
	<T extends TimingDomainDataInstanceAPI> T getTimingDomainData();

}
