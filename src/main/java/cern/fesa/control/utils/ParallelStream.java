package cern.fesa.control.utils;

import java.io.InputStream;

/**
 * Drains an output stream of a child process so that the process cannot block on it.
 */
public class ParallelStream extends cern.fesa.utils.process.ParallelStream {

    /**
     * Callers start it before waitFor and join it before reading text.
     */
    public ParallelStream(InputStream inputStream) {
        super(inputStream);
    }

}
