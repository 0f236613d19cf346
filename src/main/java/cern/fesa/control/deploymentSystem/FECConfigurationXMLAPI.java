package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The deployment system's catalogue of the choices of a FEC configuration (FECConfiguration.xml beside the info file
 * in the binary repository): OS images, FESA versions and timing library versions.
 */
public class FECConfigurationXMLAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger(FECConfigurationXMLAPI.class);

    private static final String CATALOGUE_FILE = "/common/usr/fesa/binary-repository/FECConfiguration.xml";

    private FECConfigurationXMLAPI() {
    }

    /**
     * @return the OS images of the catalogue (os-image elements with the attributes name and script), never null
     */
    public static List<OSImage> getOSImages() {
        List<OSImage> images = new ArrayList<OSImage>();
        for (Element e : getEntries("os-image")) {
            images.add(new OSImage(e.getAttribute("name"), e.getAttribute("script")));
        }
        return images;
    }

    /**
     * @return the FESA versions of the catalogue (fesa-version elements with the attribute version), never null
     */
    public static List<FESAversions> getFESAVersions() {
        List<FESAversions> versions = new ArrayList<FESAversions>();
        for (Element e : getEntries("fesa-version")) {
            versions.add(new FESAversions(e.getAttribute("version")));
        }
        return versions;
    }

    /**
     * @return the timing library versions of the catalogue (timing-version elements with the attribute version), never
     *         null
     */
    public static List<TimingVersions> getTimingVersions() {
        List<TimingVersions> versions = new ArrayList<TimingVersions>();
        for (Element e : getEntries("timing-version")) {
            versions.add(new TimingVersions(e.getAttribute("version")));
        }
        return versions;
    }

    private static List<Element> getEntries(String tag) {
        List<Element> entries = new ArrayList<Element>();
        File catalogue = new File(CATALOGUE_FILE);
        try {
            Document document = XmlUtils.buildDocument(catalogue);
            NodeList nodes = document.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                entries.add((Element) nodes.item(i));
            }
        } catch (Exception e) {
            LOGGER.error("Could not read the FEC configuration catalogue {}: {}", catalogue, e.getMessage());
        }
        return entries;
    }

}
