// Stand-in for the CLX validator (org.xdv.clx): applies the rules of one rule file to a document.
package org.xdv.clx.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClxValidator {

    /**
     * A rule: every node that select finds must satisfy test.
     */
    static class Rule {
        final String select;
        final XPathExpression selectExpression;
        final XPathExpression testExpression;
        final int level;
        final String message;

        Rule(final String select, final XPathExpression selectExpression, final XPathExpression testExpression, final int level, final String message) {
            this.select = select;
            this.selectExpression = selectExpression;
            this.testExpression = testExpression;
            this.level = level;
            this.message = message;
        }
    }

    private final List<Rule> rules;

    ClxValidator(final List<Rule> rules) {
        this.rules = rules;
    }

    /**
     * Applies every rule to the whole document.
     * @param document the document to check
     * @return one error for each node a rule rejects
     */
    public Collection<ClxValidationError> validateDeep(final Document document) {
        final List<ClxValidationError> errors = new ArrayList<>();
        for (final Rule rule : rules) {
            try {
                final NodeList nodes = (NodeList) rule.selectExpression.evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    final Node node = nodes.item(i);
                    if (!(Boolean) rule.testExpression.evaluate(node, XPathConstants.BOOLEAN)) {
                        errors.add(new ClxValidationError(rule.level, rule.message, node));
                    }
                }
            } catch (XPathExpressionException e) {
                throw new IllegalStateException("CLX rule on " + rule.select + " cannot be evaluated: " + e.getMessage(), e);
            }
        }
        return errors;
    }
}
