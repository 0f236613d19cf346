package cern.fesa.model.document;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.xml.XmlUtils;

/**
 * A FESA document on disk: a class design (<code>.design</code>), a deploy unit (<code>.deploy</code>), an instance
 * (<code>.instance</code>), a class documentation (<code>.xmldoc</code>) or one of their subsets.
 * <p>
 * Designs and deploy units live in <code>&lt;project&gt;/src/</code>, documentations in
 * <code>&lt;project&gt;/docs/</code>, instances in <code>&lt;project&gt;/src/test/&lt;FEC&gt;/</code> and the subsets
 * in a <code>subset</code> folder beside their document.
 */
public class FesaDocument extends File {

    private static final long serialVersionUID = 1L;

    public static final String DESIGN_EXTENSION = ".design"; //$NON-NLS-1$
    public static final String DEPLOY_UNIT_EXTENSION = ".deploy"; //$NON-NLS-1$
    public static final String INSTANCE_EXTENSION = ".instance"; //$NON-NLS-1$

    /** Folder of the generated code, in the project */
    private static final String GENERATED_DIR = "generated"; //$NON-NLS-1$

    public FesaDocument(String pathname) {
        super(pathname);
    }

    public FesaDocument(String parent, String child) {
        super(parent, child);
    }

    public FesaDocument(File parent, String child) {
        super(parent, child);
    }

    public FesaDocument(File file) {
        // Takes the path string as given, so a relative file stays relative and resolves against
        // the working directory.
        super(file.getPath());
    }

    public FesaDocument(URI uri) {
        super(uri);
    }

    /**
     * Parses the document and gives its entity.
     * 
     * @return the entity of the document's kind (DesignClass, DeployUnit, InstantiationClass, DocumentationClass)
     * @throws FesaXmlException if the file is not well-formed XML, with the line and column of the error
     * @throws FesaException if the file cannot be read or is not a FESA document
     */
    @SuppressWarnings("unchecked")
    public <T extends FesaEntity> T read() throws FesaException {
        Document document;
        try {
            // Only a SAXParseException carries a line and column. It is a subclass of
            // SAXException, so its catch must stay first or the other catch would take it.
            document = XmlUtils.buildDocument(this);
        } catch (SAXParseException e) {
            throw new FesaXmlException("Could not parse " + getAbsolutePath(), e);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new FesaException("Could not read " + getAbsolutePath() + ": " + e.getMessage(), e);
        }
        // The cast is not checked here. If the caller picks the wrong T, the ClassCastException is
        // raised where the result is assigned.
        return (T) FesaEntityFactory.newFesaEntity(document);
    }

    /**
     * Writes the XML document of the entity to this file.
     */
    public void write(FesaEntity entity) throws FesaException {
        try {
            XmlUtils.writeDocument(this, entity.getXmlDocument());
        } catch (TransformerException e) {
            throw new FesaException("Could not write " + getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the root folder of the project this document belongs to
     */
    public File getProjectPath() {
        // Designs and deploy units sit in <project>/src, so two steps up reach the project, e.g.
        // /ws/p/src/A.design gives /ws/p.
        File path = getAbsoluteFile().getParentFile().getParentFile();
        if (isInstantiationClass()) {
            // An instance sits two folders deeper, e.g. /ws/p/src/test/fec1/x.instance: test, then
            // src, then /ws/p.
            path = path.getParentFile().getParentFile();
        }
        return path;
    }

    public String getProjectName() {
        return getProjectPath().getName();
    }

    public ProjectType getProjectType() {
        // Every document that is not a design counts as a deploy unit project, including instances
        // and documentations.
        return isDesignClass() ? ProjectType.CLASS_PROJECT : ProjectType.DEPLOY_UNIT_PROJECT;
    }

    public boolean isDesignClass() {
        return getName().endsWith(DESIGN_EXTENSION);
    }

    public boolean isDeployUnit() {
        return getName().endsWith(DEPLOY_UNIT_EXTENSION);
    }

    public boolean isInstantiationClass() {
        return getName().endsWith(INSTANCE_EXTENSION);
    }

    /**
     * Tells whether the generated code of the project is up to date with this document: the generated folder holds
     * a file that is not older than the document. An instance generates no code and is always synchronized.
     */
    public boolean isSynchronized() {
        if (isInstantiationClass()) {
            return true;
        }
        // A missing or empty generated folder counts as time 0, so an existing document is then
        // never synchronized.
        return lastModified(new File(getProjectPath(), GENERATED_DIR)) >= lastModified();
    }

    /** @return the time of the newest file below the folder, 0 if there is none */
    private static long lastModified(File dir) {
        long newest = 0;
        // listFiles gives null for a missing folder or a read error, and the result is then 0.
        // Folder times are ignored, and only files at any depth count.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                newest = Math.max(newest, f.isDirectory() ? lastModified(f) : f.lastModified());
            }
        }
        return newest;
    }
}
