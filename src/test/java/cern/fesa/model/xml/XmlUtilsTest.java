/*
 * Checks XML helpers and the design model on small inputs. Each XPath built for a node is fed back
 * to Xalan's XPathAPI, which must select that same node. A schema identity-constraint message is
 * split into its key, value and line. The constants of a sample design are evaluated, then one is
 * changed so that evaluation fails. The tests share no state.
 */
package cern.fesa.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.apache.xpath.XPathAPI;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

class XmlUtilsTest {

    @Test
    void xPathOfANodeSelectsItAgain() throws Exception {
        // The comment and the first b force indexed steps: the second b is b[2], and its last
        // child is the second text node "u", as the expected path below shows.
        Document doc = XmlUtils.buildDocument("<a><!-- c --><b/><c x='1'/><b>t<d/>u</b></a>");
        Element b2 = XmlUtils.getLastChildElement(doc.getDocumentElement(), "b");
        // The array covers an element, a text node, an attribute and a nested element; the
        // attribute comes from c, the only element that carries x.
        Node[] nodes = { b2, b2.getLastChild(), XmlUtils.getChildElement(doc.getDocumentElement(), 1).getAttributeNode("x"),
                XmlUtils.getFirstChildElement(b2) };
        for (Node n : nodes) {
            assertSame(n, XPathAPI.selectSingleNode(doc, XmlUtils.xPathFromNode(n)), XmlUtils.xPathFromNode(n));
        }
        assertEquals("/a[1]/b[2]/text()[2]", XmlUtils.xPathFromNode(b2.getLastChild()));
        // Unlike xPathFromNode, xPathMatcher drops the positions, so the result matches any d
        // under a b of a.
        assertEquals("/a/b/d", XmlUtils.xPathMatcher(XmlUtils.getFirstChildElement(b2)));
        assertThrows(IllegalStateException.class, () -> XmlUtils.xPathMatcher(doc));
        assertNull(XmlUtils.xPathFromNode(null));
        assertNull(XmlUtils.getFirstChildElement(null, "b"));
    }

    @Test
    void identityConstraintErrorNamesKeyAndValue() throws Exception {
        // The quoted constraint name and the bracketed value are what the error must extract; 12
        // and 7 are the line and the column.
        SAXParseException e = new SAXParseException("cvc-identity-constraint.4.1: Duplicate unique value [Setting] "
                + "declared for identity constraint \"PropertyNameUnique\" of element \"equipment-model\".", null, null, 12, 7);
        FesaDocumentError error = new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, e, null);
        assertEquals("PropertyNameUnique", error.violatedKey);
        assertEquals("Setting", error.incorrectValue);
        assertEquals(12, error.lineNumber);
    }

    @Test
    void evaluatesConstantExpressions() throws Exception {
        File file = new File(getClass().getResource("/model/PowerSupply/src/PowerSupply.design").toURI());
        DesignClass design = new FesaDocument(file).read();
        ConstantsView view = new ConstantsView(design, new FesaDocument(file).getProjectPath());
        assertEquals("48", view.getEvaluatedValue("BUFFER_SIZE"));
        assertEquals("0.012", view.getEvaluatedValue("GAIN"));

        // When the first custom constant refers to another constant and no project path is given,
        // building the view must throw a FesaException.
        design.getCustomConstants().get(0).setAttribute("value", "BUFFER_SIZE / 2");
        assertThrows(FesaException.class, () -> new ConstantsView(design, null));
    }
}
