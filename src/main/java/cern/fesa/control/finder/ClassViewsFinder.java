package cern.fesa.control.finder;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Locates the generated XML views of a class, either in its workspace project or in the release
 * area.
 */
public class ClassViewsFinder {

    public static enum ViewType {

        SCHEDULING,

        INHERITED,

        COMPOSED,

        ASSOCIATED;
    }

    private static final String INHERITED_VIEW = "InheritedView.xml";
    private static final String COMPOSED_VIEW = "ComposedView.xml";
    private static final String ASSOCIATED_VIEW = "AssociatedView.xml";
    private static final String SCHEDULING_VIEW = "SchedulingView.xml";

    /**
     * Path appended after the class name. For class "Foo" and the inherited view this gives
     * <workspace>/Foo/generated/xml/FooInheritedView.xml.
     */
    private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml" + File.separator;

    private static final String HELP = "Check if class is either released or locally synchronized with proper version";

    /**
     * Returns the {@link File} corresponding to the view asked, looking in the released and local versions.
     * If the class is synchronized for edit, the local one is used. If it is not, the released one is used.
     * If the class is found in neither version, it throws an {@link FesaException}.
     *
     * @param workspace  the workspace root
     * @param header     the header to be used to find the proper view
     * @param viewType   the view type to be found
     * @return the {@link File} containing the view required
     * @throws FesaException if the class is found neither locally nor released
     */
    public static File getView(File workspace, Header header, ViewType viewType) throws FesaException {

        Version classVersion = header.getVersion();
        String className = header.getName();
        // The file name is the class name followed by the view suffix, e.g. "Foo" +
        // "SchedulingView.xml" gives "FooSchedulingView.xml".
        String fileName = className;

        switch (viewType) {
            case SCHEDULING: {
                fileName += SCHEDULING_VIEW;
                break;
            }
            case INHERITED: {
                fileName += INHERITED_VIEW;
                break;
            }
            case COMPOSED: {
                fileName += COMPOSED_VIEW;
                break;
            }
            case ASSOCIATED: {
                fileName += ASSOCIATED_VIEW;
                break;
            }
        }

        // Both lookups run before the choice is made. A local project wins even when a released
        // version also exists.
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);
        File external = null;

        if (localClass != null) {
            // Only the class document is known to exist here. The view file itself is not checked,
            // so callers may get a path to a file that was never generated.
            external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
        } else if (releasedClass != null) {
            File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
            external = new File(releaseLocation, className + File.separator + classVersion + File.separator + fileName);
        } else {
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
        }
        return external;
    }

    /**
     * Collects the subscribable properties of every associated class into one sorted set, so
     * duplicates across classes appear once. No associations gives an empty set. The first
     * association that cannot be found throws.
     */
    public static SortedSet<String> getAssociatedClassProps(DesignClass design, File workspaceRoot) throws FesaException {

        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;
        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassProps = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {

            /* Get the associated class from the workspace */
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());

            if (associatedDoc == null) {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion()
                        + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }

            // The located document must hold a design class; anything else fails on this cast.
            associatedDesign = (DesignClass)associatedDoc.read();

            associatedClassProps.addAll(associatedDesign.getSubscribableProperties());
        }
        return associatedClassProps;
    }

    /**
     * Same as the associated variant, but walks the compositions of the design.
     */
    public static SortedSet<String> getComposedClassProps(DesignClass design, File workspaceRoot) throws FesaException {

        FesaDocument composedDoc = null;
        DesignClass composedDesign = null;
        List<DesignClassHeader> compositions = design.getCompositions();
        SortedSet<String> composedClassProps = new TreeSet<>();

        for (DesignClassHeader composedHeader : compositions) {

            /* Get the composed class from the workspace */
            composedDoc = ClassProjectLocator.getClass(workspaceRoot, composedHeader.getName(), composedHeader.getVersion());

            if (composedDoc == null) {
                throw new FesaXmlException("Class " + composedHeader.getName() + " v" + composedHeader.getVersion()
                        + " not found. " + HELP, composedHeader.getHeaderRoot());
            }

            composedDesign = (DesignClass)composedDoc.read();

            // Sorted and de-duplicated across all composed classes, as for associations.
            composedClassProps.addAll(composedDesign.getSubscribableProperties());
        }
        return composedClassProps;
    }
}
