package cern.fesa.control.generation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The code generation configuration of a FESA version: the generation phases, each one an ordered list of
 * {@link XslGenerator}s. The configuration file reads:
 * 
 * <pre>
 * &lt;code-generation&gt;
 *   &lt;phase name="RT_ACTIONS_CODE"&gt;
 *     &lt;generator stylesheet="classes/Action.h.xslt" output="${actionName}.h" overwrite="false"&gt;
 *       &lt;parameter name="className"/&gt;   (none: all parameters are passed)
 *       &lt;for-each select="XPath" parameter="name"/&gt;   (optional: one file per selected node)
 *     &lt;/generator&gt;
 *   &lt;/phase&gt;
 * &lt;/code-generation&gt;
 * </pre>
 * 
 * The stylesheets are found relative to the configuration file, or, for a standalone configuration, among the
 * standalone generators of the given version.
 */
public class GeneratorConfiguration {

	/**
	 * {@link Logger}
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorConfiguration.class);

	/**
	 * The generators of each phase, in order
	 */
	private final Map<String, List<Step>> phases = new HashMap<String, List<Step>>();

	/**
	 * One generator of a phase, run once or once per node selected in the input
	 */
	private static class Step {
		/**
		 * The generator run by this step.
		 */
		private final XslGenerator generator;
		/**
		 * XPath of the nodes to iterate on, or null to run the generator once.
		 */
		private final String select;
		/**
		 * Name under which the trimmed text of each selected node is passed to the generator. Only
		 * used when select is set.
		 */
		private final String parameter;

		Step(XslGenerator generator, String select, String parameter) {
			this.generator = generator;
			this.select = select;
			this.parameter = parameter;
		}
	}

	/**
	 * Reads the code generation configuration of a FESA version.
	 * 
	 * @param configXml the configuration file
	 * @param version the FESA version
	 * @throws FesaException if the configuration cannot be read
	 */
	public GeneratorConfiguration(final File configXml, final Version version) throws FesaException {
		this(configXml, version, false);
	}

	/**
	 * Reads a code generation configuration.
	 * 
	 * @param configXml the configuration file
	 * @param version the FESA version, or for a standalone configuration the version of its generators
	 * @param standalone true if the stylesheets are standalone generators
	 * @throws FesaException if the configuration cannot be read
	 */
	public GeneratorConfiguration(final File configXml, final Version version, final boolean standalone)
			throws FesaException {
		// Everything is read eagerly, so a missing stylesheet or an unreadable file fails here
		// rather than during generation.
		LOGGER.debug("Reading code generation configuration {} (version {})", configXml, version);
		final Document document;
		try {
			document = XmlUtils.buildDocument(configXml);
		} catch (Exception e) {
			throw new FesaException("Could not read the code generation configuration " + configXml, e);
		}
		// getElementsByTagName finds phase elements at any depth, in document order.
		final NodeList phaseNodes = document.getElementsByTagName("phase");
		for (int i = 0; i < phaseNodes.getLength(); i++) {
			final Element phase = (Element) phaseNodes.item(i);
			final List<Step> steps = new ArrayList<Step>();
			// Generators keep their document order, which is the order generatePhase runs them in.
			for (Element generator : XmlUtils.getChildElements(phase, "generator")) {
				final String stylesheet = generator.getAttribute("stylesheet");
				final File xslt;
				if (standalone) {
					// Standalone stylesheets are resolved through the ResourceLocator for the
					// given version. No existence check is made here.
					xslt = ResourceLocator.getInstance().getCodegenStandaloneResource(stylesheet, version,
							ResourceLocator.ResourceType.PYTHON);
				} else {
					// Resolved relative to the folder of the configuration file. A missing
					// stylesheet fails the whole configuration.
					xslt = new File(configXml.getParentFile(), stylesheet);
					if (!xslt.exists()) {
						throw new FesaException("Stylesheet not found: " + xslt);
					}
				}
				// Stays null when the generator has no parameter element, which means every
				// parameter is passed. Once created, the list is never empty.
				List<String> parameterNames = null;
				for (Element parameter : XmlUtils.getChildElements(generator, "parameter")) {
					if (parameterNames == null) {
						parameterNames = new ArrayList<String>();
					}
					parameterNames.add(parameter.getAttribute("name"));
				}
				// Only the first for-each child counts; any further ones are ignored.
				final Element forEach = XmlUtils.getFirstChildElement(generator, "for-each");
				// overwrite is true only for "true" in any case. Absent or any other value keeps
				// existing files.
				steps.add(new Step(
						new XslGenerator(xslt, generator.getAttribute("output"),
								Boolean.parseBoolean(generator.getAttribute("overwrite")), parameterNames),
						forEach == null ? null : forEach.getAttribute("select"),
						forEach == null ? null : forEach.getAttribute("parameter")));
			}
			// A later phase with the same name replaces an earlier one.
			phases.put(phase.getAttribute("name"), steps);
		}
	}

