/*
 * A field instance of timing domain data: its name and value are handled by DefaultFieldInstance,
 * and it adds a settable link back to the timing domain data it belongs to.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.core.TimingFieldInstance;

public class DefaultTimingFieldInstance extends DefaultFieldInstance implements TimingFieldInstance {

	/**
	 * Null until setTimingDomainData is called; the constructor does not set it.
	 */
	private TimingDomainDataInstance timingDomainData;

	public DefaultTimingFieldInstance(String name, String value) {
		super(name, value);
	}

	@Override
	public TimingDomainDataInstance getTimingDomainData() {
		return timingDomainData;
	}

	@Override
	public void setTimingDomainData(TimingDomainDataInstance timingDomainData) {
		this.timingDomainData = timingDomainData;
	}
}
