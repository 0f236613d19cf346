package cern.fesa.control.resource;

import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Knows the timing domains with their accelerators and accelerator zones, the timing fields of each timing domain
 * and the known FECs. They are read from the device configuration of the framework resources.
 */
public class DeviceConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationManager.class);

    private static final String DEVICE_CONFIGURATION = "device-configuration.xml";

    private ResourceLocator resourceLocator;

    /**
     * Filled by load(); fecNames also serves as the "already loaded" flag.
     */
    private Map<String, SortedSet<String>> accelerators;
    private Map<String, SortedSet<String>> acceleratorZones;
    private Map<String, SortedSet<String>> timingFields;
    private Map<String, String> timingDomains;
    private List<String> fecNames;

    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * @return the timing domain of the accelerator, or null if it is unknown
     */
    public String getTimingDomain(String accelerator) {
        // Every getter first calls load(), so the file is read on first use.
        load();
        return timingDomains.get(accelerator);
    }

    /**
     * @return the accelerators of the timing domain, empty if it is unknown
     */
    public SortedSet<String> getAccelerators(String timingDomain) {
        load();
        return accelerators.getOrDefault(timingDomain, Collections.emptySortedSet());
    }

    /**
     * @return the zones of the accelerator, empty if it is unknown
     */
    public SortedSet<String> getAcceleratorZones(String accelerator) {
        load();
        return acceleratorZones.getOrDefault(accelerator, Collections.emptySortedSet());
    }

    /**
     * @return the timing fields of the timing domain, empty if it is unknown
     */
    public SortedSet<String> getTimingFields(String timingDomainName) {
        load();
        return timingFields.getOrDefault(timingDomainName, Collections.emptySortedSet());
    }

    /**
     * @return the names of the known FECs
     */
    public List<String> getFecNames() {
        load();
        return fecNames;
    }

    /**
     * Reads the device configuration once. If it cannot be read, the configuration stays empty.
     */
    private synchronized void load() {
        // fecNames is assigned before reading, so a failed read is not retried; whatever was read
        // before the failure stays.
        if (fecNames != null) {
            return;
        }
        accelerators = new HashMap<>();
        acceleratorZones = new HashMap<>();
        timingFields = new HashMap<>();
        timingDomains = new HashMap<>();
        fecNames = new ArrayList<>();
        try {
            Document document = XmlUtils.buildDocument(resourceLocator.getConfigurationResource(DEVICE_CONFIGURATION));
            for (Element domain : XmlUtils.getChildElements(document.getDocumentElement(), "timing-domain")) {
                // A missing name attribute gives an empty string, which is stored like any other
                // name.
                String domainName = domain.getAttribute("name");
                SortedSet<String> domainAccelerators = new TreeSet<>();
                for (Element accelerator : XmlUtils.getChildElements(domain, "accelerator")) {
                    String acceleratorName = accelerator.getAttribute("name");
                    domainAccelerators.add(acceleratorName);
                    // An accelerator listed under two domains keeps the last domain and the last
                    // zone set.
                    timingDomains.put(acceleratorName, domainName);
                    SortedSet<String> zones = new TreeSet<>();
                    for (Element zone : XmlUtils.getChildElements(accelerator, "zone")) {
                        zones.add(zone.getAttribute("name"));
                    }
                    acceleratorZones.put(acceleratorName, zones);
                }
                // A repeated domain name replaces the entries of the earlier one.
                accelerators.put(domainName, domainAccelerators);
                SortedSet<String> fields = new TreeSet<>();
                for (Element field : XmlUtils.getChildElements(domain, "timing-field")) {
                    fields.add(field.getAttribute("name"));
                }
                timingFields.put(domainName, fields);
            }
            for (Element fec : XmlUtils.getChildElements(document.getDocumentElement(), "fec")) {
                fecNames.add(fec.getAttribute("name"));
            }
            LOGGER.debug("Device configuration loaded: {} timing domains, {} FECs", accelerators.size(), fecNames.size());
        } catch (Exception e) {
            LOGGER.error("Could not read the device configuration " + DEVICE_CONFIGURATION, e);
        }
    }

}
