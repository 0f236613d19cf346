package cern.fesa.model.entity.header;

import java.io.File;
import java.net.URI;

import org.w3c.dom.Element;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

/**
 * The identity of a FESA class: the <code>information</code> of a design, a relationship of a design
 * (<code>association</code>, <code>composition</code>, <code>inheritance</code>) or a <code>class</code> of a deploy
 * unit. Children: <code>class-name</code>, <code>class-major-version</code>, <code>class-minor-version</code>,
 * <code>class-tiny-version</code>, and <code>path</code> (the class project) where the class is referenced.
 */
public class DesignClassHeader extends Header {

    public static final String CLASS_NAME_TAG = "class-name"; //$NON-NLS-1$
    public static final String PATH_TAG = "path"; //$NON-NLS-1$
    private static final String VERSION_PREFIX = "class"; //$NON-NLS-1$

    public DesignClassHeader(Element headerRoot) {
        super(headerRoot, CLASS_NAME_TAG);
    }

    @Override
    public Version getVersion() throws FesaException {
        return getVersion(VERSION_PREFIX);
    }

    public int getMajorVersion() throws FesaException {
        // Each of these parses all three version children, so an invalid minor or tiny version
        // also makes getMajorVersion throw.
        return getVersion().major;
    }

    public int getMinorVersion() throws FesaException {
        return getVersion().minor;
    }

    public int getTinyVersion() throws FesaException {
        return getVersion().tiny;
    }

    /**
     * @return the folder of the class project: the <code>path</code> child, or for the header of a design read from
     *         <code>&lt;project&gt;/src/&lt;class&gt;.design</code>, that project
     */
    public String getPath() throws FesaException {
        // An explicit path child takes precedence over the document's location, so a referenced
        // class resolves to its own project.
        String path = getOptionalText(PATH_TAG);
        if (path != null) {
            return path;
        }
        String uri = getHeaderRoot().getOwnerDocument().getDocumentURI();
        // Only a file URI maps to a folder; a document parsed without a file URI has no project.
        if (uri == null || !uri.startsWith("file:")) { //$NON-NLS-1$
            throw new FesaXmlException("No path for class " + getName(), getHeaderRoot());
        }
        // Two levels up from the document: file:/p/src/A.design gives /p.
        return new File(URI.create(uri)).getParentFile().getParentFile().getPath();
    }
}
