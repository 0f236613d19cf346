/*
 * Holds one class's runtime configuration inside an instantiation unit and writes it out as two
 * XML fragments. The configuration is a name, an optional rolling buffer, device instances, one
 * global device, event mappings, timing-domain data and three groups of threads. toXMLString emits
 * the device and event section, and prioManagementToXMLString emits the thread-priority section;
 * DefaultInstantiationUnit calls both for each class it holds. Every collection is an ArrayList,
 * so insertion order is output order and duplicates are kept. Nothing is checked on add; the XML
 * builders read whatever state is present when they run.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.util.RollingBuffer;
import cern.fesa.model.instance.util.Thread;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultFesaClassInstance implements FesaClassInstance {
	private String name;
	private RollingBuffer rollingBuffer;
	/**
	 * The getters return these lists themselves rather than copies, so anything added through a
	 * returned Collection changes what toXMLString writes.
	 */
	private List<DeviceInstance> deviceInstances = new ArrayList<DeviceInstance>();
	/**
	 * Only one global device is held, and toXMLString calls it unconditionally, so it has to be
	 * set before serializing.
	 */
	private GlobalDeviceInstance globalDeviceInstance;
	private List<EventInstance> eventInstances = new ArrayList<EventInstance>();
	private List<TimingDomainDataInstance> timingDomainData = new ArrayList<TimingDomainDataInstance>();

	/**
	 * Back-reference to the owning unit; the constructor sets it, but no XML method here reads it.
	 */
	private InstantiationUnit instantiationUnit;

	/**
	 * The three thread lists feed only the prio-management fragment; toXMLString never reads them.
	 */
	private List<Thread> clientNotificationThreads = new ArrayList<Thread>();
	private List<Thread> customEventSourceThreads = new ArrayList<Thread>();
	private List<Thread> onDemandEventSourceThreads = new ArrayList<Thread>();

	/**
	 * Because this constructor is private, callers can only build an instance by supplying a name
	 * and a unit.
	 */
	private DefaultFesaClassInstance() {
		super();
	}

	public DefaultFesaClassInstance(final String name,
			final InstantiationUnit instantiationUnit) {
		this();
		setName(name);
		setInstantiationUnit(instantiationUnit);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public RollingBuffer getRollingBuffer() {
		return rollingBuffer;
	}

	@Override
	public Collection<DeviceInstance> getDeviceInstances() {
		return deviceInstances;
	}

	@Override
	public GlobalDeviceInstance getGlobalDeviceInstance() {
		return globalDeviceInstance;
	}

	@Override
	public Collection<EventInstance> getEventInstances() {
		return eventInstances;
	}

	@Override
	public Collection<TimingDomainDataInstance> getTimingDomainData() {
		return timingDomainData;
	}

	@Override
	public Collection<Thread> getClientNotificationThreads() {
		return clientNotificationThreads;
	}

	@Override
	public Collection<Thread> getCustomEventSourceThreads() {
		return customEventSourceThreads;
	}

	@Override
	public Collection<Thread> getOnDemandEventSourceThreads() {
		return onDemandEventSourceThreads;
	}

	@Override
	public void setRollingBuffer(RollingBuffer rollingBuffer) {
		this.rollingBuffer = rollingBuffer;
	}

	@Override
	public void addDeviceInstance(DeviceInstance deviceInstance) {
		this.deviceInstances.add(deviceInstance);
	}

	@Override
	public void removeDeviceInstance(DeviceInstance deviceInstance) {
		// List.remove drops only the first equal element and does nothing when the element is
		// absent.
		this.deviceInstances.remove(deviceInstance);
	}

	@Override
	public void setGlobalDeviceInstance(GlobalDeviceInstance globalDeviceInstance) {
		this.globalDeviceInstance = globalDeviceInstance;
	}

	@Override
	public void addEventInstance(EventInstance eventInstance) {
		this.eventInstances.add(eventInstance);
	}

	@Override
	public void removeEventInstance(EventInstance eventInstance) {
		this.eventInstances.remove(eventInstance);
	}

	@Override
	public void addTimingDomainData(TimingDomainDataInstance data) {
		this.timingDomainData.add(data);
	}

	@Override
	public void removeTimingDomainData(TimingDomainDataInstance data) {
		this.timingDomainData.remove(data);
	}

	@Override
	public void addClientNotificationThread(Thread clientNotificationThread) {
		this.clientNotificationThreads.add(clientNotificationThread);
	}

	@Override
	public void removeClientNotificationThread(Thread clientNotificationThread) {
		this.clientNotificationThreads.remove(clientNotificationThread);
	}

	@Override
	public void addCustomEventSourcesThread(Thread customEventSourceThread) {
		this.customEventSourceThreads.add(customEventSourceThread);
	}

	@Override
	public void removeCustomEventSourcesThread(Thread customEventSourceThread) {
		this.customEventSourceThreads.remove(customEventSourceThread);
	}

	@Override
	public void addOnDemandEventSourcesThread(Thread onDemandEventSourceThread) {
		this.onDemandEventSourceThreads.add(onDemandEventSourceThread);
	}

	@Override
	public void removeOnDemandEventSourcesThread(
			Thread onDemandEventSourceThread) {
		this.onDemandEventSourceThreads.remove(onDemandEventSourceThread);
	}

	@Override
	public InstantiationUnit getInstantiationUnit() {
		return instantiationUnit;
	}

	@Override
	public void setInstantiationUnit(InstantiationUnit instantiationUnit) {
		this.instantiationUnit = instantiationUnit;
	}

	@Override
	public String toXMLString() {
		// The class element opens at nbsp(8) and its children sit at nbsp(12), one level inside
		// the nbsp(4) classes wrapper that DefaultInstantiationUnit writes.
		StringBuilder sb = new StringBuilder(String.format("%s<%s>\n",
				StringUtils.nbsp(8), getName()));

		// The rolling buffer is optional: with none set, no rolling-buffer tag appears; with depth
		// 5 the line reads <rolling-buffer depth="5"/>.
		if (getRollingBuffer() != null) {
			sb.append(String.format(
					"%s<rolling-buffer depth=\"%d\"/>\n",
					StringUtils.nbsp(12), getRollingBuffer().getDepth()));
		}
		// Child order is fixed: the events mapping, then each device, then the global device, then
		// the timing-domain data.
		sb.append(eventMappingToXMLString());

		for (DeviceInstance device : getDeviceInstances()) {
			sb.append(device.toXMLString());
		}

		sb.append(getGlobalDeviceInstance().toXMLString());

		for (TimingDomainDataInstance timingData : getTimingDomainData()) {
			sb.append(timingData.toXMLString());
		}

		sb.append(String.format("%s</%s>\n", StringUtils.nbsp(8),
				getName()));
		return sb.toString();
	}

	/**
	 * Returns an empty string when no events are mapped, so the events-mapping wrapper is never
	 * written empty; otherwise each event's own XML goes between the tags.
	 */
	private String eventMappingToXMLString() {
		StringBuilder sb = new StringBuilder();
		if (!getEventInstances().isEmpty()) {
			sb.append(String.format("%s<events-mapping>\n", StringUtils.nbsp(12)));
			for (EventInstance event : getEventInstances()) {
				sb.append(event.toXMLString());
			}
			sb.append(String.format("%s</events-mapping>\n", StringUtils.nbsp(12)));
		}
		
		return sb.toString();
	}

	@Override
	public String prioManagementToXMLString() {
		StringBuilder sb = new StringBuilder();
		// Uses the same class-name element as toXMLString but one level deeper, at nbsp(12),
		// because DefaultInstantiationUnit nests it under prio-management and its classes element.
		sb.append(String.format("%s<%s>\n", StringUtils.nbsp(12),
				getName()));

		// Each of the three thread groups is written only when non-empty, so a class with no
		// threads yields just its opening and closing tags. Threads get width 20, one level inside
		// the group tag at 16.
		if (!getClientNotificationThreads().isEmpty()) {
			sb.append(String.format("%s<client-notification-threads>\n", StringUtils.nbsp(16)));

			for (Thread t : getClientNotificationThreads()) {
				sb.append(t.toXMLString(20));
			}

			sb.append(String.format("%s</client-notification-threads>\n", StringUtils.nbsp(16)));
		}
		
		if (!getCustomEventSourceThreads() .isEmpty()) {
			sb.append(String.format("%s<custom-event-sources>\n", StringUtils.nbsp(16)));
			for (Thread t : getCustomEventSourceThreads() ) {
				sb.append(t.toXMLString(20));
			}
			sb.append(String.format("%s</custom-event-sources>\n", StringUtils.nbsp(16)));
		}
		
		if (!getOnDemandEventSourceThreads().isEmpty()) {
			sb.append(String.format("%s<on-demand-event-sources>\n", StringUtils.nbsp(16)));

			for (Thread t : getOnDemandEventSourceThreads()) {
				sb.append(t.toXMLString(20));
			}
			
			sb.append(String.format("%s</on-demand-event-sources>\n", StringUtils.nbsp(16)));
		}

		sb.append(String.format("%s</%s>\n", StringUtils.nbsp(12), getName()));
		return sb.toString();
	}
}
