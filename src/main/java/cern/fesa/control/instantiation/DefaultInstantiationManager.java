/*
 * Creates FEC folders and instance files for a deploy unit, and updates existing instance files to
 * the schema they reference. A new instance starts from a valid base instance or from a minimal
 * skeleton generated from the FEC's instantiation schema. It is then stamped with the schema, the
 * deploy-unit and server names, the FEC name, a timestamp and default global device names, and
 * written as "<name>.instance" in the FEC folder. Promotion backs up the file, rewrites it against
 * its schema, reloads it and validates it. Skeleton generation and promotion share the XSPromoter
 * configured in the constructor.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;
import jlibs.xml.xsd.XSConfiguration;
import jlibs.xml.xsd.XSParser;
import jlibs.xml.xsd.XSPromoter;

import org.apache.xerces.xs.XSModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultInstantiationManager implements InstantiationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstantiationManager.class);

    private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";
    /**
     * Shared validator used to check base instances; promoteInstance creates its own.
     */
    protected static final Validator VALIDATOR = new Validator();

    protected final TransformerFactory transformerFactory;
    protected final XSPromoter xsPromoter;

    public DefaultInstantiationManager() {
        // Asks for the Xalan implementation by class name instead of the platform default.
        transformerFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);
        XSConfiguration configuration = new XSConfiguration();
        // Only mandatory content and fixed attributes are generated, with exactly one occurrence
        // of each repeated element and list item and non-random values, so the same schema always
        // yields the same skeleton.
        configuration.showContentModel = false;
        configuration.generateFixedAttributes = true;
        configuration.generateOptionalAttributes = false;
        configuration.generateOptionalElements = false;
        configuration.randomizeValues = false;
        configuration.minimumElementsGenerated = 1;
        configuration.maximumElementsGenerated = 1;
        configuration.minimumListItemsGenerated = 1;
        configuration.maximumListItemsGenerated = 1;

        xsPromoter = new XSPromoter(configuration);
    }

    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {

        LOGGER.debug("Create FEC {} for deploy-unit {}", fecName, deployUnit.getName());

        /* Create the FEC directory in the test folder */
        File srcFolder = deployUnit.getParentFile();
        // For a deploy-unit file in folder "src" and FEC "fec1", the folder is "src/test/fec1".
        File fecFolder = new File(srcFolder, "test" + File.separator + fecName);
        // An existing folder is reused as it is, and the fecConfigs argument is not used here.
        if (!fecFolder.exists()) {
            fecFolder.mkdirs();
            // The false argument makes the folder writable by all users, not only by its owner.
            fecFolder.setWritable(true, false);
        }
        return fecFolder;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException {

        InstantiationClass instance = null;
        File projectRoot = deployUnit.getProjectPath();


        // The schema is named after the FEC folder: FEC folder "fec1" gives
        // "generated/xml/fec1-InstantiationSchemaFEC.xsd" under the project root.
        File schemaFile = new File(projectRoot, "generated" + File.separator + "xml" + File.separator + fecFolder.getName() + INSTANCE_SCHEMA_EXTENSION);

        try {
            if (baseInstance != null) {
                // A base file must be an instance file that validates without errors; otherwise
                // creation stops before anything is written.
                if (!baseInstance.isInstantiationClass()) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not an instance file");
                }
                if (Validator.containsError(VALIDATOR.validate(baseInstance, false))) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not valid");
                }
                instance = new InstantiationClass(XmlUtils.buildDocument(baseInstance));
            } else {
                // Without a base, the skeleton is generated from the FEC schema, so that schema
                // must already exist.
                instance = createInstanceSkeleton(schemaFile);
            }

            // set schema
            instance.setSchema(schemaFile);

            // set deploy-unit name
            String duName = projectRoot.getName();
            // The deploy-unit name comes from the project root folder name and the FEC name from
            // the FEC folder name, so deploy unit "du" and FEC "fec1" give server name "du.fec1".
            String fecName = fecFolder.getName();

            instance.setDeployUnitName(duName);

            // set server name
            instance.setServerName(duName + "." + fecName);
            
            // failing to set the FEC name or timestamp is only logged
            try
            {
            	// A failure here is only logged at info level, and the instance is still written.
            	instance.setFecName(fecName);
                instance.setTimestamp(TimeUtils.getTime());
            }
            catch (FesaException ex)
            {
            	LOGGER.info("Could not set FEC name or timestamp in instance file");
            }

            // set default GlobalDeviceName for all classes
            List<String> classNames = instance.getClassNames();
            for (String className : classNames) {
                // hash class, deploy-unit and FEC names into the default name
                int hash = (className + duName + fecName).hashCode();
                // The hash can be negative; Integer.toHexString prints its two's-complement form,
                // so a hash of -1 gives "GD_FFFFFFFF". The same class, deploy unit and FEC always
                // give the same name.
                instance.setClassGlobalDeviceName(className, "GD_" + Integer.toHexString(hash).toUpperCase());
            }

            // if based on an existing instance, rename devices to avoid duplicate names
            if (baseInstance != null) {

                // remove ID attributes
                List<Element> allDevices = instance.getAllDeviceElements();
                // ID attributes are stripped from every device copied from the base.
                for (Element device : allDevices) {
                    if (device.hasAttribute("ID")) {
                        device.removeAttribute("ID");
                    }
                }

                // rename devices
                List<Element> devices = instance.getDeviceInstanceElements(null);
                for (Element device : devices) {
                    // For example, device "dev1" becomes "dev1_new".
                    String newName = device.getAttribute("name") + "_new";
                    device.setAttribute("name", newName);
                }
            }

            // The instance file is written into the FEC folder with the ".instance" suffix.
            FesaDocument fesaDocument = new FesaDocument(fecFolder, instanceName + ".instance");
            fesaDocument.write(instance);
            return fesaDocument;
        } catch (FesaException e) {
            // FesaExceptions pass through unchanged; any other exception is wrapped with a generic
            // message.
            throw e;
        } catch (Exception e) {
            throw new FesaException("Error while creating new instantiation class", e);
        }
    }

    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException {
        try {
            // backup instance
            File backup = new File(instanceFile.getParentFile(), instanceFile.getName() + ".backup");
            // The backup sits next to the file with a ".backup" suffix and replaces any earlier
            // backup. It is taken before the file is changed, so it still holds the old content if
            // a later step fails.
            Files.copy(instanceFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // promote instance
            InstantiationClass oldInstance = (InstantiationClass)instanceFile.read();

            // The promoted document is newly generated, so the schema recorded in the old instance
            // is read here and set again on the result.
            File schemaFile = oldInstance.getSchema();
            InstantiationClass newInstance = promote(oldInstance, schemaFile);

            // set schema
            newInstance.setSchema(schemaFile);

            // save result
            instanceFile.write(newInstance);

            // Read the instance to reload it after the write
            instanceFile.read();

            Validator validator = new Validator();
            // Validation runs on the freshly reloaded file, not on the in-memory result.
            validator.validate(instanceFile, true);
        } catch (Exception e) {
            // Unlike createInstance, every failure, FesaExceptions included, is wrapped with the
            // file name.
            throw new FesaException("Error while promoting instantiation class " + instanceFile.getName(), e);
        }
    }

    private InstantiationClass createInstanceSkeleton(File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        // The configured promoter produces one "instantiation-unit" root element with only what
        // the schema requires.
        xsPromoter.generate(xsModel, new QName("instantiation-unit"), new XMLDocument(result, false, 0, "UTF-8"));
        Node root = result.getNode();
        Document d = null;
        // The DOMResult node is used as the document when it is one; any other node is first built
        // into a document.
        if (root instanceof Document) {
            d = (Document)root;
        } else {
            d = XmlUtils.buildDocument(root);
        }

        return new InstantiationClass(d);
    }

    private InstantiationClass promote(InstantiationClass oldInstantiationClass, File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        // Unlike generate, promote starts from the old document's content and fits it to the
        // schema.
        xsPromoter.promote(xsModel, oldInstantiationClass.getXmlDocument(), new XMLDocument(result, false, 0, "UTF-8"));
        Node root = result.getNode();
        Document d = null;
        if (root instanceof Document) {
            d = (Document)root;
        } else {
            d = XmlUtils.buildDocument(root);
        }

        return new InstantiationClass(d);
    }

    @Override
    public Map<String, String[]> getFecConfigs() {
        // No FEC configuration options are offered; the returned empty map cannot be modified.
        return Collections.emptyMap();
    }
}
