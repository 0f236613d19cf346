package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Map;

/**
 * Creates the FECs of a deploy-unit and their instance files.
 */
public interface InstantiationManager {

    /**
     * Creates the folder of a FEC in the test folder of the deploy-unit.
     *
     * @return the FEC folder
     */
    File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException;

    /**
     * Creates an instance file in the FEC folder, from the FEC's instantiation schema or from a base instance (may be null).
     */
    FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException;

    /**
     * Brings an instance file up to date with the instantiation schema of its FEC.
     */
    void promoteInstance(FesaDocument instanceFile) throws FesaException;

    /**
     * @return the configurations a FEC can be given, with their possible values
     */
    Map<String, String[]> getFecConfigs();

}
