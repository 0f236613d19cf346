/*
 * Scans the FEC directories under a path and loads the first instance file of each into an
 * InstantiationClass, stored in a shared map with its workspace path and a document validity flag.
 * getModel then walks that map and asks each instantiation class for the device-instance elements
 * of one class name. Each element becomes a DeviceInstance that carries the document's FEC name
 * element, file path and validity flag. Loading stops early when there are too many FEC
 * directories or the instance files grow too large, and only what was already collected stays in
 * the map.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class collects the information from the multiple instances xml documents that
 * shared the same document as the one opened in the multi instance editor.
 * The data from the instance documents is stored in a list of device instances.
 *
 */
public class FesaMultiInstanceTableModelProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaMultiInstanceTableModelProvider.class);
    /**
     * With more than this many FEC directories the constructor returns before loading anything, so
     * getModel yields an empty list.
     */
    private static final int MAX_FECS = 20;
    /**
     * Checked against a running sum over the first instance file of each FEC. For example, three
     * files of 400000 bytes reach 1200000 on the third, so only the first two are loaded.
     */
    private static final long MAX_INSTANCES_SIZE = 1000000; // 1 MB
    /**
     * The helper keeps Object identity for equality, so every put adds a new entry. HashMap
     * iteration order is unspecified, so the order of the returned device instances follows no FEC
     * order.
     */
    private Map<InstantiationClassHelper, Boolean> instantiationClasses = new HashMap<InstantiationClassHelper, Boolean>();

    /**
     * Helper class required to store additional information
     * (instance file path) about an instantiation class.
     */
    private class InstantiationClassHelper {
        private String instanceFilePath = "";
        private InstantiationClass instance;

        public InstantiationClassHelper(InstantiationClass instance, String instanceFilePath) {
            setInstance(instance);
            setInstanceFilePath(instanceFilePath);
        }

        public String getInstanceFilePath() {
            return instanceFilePath;
        }

        public void setInstanceFilePath(String instanceFilePath) {
            this.instanceFilePath = instanceFilePath;
        }

        public InstantiationClass getInstance() {
            return instance;
        }

        public void setInstance(InstantiationClass instance) {
            this.instance = instance;
        }
    }

    /**
     * A FesaException from any instantiation class discards the instances already gathered and
     * returns an empty list.
     */
    public List<DeviceInstance> getModel(String className) {
        try {
            if (instantiationClasses != null) {
                List<DeviceInstance> deviceInstances = new ArrayList<DeviceInstance>();

                for (Map.Entry<InstantiationClassHelper, Boolean> ic : instantiationClasses.entrySet()) {
                    // add the device instances of a specific instantiation class,
                    // each one together with the path of its instance document
                    List<Element> elems = ic.getKey().getInstance().getDeviceInstanceElements(className);

                    for (Element e : elems) {
                        // device instances without a fec-name element are skipped
                        String deviceInstanceName = e.getAttribute("name");
                        // The FEC name element belongs to the whole document, so when it is
                        // missing every device instance of that document is skipped.
                        Element fecNameNode = ic.getKey().getInstance().getFECNameElement();
                        if (fecNameNode != null) {
                            DeviceInstance deviceInstance = new DeviceInstance(e, fecNameNode, ic.getKey().getInstanceFilePath());
                            // Every device instance from one document inherits that document's
                            // validity.
                            deviceInstance.setValidFlag(ic.getValue().booleanValue());
                            deviceInstances.add(deviceInstance);
                        } else {
                            LOGGER.info("Device-instance {} was not added to the list "
                                    + "because the fec-name element is missing.", deviceInstanceName);
                        }
                    }
                }
                return deviceInstances;
            }
        } catch (FesaException e) {
            LOGGER.error("Error processing device instances", e);
        }
        return Collections.emptyList();
    }

    public FesaMultiInstanceTableModelProvider(String path) {
        List<File> fecs = PluginUtils.findFECDirectories(path);
        if (fecs.size() > MAX_FECS) {
            LOGGER.info("Multi-instance editor disabled (too many FECs)");
            return; // give up
        }

        long accumulatedInstancesSize = 0;
        for (File fec : fecs) {
            // Only the first file found is used; the rest of the list is ignored.
            List<File> instances = PluginUtils.findInstanceFiles(fec);

            if (instances != null && instances.size() > 0) {
                IStructuredModel model = null;
                try {
                    File instanceFile = instances.get(0);

                    // The size is added before the check, so the file that crosses the limit is
                    // not loaded. A file that does not exist adds 0.
                    accumulatedInstancesSize += instanceFile.length();
                    if (accumulatedInstancesSize > MAX_INSTANCES_SIZE) {
                        // don't go above 1 MB
                        LOGGER.info("Multi-instance editor disabled (instance files too large)");
                        return; // give up
                    }

                    IFile instance = PluginUtils.getIFile(instanceFile);
                    // Returns a model only if one is already open, otherwise null; a returned
                    // model holds a read reference that must be released in finally.
                    model = StructuredModelManager.getModelManager().getExistingModelForRead(instance);

                    FesaDocument fesaDocument = null;
                    // Built in both branches because the validity check always needs it, and the
                    // fallback branch also reads from it.
                    fesaDocument = PluginUtils.toFesaDocument(instance);

                    if (model != null && (model instanceof IDOMModel)) {
                        // keep the instance document in the model
                        Document domDoc = null;
                        domDoc = ((IDOMModel) model).getDocument();

                        boolean valid = DeviceInstanceUtil.checkDocumentValidity(fesaDocument);
                        instantiationClasses.put(
                                new InstantiationClassHelper(new InstantiationClass(domDoc), instance.getFullPath().toOSString()),
                                new Boolean(valid));

                    } else {
                        // no DOM model available: read the document through the FESA document instead
                        FesaEntity e = fesaDocument.read();
                        InstantiationClass ic = (InstantiationClass) e;
                        // The owner document of the root element is the DOM document itself, which
                        // is wrapped in a fresh InstantiationClass just like the open-model
                        // branch.
                        Document domDoc = ic.getXmlDocument().getDocumentElement().getOwnerDocument();

                        boolean valid = DeviceInstanceUtil.checkDocumentValidity(fesaDocument);

                        instantiationClasses.put(
                                new InstantiationClassHelper(new InstantiationClass(domDoc), instance.getFullPath().toOSString()),
                                new Boolean(valid));
                    }
                } catch (FesaException e) {
                    // Only the message is logged, and the loop carries on with the next FEC, so
                    // one unreadable file drops just that FEC.
                    LOGGER.error(e.getMessage());
                } finally {
                    if (model != null) {
                        // Runs on success, on exception and on the early size return, so the read
                        // reference is not leaked.
                        model.releaseFromRead(); // always release documents
                    }
                }
            } else {
                LOGGER.trace(new StringBuilder("No instance files available for FEC ").append(fec.getName()).toString());
            }
        }
    }
}
