package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A release problem with a fixed message.
 */
public class DefaultReleaseProblem implements ReleaseProblem {

    /**
     * Level and message are fixed at construction.
     */
    private final Level level;
    /**
     * Document and CPU are protected and non-final so subclasses can set them after construction.
     */
    protected FesaDocument document;
    private final String message;
    /**
     * Stored for subclasses. ReleaseProblem exposes no getter for it here.
     */
    protected String cpu;

    /**
     * @param level the level of the problem
     * @param document the document concerned (may be null)
     * @param message the message (may be null if a subclass builds it)
     * @param cpu the CPU concerned (may be null)
     */
    public DefaultReleaseProblem(final Level level, final FesaDocument document, final String message, final String cpu) {
        this.level = level;
        this.document = document;
        this.message = message;
        this.cpu = cpu;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public FesaDocument getDocument() {
        return document;
    }

    @Override
    public String getMessage() {
        // May be null when a subclass builds the message itself and overrides this method.
        return message;
    }

}
