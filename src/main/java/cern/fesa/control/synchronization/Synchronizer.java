package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Generates the code and the other derived files of FESA documents.
 */
public interface Synchronizer {

	/**
	 * Generates the sources of a class or deploy-unit.
	 */
	void synchronize(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Generates the sources of a class or deploy-unit.
	 * 
	 * @param localCompile true to compile against the local framework
	 */
	void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException;

	/**
	 * Generates the sources of a class or deploy-unit with the standalone generators.
	 */
	void synchronizeStandalone(FesaDocument fesaDocument, boolean localCompile) throws FesaException;

	/**
	 * Generates the Java beans of a class.
	 */
	void synchronizeBeans(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Generates the Java beans of a class into a beans project.
	 */
	void synchronizeBeans(FesaDocument fesaDocument, File beansProjectPath) throws FesaException;

	/**
	 * Generates the documentation document of a class.
	 * 
	 * @return the documentation document
	 */
	FesaDocument synchronizeDocumentation(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Generates the HTML documentation from a documentation document.
	 * 
	 * @return the HTML file
	 */
	File synchronizeHTMLDocumentation(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Imports a FESA 2.10 class into a new class design.
	 */
	void import210class(File fesa210class, File outputDirectory, String fesaClassName) throws FesaException;

	/**
	 * Generates the subset documents of a document.
	 * 
	 * @return the generated files, or null if none was created
	 */
	List<File> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Writes a mock copy of an instance next to it, whose devices are marked as mock devices.
	 * 
	 * @return the mock instance file
	 */
	File synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Declared without a checked exception, unlike the synchronize methods, so an implementation
	 * cannot report a FesaException from it.
	 */
	void beforeSynchronize(FesaDocument fesaDocument);

	/**
	 * Forgets the loaded generator configurations.
	 */
	void clear();

	/**
	 * The factory hands out one synchronizer for every FESA version, so a value set here applies
	 * to every later caller of the factory.
	 */
	void setIncludeDevVersions(boolean includeDevVersions);

}
