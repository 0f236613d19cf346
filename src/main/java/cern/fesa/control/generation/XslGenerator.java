package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A {@link Generator} writing one file by an XSLT transformation (Xalan) of a document read through XInclude.
 */
public class XslGenerator implements Generator {

	/**
	 * {@link Logger}
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(XslGenerator.class);

	/**
	 * Name of the XSLT parameter receiving the context element, if any
	 */
	protected static final String CONTEXT_PARAM = "context";

	/**
	 * Stylesheet file, compiled on first use.
	 */
	private final File xslt;

	/**
	 * Name of the target file relative to the output folder. ${param} placeholders are replaced
	 * from the parameters of each call.
	 */
	private final String outputNamePattern;

	/**
	 * When false, an existing target is left untouched and still reported.
	 */
	private final boolean overwrite;

	/**
	 * Names of the parameters passed to the stylesheet, null for all of them
	 */
	private final List<String> parameterNames;

	/**
	 * Compiled stylesheet, shared by every call once built.
	 */
	private Templates templates;

	/**
	 * @param xslt the stylesheet
	 * @param outputNamePattern the name of the generated file, with ${param} replacements
	 * @param overwrite true to regenerate an existing file, false to keep it (user code)
	 * @param parameterNames the parameters passed to the stylesheet
	 */
	public XslGenerator(final File xslt, final String outputNamePattern, final boolean overwrite,
			final List<String> parameterNames) {
		this.xslt = xslt;
		this.outputNamePattern = outputNamePattern;
		this.overwrite = overwrite;
		this.parameterNames = parameterNames;
	}

	/**
	 * Generator passing every parameter to the stylesheet
	 */
	public XslGenerator(final File xslt, final String outputNamePattern, final boolean overwrite) {
		this(xslt, outputNamePattern, overwrite, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> generate(final File input, final File outputDir, final Map<String, String> params)
			throws FesaException {
		try {
			return generate(XmlUtils.buildXIncludeDocument(input), input, outputDir, params, null);
		} catch (FesaException e) {
			throw e;
		} catch (Exception e) {
			throw new FesaException("Could not read " + input.getAbsolutePath(), e);
		}
	}

	/**
	 * Generates the target file from an already read document.
	 * 
	 * @param document the input document
	 * @param input the file the document was read from (base of relative references)
	 * @param outputDir the directory receiving the file
	 * @param params the parameters, may be null
	 * @param context an element passed to the stylesheet as parameter "context", may be null
	 * @return the target file, regenerated or kept
	 * @throws FesaException if the transformation fails
	 */
	List<File> generate(final Document document, final File input, final File outputDir,
			final Map<String, String> params, final Element context) throws FesaException {
		// The name is resolved before the existence check, so the check applies to the final name.
		// For example, "${actionName}.h" with actionName=Acq gives <outputDir>/Acq.h.
		final File target = new File(outputDir, StringUtils.replaceParameters(outputNamePattern, params));
		if (!overwrite && target.exists()) {
			// A kept file is still returned, so the caller's list always holds every target
			// whether it was regenerated or not.
			LOGGER.debug("Keeping existing file {}", target);
			return Collections.singletonList(target);
		}
		try {
			// A new Transformer per call, because a Transformer holds parameters and state while
			// the compiled Templates can be shared.
			final Transformer transformer = getTemplates().newTransformer();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					// Null values are never passed. With a parameter list, only the listed names
					// reach the stylesheet.
					if (param.getValue() != null
							&& (parameterNames == null || parameterNames.contains(param.getKey()))) {
						transformer.setParameter(param.getKey(), param.getValue());
					}
				}
			}
			if (context != null) {
				// Passed as a DOM element, not as a string, so the stylesheet can navigate from
				// it.
				transformer.setParameter(CONTEXT_PARAM, context);
			}
			// The output pattern may contain sub-folders. If they cannot be created, the
			// transformation fails and is reported below.
			target.getParentFile().mkdirs();
			// The system id lets relative references in the document resolve against the input
			// file.
			transformer.transform(new DOMSource(document, input.toURI().toString()), new StreamResult(target));
			LOGGER.debug("Generated {} with {}", target, xslt.getName());
			return Collections.singletonList(target);
		} catch (Exception e) {
			throw new FesaException("Could not generate " + target.getAbsolutePath() + " with " + xslt.getPath(), e);
		}
	}

	/**
	 * Compiles the stylesheet once.
	 */
	private synchronized Templates getTemplates() throws Exception {
		// Synchronized so concurrent first calls compile the stylesheet only once per generator.
		if (templates == null) {
			// The Xalan implementation is named explicitly instead of taking whatever JAXP finds
			// on the classpath.
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);
			templates = transformerFactory.newTemplates(new StreamSource(xslt));
		}
		return templates;
	}
}
