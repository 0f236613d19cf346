package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Exports the FESA documents (classes, deploy-units, instances) to the FESA database and extracts the instances
 * from it. There is one database per release environment.
 */
public interface DataBaseManager {

    /**
     * Exports a class, a deploy-unit or an instance to the database.
     *
     * @return whether the document was exported
     */
    boolean export(FesaDocument document) throws FesaException;

    /**
     * Exports a class, a deploy-unit or an instance to the database, for the given CPU.
     *
     * @return whether the document was exported
     */
    boolean export(FesaDocument document, String cpu) throws FesaException;

    /**
     * @return the instantiations of the deploy-unit that the database holds, one per FEC
     */
    List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) throws FesaException;

    /**
     * Writes the instance file of an instantiation from the database into its FEC folder.
     *
     * @return the instance file
     */
    FesaDocument extractInstantiation(InstantiationDefinition definition, File fecFolder) throws FesaException;

    /**
     * Chooses the database of a release environment.
     *
     * @param databaseEnvironment the key of the database environment, e.g. PRO or DEV
     */
    void setReleaseDatabase(String databaseEnvironment);

}
