/*
 * Describes a timing-driven event configuration: a named configuration that holds timing event
 * elements. It is rendered as an event-configuration element wrapping a Timing element, with one
 * hardware-event line per element followed by the forwarding events from the base class.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.TimingEventConfig;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.TimingEventElement;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultTimingEventConfig extends
		DefaultEventConfig<TimingEventElement> implements TimingEventConfig {
	/**
	 * Kept in add order with duplicates allowed; getElements exposes this list itself, so edits
	 * made through it reach the XML.
	 */
	private List<TimingEventElement> timingEvents = new ArrayList<TimingEventElement>();

	public DefaultTimingEventConfig(final String name,
			final EventInstance eventInstance) {
		super(name, eventInstance);
	}

	@Override
	public Collection<TimingEventElement> getElements() {
		return timingEvents;
	}

	@Override
	public void addElement(TimingEventElement element) {
		this.timingEvents.add(element);
	}

	@Override
	public void removeElement(TimingEventElement element) {
		// Removes only the first element equal to the argument; a missing element leaves the list
		// unchanged.
		this.timingEvents.remove(element);
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format("%s<event-configuration name=\"%s\">\n",
				StringUtils.nbsp(20), getName()));
		sb.append(String.format("%s<Timing>\n", StringUtils.nbsp(24)));
		for (TimingEventElement timingEvent : getElements()) {
			// Only the event name of each element is written, inserted as the name attribute with
			// %s.
			sb.append(String.format("%s<hardware-event name=\"%s\"/>\n",
					StringUtils.nbsp(28), timingEvent.getEventName()));
		}
		for (ForwardingEvent fe : getForwardingEvents()) {
			sb.append(String.format("%s<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>\n",
					StringUtils.nbsp(28), fe.getClassName(), fe.getEventConfigurationName()));
		}
		// Indents step by four from 20: the configuration at 20, Timing at 24 and its children at
		// 28.
		sb.append(String.format("%s</Timing>\n", StringUtils.nbsp(24)));
		sb.append(String.format("%s</event-configuration>\n", StringUtils.nbsp(20)));

		return sb.toString();
	}
}
