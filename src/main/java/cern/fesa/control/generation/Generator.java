package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A code generator: produces one or more files from a FESA document.
 */
public interface Generator {

	/**
	 * Generates the target file(s) of this generator from the given document.
	 * 
	 * @param input the FESA document (or any XML file) to generate from
	 * @param outputDir the directory receiving the generated file(s)
	 * @param params the replacement parameters (output names and generator parameters), may be null
	 * @return every target file of this generator, whether regenerated or kept
	 * @throws FesaException if the generation fails
	 */
	List<File> generate(File input, File outputDir, Map<String, String> params) throws FesaException;
}