	/**
	 * Runs the generators of a phase.
	 * 
	 * @param phase the name of the phase
	 * @param input the document to generate from
	 * @param outputDir the directory receiving the files
	 * @param params the parameters, may be null
	 * @return every target file of the phase, whether regenerated or kept
	 * @throws FesaException if the phase is unknown or a generator fails
	 */
	public List<File> generatePhase(final String phase, final File input, final File outputDir,
			final Map<String, String> params) throws FesaException {
		return generatePhase(phase, input, outputDir, params, null);
	}

	/**
	 * Runs the generators of a phase for one element of the input (passed to the stylesheets as parameter
	 * "context").
	 * 
	 * @param phase the name of the phase
	 * @param input the document to generate from
	 * @param outputDir the directory receiving the files
	 * @param params the parameters, may be null
	 * @param context the element, may be null
	 * @return every target file of the phase, whether regenerated or kept
	 * @throws FesaException if the phase is unknown or a generator fails
	 */
	public List<File> generatePhase(final String phase, final File input, final File outputDir,
			final Map<String, String> params, final Element context) throws FesaException {
		final List<Step> steps = phases.get(phase);
		// Phase names must match the configuration exactly.
		if (steps == null) {
			throw new FesaException("Unknown code generation phase " + phase);
		}
		LOGGER.debug("Generation phase {} for {}", phase, input.getName());
		final Document document;
		try {
			// The input is read once per call and shared by every generator of the phase.
			document = XmlUtils.buildXIncludeDocument(input);
		} catch (Exception e) {
			throw new FesaException("Could not read " + input.getAbsolutePath(), e);
		}
		// Copied so the per-node values added below never reach the caller's map. A null map
		// becomes empty.
		final Map<String, String> parameters = params == null ? new HashMap<String, String>()
				: new HashMap<String, String>(params);
		final List<File> files = new ArrayList<File>();
		for (Step step : steps) {
			if (step.select == null) {
				files.addAll(step.generator.generate(document, input, outputDir, parameters, context));
				continue;
			}
			final NodeList nodes;
			try {
				// Evaluated against the whole document. When no node is selected, the step
				// produces no file and no error.
				nodes = XPathAPI.selectNodeList(document, step.select);
			} catch (Exception e) {
				throw new FesaException("Invalid selection " + step.select + " in phase " + phase, e);
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				final Node node = nodes.item(i);
				// A fresh copy per node keeps one node's value from leaking into the next. For
				// example, with parameter "actionName", a node whose text is " Acq " makes
				// "${actionName}.h" produce "Acq.h".
				final Map<String, String> nodeParameters = new HashMap<String, String>(parameters);
				nodeParameters.put(step.parameter, node.getTextContent().trim());
				files.addAll(step.generator.generate(document, input, outputDir, nodeParameters, context));
			}
		}
		return files;
	}
}
