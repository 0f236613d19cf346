package cern.fesa.control.update;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Updates FESA documents to another FESA version. The migration resources of the framework hold one XSL stylesheet
 * per FESA version which changes the documents, named after that version (e.g. 4.5.0.xsl); they are applied in version
 * order, then the FESA version, the schema and the product versions of the document are set.
 */
public class Updater {

    private static final Logger LOGGER = LoggerFactory.getLogger(Updater.class);

    private static final String MIGRATION_EXTENSION = ".xsl";

    /**
     * Xalan is requested by class name instead of the platform default; if that class cannot be
     * loaded, creating an Updater fails.
     */
    private final TransformerFactory transformerFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);

    /**
     * Updates a document to another FESA version, keeping its product version.
     * @param fesaDocument the document to update
     * @param targetFesaVersion the FESA version to update to
     * @throws FesaException if the document cannot be updated
     */
    public void update(final FesaDocument fesaDocument, final Version targetFesaVersion) throws FesaException {
        // An empty map leaves every product version unchanged.
        update(fesaDocument, targetFesaVersion, Collections.<String, Version> emptyMap());
    }

    /**
     * Updates a document to another FESA version.
     * @param fesaDocument the document to update
     * @param targetFesaVersion the FESA version to update to
     * @param productVersions the new versions of the classes and deploy-units, by name
     * @throws FesaException if the document cannot be updated
     */
    public void update(final FesaDocument fesaDocument, final Version targetFesaVersion, final Map<String, Version> productVersions) throws FesaException {
        FesaEntity entity = fesaDocument.read();
        final Version fesaVersion = entity.getFesaVersion();
        // Only downgrades are refused. With an equal version, no stylesheet runs, but the FESA
        // version, schema and product versions are still set and the document is rewritten.
        if (targetFesaVersion.lowerThan(fesaVersion)) {
            throw new FesaException(fesaDocument.getName() + " has FESA version " + fesaVersion + " and cannot be updated to the older version " + targetFesaVersion);
        }

        if (targetFesaVersion.greaterThan(fesaVersion)) {
            // The first stylesheet reads the file, and each later one reads the DOM the previous
            // one produced, so no intermediate file is written. The entity is rebuilt from each
            // result. If no stylesheet is in range, the entity read at the start is kept.
            Source source = new StreamSource(fesaDocument);
            for (final File migration : getMigrations(fesaVersion, targetFesaVersion)) {
                LOGGER.info("Migrating {} with {}", fesaDocument.getName(), migration);
                final Document xmlDocument = migrate(source, migration);
                entity = FesaEntityFactory.newFesaEntity(xmlDocument);
                source = new DOMSource(xmlDocument);
            }
        }

        // Set after the migrations, so this overrides any version a stylesheet wrote.
        entity.setFesaVersion(targetFesaVersion);
        // the schema of an instance is generated for its FEC by the synchronization of the deploy-unit
        if (!(entity instanceof InstantiationClass)) {
            entity.setSchema(getSchema(entity, targetFesaVersion));
        }

        // Names missing from the map keep their current product version.
        final Version productVersion = productVersions.get(entity.getName());
        if (productVersion != null) {
            setVersion(entity.getHeader().getHeaderRoot(), productVersion);
        }
        // A deploy-unit also holds the headers of its classes. Their versions are looked up in the
        // same map by class name.
        if (entity instanceof DeployUnit) {
            for (final DesignClassHeader classHeader : ((DeployUnit) entity).getClasses()) {
                final Version classVersion = productVersions.get(classHeader.getName());
                if (classVersion != null) {
                    setVersion(classHeader.getHeaderRoot(), classVersion);
                }
            }
        }

        // Nothing is written until every migration has succeeded, so a failed migration leaves the
        // file as it was.
        fesaDocument.write(entity);
        LOGGER.info("{} updated from FESA version {} to {}", fesaDocument.getName(), fesaVersion, targetFesaVersion);
    }

    /**
     * Returns the migration stylesheets of the versions after a FESA version up to the target version, in version order.
     */
    private List<File> getMigrations(final Version fesaVersion, final Version targetFesaVersion) throws FesaException {
        // Sorted by version so the stylesheets run in version order. The lower bound is exclusive
        // and the upper inclusive: 4.3.0 to 4.5.0 runs 4.4.0.xsl and 4.5.0.xsl, not 4.3.0.xsl.
        final SortedMap<Version, File> migrations = new TreeMap<>();
        final File[] files = ResourceLocator.getInstance().getMigrationResource("").listFiles();
        for (final File file : files) {
            final String name = file.getName();
            if (name.endsWith(MIGRATION_EXTENSION)) {
                final Version version = new Version(name.substring(0, name.length() - MIGRATION_EXTENSION.length()));
                if (version.greaterThan(fesaVersion) && version.lowerOrEqual(targetFesaVersion)) {
                    migrations.put(version, file);
                }
            }
        }
        return new ArrayList<>(migrations.values());
    }

    private Document migrate(final Source source, final File migration) throws FesaException {
        try {
            final DOMResult result = new DOMResult();
            transformerFactory.newTransformer(new StreamSource(migration)).transform(source, result);
            // With no node given, the transform creates a new Document for the result, hence the
            // cast.
            return (Document) result.getNode();
        } catch (TransformerException e) {
            throw new FesaException("Migration " + migration + " failed: " + e.getMessage(), e);
        }
    }

    private File getSchema(final FesaEntity entity, final Version fesaVersion) throws FesaException {
        final ResourceLocator resourceLocator = ResourceLocator.getInstance();
        if (entity instanceof DesignClass) {
            return resourceLocator.getDesignClassSchema(fesaVersion);
        } else if (entity instanceof DeployUnit) {
            return resourceLocator.getDeployUnitSchema(fesaVersion);
        }
        // Any entity that is neither a class design nor a deploy-unit gets the documentation
        // schema; instances never reach here.
        return resourceLocator.getDocumentationClassSchema(fesaVersion);
    }

    /**
     * Sets the major, minor and tiny version elements of a header (e.g. class-major-version).
     */
    private void setVersion(final Element header, final Version version) {
        // Only direct children are visited, and they are matched by suffix, so the version
        // elements of a class or a deploy-unit header both match. Other children are left
        // untouched.
        for (Node child = header.getFirstChild(); child != null; child = child.getNextSibling()) {
            final String name = child.getNodeName();
            if (name.endsWith("major-version")) {
                child.setTextContent(Integer.toString(version.major));
            } else if (name.endsWith("minor-version")) {
                child.setTextContent(Integer.toString(version.minor));
            } else if (name.endsWith("tiny-version")) {
                child.setTextContent(Integer.toString(version.tiny));
            }
        }
    }
}
