package cern.fesa.model.exception;

/**
 * The checked exception of the FESA plug-in: any error while reading, checking or processing a FESA document or project.
 */
public class FesaException extends Exception {

    /**
     * Changing this value breaks deserializing instances serialized before the change.
     */
    private static final long serialVersionUID = 1L;

    public FesaException() {
        super();
    }

    public FesaException(String message) {
        super(message);
    }

    /**
     * The cause is kept so its stack trace stays available.
     */
    public FesaException(String message, Throwable cause) {
        super(message, cause);
    }

    public FesaException(Throwable cause) {
        super(cause);
    }
}
