/*
 * An on-demand event configuration. It keeps an ordered list of on-demand elements and renders
 * them, together with the inherited forwarding events, as one event-configuration element wrapped
 * around an OnDemand block.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.OnDemandEventConfig;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.OnDemandEventElement;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultOnDemandEventConfig extends
		DefaultEventConfig<OnDemandEventElement> implements OnDemandEventConfig {
	/**
	 * getElements exposes this list directly; duplicates are kept, and remove drops only the first
	 * equal entry.
	 */
	private List<OnDemandEventElement> onDemandEvents = new ArrayList<OnDemandEventElement>();

	public DefaultOnDemandEventConfig(final String name,
			final EventInstance eventInstance) {
		super(name, eventInstance);
	}

	@Override
	public Collection<OnDemandEventElement> getElements() {
		return onDemandEvents;
	}

	@Override
	public void addElement(OnDemandEventElement element) {
		this.onDemandEvents.add(element);
	}

	@Override
	public void removeElement(OnDemandEventElement element) {
		this.onDemandEvents.remove(element);
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format("%s<event-configuration name=\"%s\">\n",
				StringUtils.nbsp(20), getName()));
		sb.append(String.format("%s<OnDemand>\n", StringUtils.nbsp(24)));
		// Each element contributes only its event reference: a ref of src1 becomes
		// <on-demand-event-source-ref name="src1"/> at nbsp(28).
		for (OnDemandEventElement onDemandEvtRef : getElements()) {
			String evtName = onDemandEvtRef.getEventRef(); 
			sb.append(String.format(
					"%s<on-demand-event-source-ref name=\"%s\"/>\n",
					StringUtils.nbsp(28), evtName));
		}
		// Forwarding events come from the parent and always follow the source refs inside
		// OnDemand; each one names the target class and its event configuration.
		for (ForwardingEvent fe : getForwardingEvents()) {
			sb.append(String.format("%s<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>\n", 
					StringUtils.nbsp(28), fe.getClassName(), fe.getEventConfigurationName()));
		}
		sb.append(String.format("%s</OnDemand>\n", StringUtils.nbsp(24)));
		sb.append(String.format("%s</event-configuration>\n", StringUtils.nbsp(20)));
		
		return sb.toString();
	}
}
