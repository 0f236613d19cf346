/*
 * The on-subscription counterpart of the on-demand configuration. It holds subscription elements,
 * each naming a context, a device and a property, and writes them together with the parent's
 * forwarding events inside an OnSubscription block.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.OnSubscriptionEventConfig;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.OnSubscriptionEventElement;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultOnSubscriptionEventConfig extends
		DefaultEventConfig<OnSubscriptionEventElement> implements
		OnSubscriptionEventConfig {
	/**
	 * getElements returns this same list, so changes made through the returned Collection reach
	 * the output; duplicates are kept.
	 */
	List<OnSubscriptionEventElement> onSubscriptionEvents = new ArrayList<OnSubscriptionEventElement>();

	public DefaultOnSubscriptionEventConfig(final String name,
			final EventInstance eventInstance) {
		super(name, eventInstance);
	}

	@Override
	public Collection<OnSubscriptionEventElement> getElements() {
		return onSubscriptionEvents;
	}

	@Override
	public void addElement(OnSubscriptionEventElement element) {
		this.onSubscriptionEvents.add(element);
	}

	@Override
	public void removeElement(OnSubscriptionEventElement element) {
		this.onSubscriptionEvents.remove(element);
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format(
				"%s<event-configuration name=\"%s\">\n", StringUtils.nbsp(20),
				getName()));
		sb.append(String.format("%s<OnSubscription>\n", StringUtils.nbsp(24)));
		// Writes one self-closing tag per element in insertion order: context c, device d and
		// property p give <on-subscription-event context="c" device="d" property="p"/>.
		for (OnSubscriptionEventElement evt : getElements()) {
			sb.append(String
					.format("%s<on-subscription-event context=\"%s\" device=\"%s\" property=\"%s\"/>\n",
							StringUtils.nbsp(28), evt.getContext(), evt
									.getDeviceName(), evt.getProperty()));
		}
		// Forwarding events are appended after all subscription tags, still inside OnSubscription,
		// so an empty element list with forwards yields only forward-event lines.
		for (ForwardingEvent fe : getForwardingEvents()) {
			sb.append(String.format("%s<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>\n",
					StringUtils.nbsp(28), fe.getClassName(), fe.getEventConfigurationName()));
		}
		sb.append(String.format("%s</OnSubscription>\n", StringUtils.nbsp(24)));
		sb.append(String.format("%s</event-configuration>\n",
				StringUtils.nbsp(20)));

		return sb.toString();
	}
}
