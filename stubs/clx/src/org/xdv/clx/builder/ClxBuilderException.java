// Stand-in for the CLX validator (org.xdv.clx): thrown when a rule file cannot be read.
package org.xdv.clx.builder;

public class ClxBuilderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClxBuilderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
