/*
 * Describes a timer-driven event configuration: a named configuration that holds timer event
 * elements, with forwarding events taken from the base class. It is rendered as an
 * event-configuration element wrapping a Timer element.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.TimerEventConfig;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.TimerEventElement;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultTimerEventConfig extends
		DefaultEventConfig<TimerEventElement> implements TimerEventConfig {
	/**
	 * Kept in add order with duplicates allowed; getElements returns this list itself, so edits
	 * made through it reach the XML.
	 */
	private List<TimerEventElement> timerEvents = new ArrayList<TimerEventElement>();

	public DefaultTimerEventConfig(final String name,
			final EventInstance eventInstance) {
		// The name and the owning event instance are kept by DefaultEventConfig.
		super(name, eventInstance);
	}

	@Override
	public Collection<TimerEventElement> getElements() {
		return timerEvents;
	}

	@Override
	public void addElement(TimerEventElement element) {
		this.timerEvents.add(element);
	}

	@Override
	public void removeElement(TimerEventElement element) {
		this.timerEvents.remove(element);
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format("%s<event-configuration name=\"%s\">\n",
				StringUtils.nbsp(20), getName()));
		sb.append(String.format("%s<Timer>\n", StringUtils.nbsp(24)));
		// Every timer event writes one timer-event line with its period formatted by %d, and all
		// of them come before any forward-event line.
		for (TimerEventElement timerEvent : getElements()) {
			sb.append(String.format("%s<timer-event period=\"%d\"/>\n",
					StringUtils.nbsp(28), timerEvent.getPeriod()));
		}
		// Forwarding events come from the base class; when both lists are empty the output is
		// still a Timer element, with no children.
		for (ForwardingEvent fe : getForwardingEvents()) {
			sb.append(String.format("%s<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>\n",
					StringUtils.nbsp(28), fe.getClassName(), fe.getEventConfigurationName()));
		}
		sb.append(String.format("%s</Timer>\n", StringUtils.nbsp(24)));
		sb.append(String.format("%s</event-configuration>\n", StringUtils.nbsp(20)));

		return sb.toString();
	}
}
