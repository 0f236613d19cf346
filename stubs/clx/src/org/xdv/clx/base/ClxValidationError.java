// Stand-in for the CLX validator (org.xdv.clx): a node which a rule rejects.
package org.xdv.clx.base;

import org.w3c.dom.Node;

public class ClxValidationError {

    private final int level;
    private final String message;
    private final Node node;

    ClxValidationError(final int level, final String message, final Node node) {
        this.level = level;
        this.message = message;
        this.node = node;
    }

    /**
     * @return 2 for a warning, 1 for an error
     */
    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Object getNode() {
        return node;
    }
}
