/*
 * Adds a lab-specific step to the document fixer. For an instantiation entity, it opens the design
 * file of each class the entity lists and finds fields whose default text is {{}}. It then clears
 * matching short or {{}} values in that class's device instances. fixLabSpecific is the hook that
 * runs this single step and passes on its modified flag. The design is read from the workspace
 * once per class, while edits are made in place on the instance DOM nodes obtained from the
 * instantiation entity, so nothing is written to disk here.
 */
package cern.fesa.control.validation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lab-specific extensions for the document fixer.
 */
public class LabDocumentFixer extends DocumentFixer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDocumentFixer.class);
    /**
     * Marker text compared against both design defaults and instance values; its length of four
     * characters is also the threshold below which an instance value counts as short.
     */
    private String EMPTY_STRING = "{{}}";


    /**
     * Returns the flag from the single lab step; true means at least one instance value node had
     * its text set to empty.
     */
    @Override
    protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {

        boolean modified = false;

        // Clear instance values that stand for an explicit empty string ({{}})
        modified = fixDefaultEmptyStringInInstance(entity);

        return modified;
    }

    /**
     * Iterates in the instance XML document and clears the values of fields whose design default is {{}}
     * when the instance value is {{}} or shorter than it.
     *
     * @param entity the entity which may be fixed for LAB specifics
     * @return true if the document was modified, false otherwise.
     * @throws FesaException if a design document cannot be read
     */
    protected boolean fixDefaultEmptyStringInInstance(FesaEntity entity) throws FesaException {
        boolean modified = false;

        // Any other entity type, such as a design, is left untouched and yields false.
        if (entity instanceof InstantiationClass) {

            InstantiationClass instantiationClass = (InstantiationClass) entity;

            // Each class name doubles as the name of the workspace project that holds its design.
            List<String> classNames = instantiationClass.getClassNames();

            for (String projectName : classNames) {

                IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

                IProject project = workspaceRoot.getProject(projectName);

                // Get the name of the file
                String fileName = "";
                // The design is expected at src/<project>.design, so for a class named X the file
                // is X/src/X.design inside project X.
                fileName = project.getName() + ".design";

                // Locate the design file of the class
                IFile file = project.getFolder("src").getFile(fileName);
                FesaDocument fesaDocument = new FesaDocument(file.getLocationURI());

                // Convert into design class
                if (fesaDocument != null) {

                    // The read result is cast to DesignClass; its name selects which device
                    // instances of the instantiation are searched below.
                    DesignClass designClass = (DesignClass) fesaDocument.read();
                    String className = designClass.getName();

                    List<Element> fields = designClass.getFieldElements();

                    for (Element fieldElement : fields) {
                        if (fieldElement instanceof ElementImpl) {
                            String fieldName = fieldElement.getAttribute("name");

                            // Stays empty when the field has no default child, which excludes the
                            // field from clearing.
                            String defaultValue = "";
                            if (fieldElement.hasChildNodes()) {

                                NodeList childNodes = fieldElement.getChildNodes();
                                // Search the default inside this
                                for (int i = 0; i < childNodes.getLength(); i++) {
                                    Node childNode = childNodes.item(i);

                                    if (childNode instanceof ElementImpl) {
                                        if (childNode.getNodeName().equals("default")) {
                                            // If several default children exist, the last one wins
                                            // because each match overwrites the previous value.
                                            defaultValue = childNode.getTextContent();
                                        }
                                    }
                                }
                            }

                            // Only fields whose design default is exactly {{}} go on to the
                            // instance search; the null test guards the equals call.
                            if (defaultValue != null && !defaultValue.isEmpty() && defaultValue.equals(EMPTY_STRING)) {
                                // Find the default value in the instance document
                                List<Element> diElements = instantiationClass.getDeviceInstanceElements(className);

                                for (Element csa : diElements) {
                                    if (csa instanceof ElementImpl) {
                                        if (csa.hasChildNodes()) {
                                            NodeList ch = csa.getChildNodes();

                                            for (int j = 0; j < ch.getLength(); j++) {
                                                Node ch1 = ch.item(j);
                                                if (ch1 instanceof ElementImpl) {
                                                    if (ch1.hasChildNodes()) {
                                                        NodeList chv = ch1.getChildNodes();

                                                        for (int k = 0; k < chv.getLength(); k++) {
                                                            Node v = chv.item(k);
                                                            // The node should be equal to field name
                                                            if (v instanceof ElementImpl) {
                                                                if (v.getNodeName().equals(fieldName)) {
                                                                    if (v.hasChildNodes()) {
                                                                        NodeList vNodes = v.getChildNodes();

                                                                        for (int l = 0; l < vNodes.getLength(); l++) {
                                                                            Node value = vNodes.item(l);

                                                                            // Value children are matched by node name alone,
                                                                            // without the ElementImpl test used at the outer
                                                                            // levels. With the marker length of 4, a value of
                                                                            // "ab" (length 2) or "{{}}" is cleared, while "abcd"
                                                                            // or "{{x}}" is kept.
                                                                            if (value.getNodeName().equals("value")) {
                                                                                // If short node text or equal to
                                                                                // constant, fix it
                                                                                if (value.getTextContent().length() < EMPTY_STRING.length()
                                                                                    || value.getTextContent().equals(EMPTY_STRING)) {

                                                                                    LOGGER.info("Specific promotion: adjusting entries in instance file for empty strings ({{}})");
                                                                                    // A value that is already empty (length 0 < 4) is
                                                                                    // also matched and still sets modified, so the flag
                                                                                    // can be true without any visible change to the
                                                                                    // text.
                                                                                    value.setTextContent("");
                                                                                    modified = true;
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // False for non-instantiation entities or when no field of any listed class qualifies.
        return modified;
    }

}
