package cern.fesa.control.deploymentSystem;

import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The deployment system's info file (DSConfiguration.xml) in the binary repository: one entry per deploy-unit version
 * whose binary is there, which the FEC configurations refer to by its id.
 */
public class DSConfigurationXMLAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger(DSConfigurationXMLAPI.class);

    private static final String INFO_FILE = "/common/usr/fesa/binary-repository/DSConfiguration.xml";
    private static final String ROOT = "deploy-units";
    private static final String DEPLOY_UNIT = "deploy-unit";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final String FESA_VERSION = "fesa-version";
    private static final String STATE = "state";
    private static final String TIMESTAMP = "timestamp";
    private static final String OPERATIONAL = "operational";

    private DSConfigurationXMLAPI() {
    }

    /**
     * @return the info file, created without entries if it does not exist yet
     */
    public static File getOrCreateInfoFile() {
        File infoFile = new File(INFO_FILE);
        if (!infoFile.exists()) {
            try {
                XmlUtils.writeDocument(infoFile, XmlUtils.buildDocument("<" + ROOT + "/>"));
                LOGGER.info("Deployment system info file {} created.", infoFile);
            } catch (Exception e) {
                LOGGER.error("Could not create the deployment system info file {}: {}", infoFile, e.getMessage());
            }
        }
        return infoFile;
    }

    /**
     * @return the parsed info file, or null if it cannot be read
     */
    public static Document getDocument(File infoFile) {
        try {
            return XmlUtils.buildDocument(infoFile);
        } catch (Exception e) {
            LOGGER.error("Could not read the deployment system info file {}: {}", infoFile, e.getMessage());
            return null;
        }
    }

    /**
     * Enters a deploy-unit version in the info document: a new version gets the next free id (unless it has one), a
     * known one gets the FESA version, state and time of the new release. An operational version is kept as it is,
     * and its binary is not to be replaced.
     */
    public static DSConfigResult insertDeployUnit(Document document, DSDeployUnit deployUnit) {
        Element root = document.getDocumentElement();
        Element entry = null;
        int lastId = 0;
        for (Element e : XmlUtils.getChildElements(root, DEPLOY_UNIT)) {
            lastId = Math.max(lastId, Integer.parseInt(e.getAttribute(ID)));
            if (e.getAttribute(NAME).equals(deployUnit.getName()) && e.getAttribute(VERSION).equals(deployUnit.getVersion())) {
                entry = e;
            }
        }
        if (entry != null && OPERATIONAL.equals(entry.getAttribute(STATE))) {
            LOGGER.info("Operational deploy-unit {} ({}) of the binary repository is not replaced.", deployUnit.getName(),
                    deployUnit.getVersion());
            return new DSConfigResult(document, false);
        }
        if (entry == null) {
            entry = document.createElement(DEPLOY_UNIT);
            entry.setAttribute(ID, String.valueOf(deployUnit.getId() < 0 ? lastId + 1 : deployUnit.getId()));
            entry.setAttribute(NAME, deployUnit.getName());
            entry.setAttribute(VERSION, deployUnit.getVersion());
            root.appendChild(entry);
        }
        entry.setAttribute(FESA_VERSION, deployUnit.getFesaVersion());
        entry.setAttribute(STATE, deployUnit.getState());
        entry.setAttribute(TIMESTAMP, deployUnit.getTimestamp());
        return new DSConfigResult(document, true);
    }

}
