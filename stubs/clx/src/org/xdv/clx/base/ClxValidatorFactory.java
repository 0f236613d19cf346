// Stand-in for the CLX validator (org.xdv.clx): builds a validator from a rule file. The rule file format is
//   <rules>
//     <rule select="XPath of the nodes to check" test="XPath condition that must hold for each node"
//           level="error|warning">message</rule>
//   </rules>
package org.xdv.clx.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xdv.clx.builder.ClxBuilderException;

public class ClxValidatorFactory {

    private static final int ERROR = 1;
    private static final int WARNING = 2;

    /**
     * Reads a rule file.
     * @param clxFile the rule file
     * @return a validator applying its rules
     * @throws ClxBuilderException if the file cannot be read or a rule is malformed
     */
    public ClxValidator createValidator(final File clxFile) throws ClxBuilderException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final NodeList ruleElements = factory.newDocumentBuilder().parse(clxFile).getElementsByTagName("rule");
            final XPath xPath = XPathFactory.newInstance().newXPath();
            final List<ClxValidator.Rule> rules = new ArrayList<>();
            for (int i = 0; i < ruleElements.getLength(); i++) {
                final Element rule = (Element) ruleElements.item(i);
                final String select = rule.getAttribute("select");
                final int level = "warning".equals(rule.getAttribute("level")) ? WARNING : ERROR;
                rules.add(new ClxValidator.Rule(select, xPath.compile(select), xPath.compile(rule.getAttribute("test")), level, rule.getTextContent().trim()));
            }
            return new ClxValidator(rules);
        } catch (Exception e) {
            throw new ClxBuilderException("Cannot read CLX rule file " + clxFile + ": " + e.getMessage(), e);
        }
    }
}
