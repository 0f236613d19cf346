package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Prepares the navigator for an instance and launches it.
 */
public interface NavigatorManager {

    /**
     * Writes the zip file the navigator loads for the instance into the FEC folder.
     *
     * @return the zip file
     */
    File prepare(FesaDocument fesaDocument) throws FesaException;

    /**
     * Launches the navigator on the zip file prepared for the instance.
     */
    void launch(FesaDocument fesaDocument) throws FesaException;

}
