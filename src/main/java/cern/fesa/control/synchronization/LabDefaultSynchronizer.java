package cern.fesa.control.synchronization;

import cern.fesa.control.generation.Generator;
import cern.fesa.control.generation.GeneratorConfiguration;
import cern.fesa.control.generation.XslGenerator;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.update.Updater;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The default {@link Synchronizer} implementation
 */

public class LabDefaultSynchronizer implements Synchronizer {

	/**
	 * {@link Logger}
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDefaultSynchronizer.class);

	protected static final String HTML_EXTENSION = ".html";

	/**
	 * XML file containing the code generator configuration.
	 */
	protected static final String CODEGEN_CONFIG_FILE_NAME = "codeGenerationConfig.xml";

	/**
	 * XML file containing the code generator configuration for standalone code
	 * generation.
	 */
	protected static final String STANDALONE_CODEGEN_CONFIG_FILE_NAME = "py/codeGenerationConfig.xml";
	/**
	 * XML file containing the bean generator configuration for standalone code
	 * generation.
	 */
	protected static final String BEAN_CONFIG_FILE_NAME = "py/javabeans/japcGenerationConfig.xml";

	/** Name constant for the parameter containing the name of th action */
	protected static final String ACTION_PARAM = "action";

	/** Name constant for the parameter containing the name of the event */
	protected static final String EVENT_PARAM = "event";

	/** Name constant for the parameter containing the name */
	protected static final String NAME_PARAM = "name";

	/** Name constant for the parameter containing the name of the FEC */
	protected static final String FEC_NAME_PARAM = "fec-name";

	/** Name constant for the parameter containing the local timing XML file */
	protected static final String FEC_LOCAL_TIMING_FILE_PARAM = "fec-local-timing-file";

	/**
	 * Name constant for the parameter containing the executable mode of the
	 * deploy-unit
	 */
	protected static final String DU_EXECUTABLE_EXTENSION_PARAM = "extension";

	/** Name constant for the parameter containing the name of the class */
	protected static final String CLASS_NAME_PARAM = "className";

	/** Name constant for the parameter containing the name of the action */
	protected static final String ACTION_NAME_PARAM = "actionName";

	/** Name constant for the parameter containing the name of the event source */
	protected static final String EVENT_SOURCE_NAME_PARAM = "eventSourceName";

	/** Name constant for the parameter FESA version */
	protected static final String FESA_VERSION_PARAM = "FESA_VERSION";

	/** Name constant for the parameter "LOCAL_COMPILE" */
	protected static final String LOCAL_COMPILE_PARAM = "IS_LOCAL_FRAMEWORK";

	/**
	 * Name constant for the path to the Java and C++ and DB resources of the
	 * framework
	 */
	protected static final String LOCAL_RESOURCES_PARAM = "LOCAL_RESOURCES";

	/** Name constant for the local path to the framework */
	protected static final String LOCAL_PATH_PARAM = "LOCAL_PATH";

	/** Name constant for the path to the main directory of the framework */
	protected static final String RESOURCES_PARAM = "FESA_RESOURCES";

	/**
	 * Name constant for the location where the release has stored the class
	 * productized versions
	 */
	protected static final String CLASS_RELEASE_PATH_PARAM = "FESA_CLASS_XML_DELIVERY_PATH";

	/**
	 * Name constant for the location where the release has stored the inherited
	 * class productized version
	 */
	protected static final String INHERITED_PATH_PARAM = "INHERITED_PATH";

	/**
	 * Name constant for the location where the release has stored the composed
	 * class(es) productized version(s)
	 */
	protected static final String COMPOSED_PATH_PARAM = "COMPOSED_PATH";

	/**
	 * XSLT template path to generate inherited view of a FESA device class.
	 */
	protected static final String INHERITED_VIEW_GENERATOR = "classes/FESA_InheritedViewTemplate.xslt";

	/**
	 * XSLT template path to generate ma composed of composite classes view.
	 */
	protected static final String COMPOSED_VIEW_GENERATOR = "classes/FESA_ComposedViewTemplate.xslt";

	/**
	 * XSLT template path to generate class scheduling view.
	 */
	protected static final String SCHEDULING_VIEW_GENERATOR = "classes/FESA_SchedulingViewTemplate.xslt";

	/**
	 * Name constant for the deploy-unit name replacement parameter.
	 */
	protected static final String DEPLOY_UNIT_NAME_PARAM = "DU_NAME";

	/**
	 * Name constant for the deploy-unit version replacement parameter.
	 */
	protected static final String DEPLOY_UNIT_VERSION_PARAM = "deploy-unit-version";

	/**
	 * Name constant for the deploy-unit version replacement parameter.
	 */
	protected static final String DEPLOY_UNIT_CAPITAL_VERSION_PARAM = "DU_VERSION";

	/**
	 * If DeployUnits has more than one executable, this parameter can set the
	 * suffix of every one of them.
	 */
	protected static final String EXECUTABLE_PARAM = "EXECUTABLE";

	/**
	 * Name constant for the deploy-unit state replacement parameter.
	 */
	protected static final String DEPLOYUNIT_STATE_PARAM = "DU_STATE";

	/**
	 * Name constant for the CPU type replacement parameter.
	 */
	protected static final String CPU_PARAM = "CPU";

	/**
	 * Name constant for the parameter containing the name of a property
	 */
	protected static final String PROPERTY_NAME_PARAM = "propertyName";

	/**
	 * Name constant for the parameter containing the name of the generated enum
	 */
	protected static final String ENUM_NAME_PARAM = "enumName";

	/**
	 * Name constant for the parameter containing the name a bitmap
	 */
	protected static final String BIT_MAP_NAME_PARAM = "bitmapName";

	/**
	 * Parameter name containing the full path to a FESA design class file.
	 */
	protected static final String DESIGN_CLASS_PATH_PARAM = "FesaClassDesign";

	/**
	 * Receives the path of the design class schema; set by import210class.
	 */
	protected static final String SCHEMA_PATH_PARAM = "CLASS_SCHEMA_PATH";

	/** Phase name for generated directory content */
	protected static final String GENERATED_CODE_PHASE = "GENERATED_CODE";

	/** Phase name for common directory content */
	protected static final String COMMON_CODE_PHASE = "COMMON_CODE";

	/** Phase name for RealTime directory content */
	protected static final String RT_CODE_PHASE = "RT_CODE";

	/** Phase name for RealTime actions content */
	protected static final String RT_ACTION_CODE_PHASE = "RT_ACTIONS_CODE";

	/** Phase name for RealTime event sources content */
	protected static final String RT_EVENTS_CODE_PHASE = "RT_EVENTS_CODE";

	/** Phase name for Server directory content */
	protected static final String SERVER_CODE_PHASE = "SERVER_CODE";

	/** Phase name for Server actions content */
	protected static final String SERVER_ACTIONS_CODE_PHASE = "SERVER_ACTIONS_CODE";

	/**
	 * Phase generated directly into the project directory for design classes.
	 */
	protected static final String TOP_CODE_PHASE = "TOP_CODE";

	/** Phase name for xml directory content */
	protected static final String XML_PHASE = "CLASS_XML";

	/**
	 * In synchronize this phase runs only for FESA versions below 4.3.1. synchronizeStandalone
	 * always runs it.
	 */
	protected static final String VIEWS_PHASE = "CLASS_VIEWS";

	/** Phase name for deploy-unit directory content */
	protected static final String DU_PHASE = "DEPLOY_UNIT";

	/** Phase name for deploy-unit generated directory content */
	protected static final String DU_GEN_PHASE = "DEPLOY_UNIT_GEN";

	/** Phase name for deploy-unit RT directory content */
	protected static final String DU_RT_PHASE = "DEPLOY_UNIT_RT";

	/**
	 * Phase name for deploy-unit generated RT directory content
	 */
	protected static final String DU_RT_GEN_PHASE = "DEPLOY_UNIT_RT_GEN";

	/**
	 * Phase name for deploy-unit generated RT directory Deploy_Mode content
	 */
	protected static final String DU_RT_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_RT_DEPLOY_MODE";

	/** Phase name for deploy-unit Server directory content */
	protected static final String DU_SERVER_PHASE = "DEPLOY_UNIT_SERVER";

	/**
	 * Phase name for deploy-unit generated Server directory content
	 */
	protected static final String DU_SERVER_GEN_PHASE = "DEPLOY_UNIT_SERVER_GEN";

	/**
	 * Phase name for deploy-unit generated Server directory Deploy-Mode content
	 */
	protected static final String DU_SERVER_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_SERVER_DEPLOY_MODE";

	/**
	 * Phase name for deploy-unit Mixed (Server Side) directory content
	 */
	protected static final String DU_MIXED_S_PHASE = "DEPLOY_UNIT_MIXED_S";

	/**
	 * Phase name for deploy-unit Mixed (RT Side) directory content
	 */
	protected static final String DU_MIXED_R_PHASE = "DEPLOY_UNIT_MIXED_R";

	/**
	 * Phase name for deploy-unit generated Mixed directory content
	 */
	protected static final String DU_MIXED_GEN_PHASE = "DEPLOY_UNIT_MIXED_GEN";

	/**
	 * Phase name for deploy-unit generated Mixed directory Deploy-Mode content
	 */
	protected static final String DU_MIXED_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_MIXED_DEPLOY_MODE";

	/** Phase name for deploy-unit xml directory content */
	protected static final String DU_XML_PHASE = "DEPLOY_UNIT_XML";
	/** Phase name for timing file content */
	protected static final String DU_FEC_PHASE = "DEPLOY_UNIT_FEC";
	/**
	 * Phase name for deploy-unit test directory test run script generation
	 */
	protected static final String DEPLOY_UNIT_RUN_SCRIPT_PHASE = "DEPLOY_UNIT_RUN_SCRIPT";

	/** Phase name for the generated java bean property adapters */
	protected static final String BEAN_PROPERTY_ADAPTER_PHASE = "PROPERTY_ADAPTERS";

	/** Phase name for the generated java bean properties */
	protected static final String BEAN_PROPERTY_PHASE = "PROPERTY_BEANS";

	/** Phase name for the generated java bean enumerations */
	protected static final String BEAN_ENUMS_PHASE = "ENUMS";

	/** Phase name for the generated java bean bitmaps */
	protected static final String BEAN_BITMAPS_PHASE = "BITMAPS";

	/** Phase name for the generated java bean dm and dm entities */
	protected static final String BEAN_DM_PHASE = "DM";

	/** Phase name for the generated root java bean files */
	protected static final String BEAN_ROOT_PHASE = "ROOT";

	/** Phase name for the generated root java bean project files */
	protected static final String BEAN_PROJECT_PHASE = "PROJECT_GENERATION";

	/**
	 * Relative path to the generated bean package format
	 */
	protected static final String BEAN_BASE_PACKAGE = "src/java/cern/fesa/japc/";

	/**
	 * Build script to build the generated beans.
	 */
	protected static final String BEAN_BUILD_SCRIPT = "FesaBeanBuild";

	/** Script to generate FESA graphs */
	protected static final String GRAPH_DOCUMENTATION_SCRIPT = "${FESA_VERSION}/fesa-graph.py";

	/** Script to generate FESA graphs */
	protected static final String INTERFACE_GRAPH_DOCUMENTATION_SCRIPT = "${FESA_VERSION}/fesa-interface-graph.py";

	/** Template for the class documentation HTML */
	protected static final String HTML_DOCUMENTATION_GENERATOR = "classes/documentation/FesaClassDoc.xslt";

	/** Base version for the FESA 2.1 class converter */
	private static final Version FESA_210_TO_3_BASE_VERSION = Version.createVersionNoCheck(1, 5, 1);

	/**
	 * Appended to a custom event source name: "Timer" gives "TimerProducer.h" and
	 * "TimerProducer.cpp". These files are kept out of obsolete marking together with the event's
	 * own header and source.
	 */
	private static final String PRODUCER_H = "Producer.h";

	private static final String PRODUCER_CPP = "Producer.cpp";

	/**
	 * Device class sources that are never marked obsolete, even though no action or event claims
	 * them.
	 */
	private static final String SERVER_DEVICE_CLASS_H = "ServerDeviceClass.h";

	private static final String SERVER_DEVICE_CLASS_CPP = "ServerDeviceClass.cpp";

	private static final String RT_DEVICE_CLASS_H = "RTDeviceClass.h";

	private static final String RT_DEVICE_CLASS_CPP = "RTDeviceClass.cpp";

	/**
	 * flag to include development versions of code generators, interface
	 * updaters, ...
	 */
	protected boolean includeDevVersions = false;

	/**
	 * Generator configurations per fesa version
	 */
	protected final Map<Version, GeneratorConfiguration> codegenConfigs;

	/**
	 * Generator configurations for standalone code per fesa version
	 */
	protected final Map<Version, GeneratorConfiguration> beanConfig;

	/**
	 * Generator configuration for all default standalone files
	 */
	protected GeneratorConfiguration standaloneConfig;

	/**
	 * Compiles the name of the deploy unit start script
	 */
	private String compileStartScriptName(final String duName, final String duType) {
		// The placeholders take the deploy-unit name and the executable suffix. "MyDU" with "_R"
		// gives "startManually_MyDU_R.sh".
		String scriptName = "startManually_${DU_NAME}${EXECUTABLE}.sh";

		Map<String, String> nameReplacements = new HashMap<String, String>();
		nameReplacements.put(DEPLOY_UNIT_NAME_PARAM, duName);
		nameReplacements.put(EXECUTABLE_PARAM, duType);
		scriptName = StringUtils.replaceParameters(scriptName, nameReplacements);
		return scriptName;
	}

	/**
	 * Run scripts for a deploy-unit
	 */
	protected List<String> deployUnitRunScripts = new ArrayList<String>();

	/**
	 * Construct an instance of the default synchronizer
	 * 
	 * @throws FesaException
	 */
	public LabDefaultSynchronizer() throws FesaException {
		// Generator configurations are loaded once per FESA version and reused until clear() is
		// called.
		codegenConfigs = new HashMap<Version, GeneratorConfiguration>();
		beanConfig = new HashMap<Version, GeneratorConfiguration>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void synchronize(final FesaDocument fesaDocument) throws FesaException {
		synchronize(fesaDocument, false);
	}

	/**
	 * @param fesaDocument
	 * @throws FesaException
	 */
	@Override
	public void synchronize(final FesaDocument fesaDocument, final boolean localCompile) throws FesaException {
		// Instantiation classes return here before any directory is created or deleted.
		final FesaEntity entity = fesaDocument.read();
		if (entity instanceof InstantiationClass) {
			return; // do nothing
		}
		final ResourceLocator resourceLocator = ResourceLocator.getInstance();
		final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		final String entityName = entity.getName();
		final Version entityFesaVersion = entity.getFesaVersion();
		// On first use for a version, codeGenerationConfig.xml is loaded from the codegen core
		// resources. A missing file raises FesaException.
		GeneratorConfiguration config = codegenConfigs.get(entityFesaVersion);
		if (config == null) {
			config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, entityFesaVersion);
			codegenConfigs.put(entityFesaVersion, config);
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put(FESA_VERSION_PARAM, entity.getFesaVersion().toString());
		params.put(LOCAL_COMPILE_PARAM, Boolean.toString(localCompile));
		// Both LOCAL_RESOURCES and LOCAL_PATH receive the same resolved framework location.
		final String fwklocation = resourceLocator.getFrameworkLocation();
		params.put(LOCAL_RESOURCES_PARAM, fwklocation);
		params.put(LOCAL_PATH_PARAM, fwklocation);
		params.put(NAME_PARAM, entityName);
		params.put(CLASS_RELEASE_PATH_PARAM, releaseManager.getClassReleasePath());

		// Assumes the document lies in <project>/src, so the project directory is the parent of
		// that folder.
		File src = fesaDocument.getParentFile();
		File projectDir = src.getParentFile();
		File srcNamed = new File(src, entityName);
		File srcRT = new File(srcNamed, "RealTime");
		File srcServer = new File(srcNamed, "Server");

		// CPP Folder structure always needed
		srcRT.mkdirs();
		srcServer.mkdirs();
		File generated = new File(projectDir, "generated");
		File generatedCpp = new File(generated, "cpp");
		File generatedCode = new File(generatedCpp, entityName + File.separator + "GeneratedCode");
		File generatedXml = new File(generated, "xml");

		// delete generated folders to avoid leaving files from e.g. a deleted action
		deleteGeneratedDir(generatedCpp);
		// Removes all of generated/cpp and generated/xml, not only this entity's subfolder.
		// Failures are only logged by deleteGeneratedDir.
		deleteGeneratedDir(generatedXml);

		// recreate folder
		generatedCode.mkdirs();
		generatedXml.mkdirs();
		if (entity instanceof DesignClass) {
			final DesignClass design = (DesignClass) entity;
			// complete structure only for DesignClasses
			final File srcCommon = new File(srcNamed, "Common");
			final File userRt = new File(srcRT, "UserCode");
			final File userServer = new File(srcServer, "UserCode");
			srcCommon.mkdir();
			userRt.mkdirs();
			userServer.mkdirs();

			params.put(CLASS_NAME_PARAM, entityName);
			// The same params map is reused by every phase below. Keys such as ACTION_PARAM or
			// EVENT_PARAM keep the value of their last loop iteration in later phases.
			config.generatePhase(TOP_CODE_PHASE, fesaDocument, projectDir, params);

			// forcing the generation of the following elements
			config.generatePhase(GENERATED_CODE_PHASE, fesaDocument, generatedCode, params);
			// Common code is generated only for FESA versions below 4.3.1.
			if (design.getFesaVersion().lowerThan(new Version("4.3.1"))) {
				config.generatePhase(COMMON_CODE_PHASE, fesaDocument, srcCommon, params);
			}

			// Starts from every C++ source already in RealTime. Files produced by the phase, or
			// belonging to a declared action or event, are removed from the set. What remains is
			// marked obsolete. Listing must happen before generation for this to work.
			Set<File> sources = FileUtils.listCppSources(srcRT);
			sources.removeAll(config.generatePhase(RT_CODE_PHASE, fesaDocument, srcRT, params));

			for (String rtActionName : design.getRTActionNames()) {
				final File h = new File(srcRT, rtActionName + ".h");
				final File cpp = new File(srcRT, rtActionName + ".cpp");
				// An existing header means the action already has user code, so its pair is left
				// untouched and not regenerated. Only the header is checked: a lone .cpp without a
				// header still triggers regeneration.
				if (sources.contains(h)) {
					sources.remove(h);
					sources.remove(cpp);
				} else {
					params.put(ACTION_PARAM, rtActionName);
					params.put(ACTION_NAME_PARAM, rtActionName);
					sources.removeAll(config.generatePhase(RT_ACTION_CODE_PHASE, fesaDocument, srcRT, params));
				}
			}

			for (Element event : design.getCustomEventSourceElements()) {
				final String eventName = event.getAttribute("name");
				final File h = new File(srcRT, eventName + ".h");
				final File cpp = new File(srcRT, eventName + ".cpp");
				final File hProducer = new File(srcRT, eventName + PRODUCER_H);
				final File cppProducer = new File(srcRT, eventName + PRODUCER_CPP);
				// Same rule as for actions, but the event's Producer header and source are also
				// kept.
				if (sources.contains(h)) {
					sources.remove(h);
					sources.remove(cpp);
					sources.remove(hProducer);
					sources.remove(cppProducer);
				} else {
					params.put(EVENT_PARAM, eventName);
					params.put(EVENT_SOURCE_NAME_PARAM, eventName);
					// The event element is passed to the phase in addition to the parameters.
					sources.removeAll(config.generatePhase(RT_EVENTS_CODE_PHASE, fesaDocument, srcRT, params, event));
				}
			}
			// keep the RTDeviceClass sources from being marked obsolete
			if (sources.contains(new File(srcRT + File.separator + RT_DEVICE_CLASS_H))) {
				sources.remove(new File(srcRT + File.separator + RT_DEVICE_CLASS_H));
			}
			if (sources.contains(new File(srcRT + File.separator + RT_DEVICE_CLASS_CPP))) {
				sources.remove(new File(srcRT + File.separator + RT_DEVICE_CLASS_CPP));
			}

			// Only files left in the set are marked obsolete: sources matching no generated file,
			// action, event or device class.
			FileUtils.markObsolete(sources);

			// Same listing, generation and obsolete marking pass for the Server directory.
			sources = FileUtils.listCppSources(srcServer);
			sources.removeAll(config.generatePhase(SERVER_CODE_PHASE, fesaDocument, srcServer, params));
			for (String serverActionName : design.getCustomServerActionNames()) {
				final File h = new File(srcServer, serverActionName + ".h");
				final File cpp = new File(srcServer, serverActionName + ".cpp");
				if (sources.contains(h)) {
					sources.remove(h);
					sources.remove(cpp);
				} else {
					params.put(ACTION_PARAM, serverActionName);
					params.put(ACTION_NAME_PARAM, serverActionName);
					sources.removeAll(config.generatePhase(SERVER_ACTIONS_CODE_PHASE, fesaDocument, srcServer, params));
				}
			}
			// keep the ServerDeviceClass sources from being marked obsolete
			if (sources.contains(new File(srcServer + File.separator + SERVER_DEVICE_CLASS_H))) {
				sources.remove(new File(srcServer + File.separator + SERVER_DEVICE_CLASS_H));
			}
			if (sources.contains(new File(srcServer + File.separator + SERVER_DEVICE_CLASS_CPP))) {
				sources.remove(new File(srcServer + File.separator + SERVER_DEVICE_CLASS_CPP));
			}

			FileUtils.markObsolete(sources);

			config.generatePhase(XML_PHASE, fesaDocument, generatedXml, params);
			if (design.getFesaVersion().lowerThan(new Version("4.3.1"))) {
				config.generatePhase(VIEWS_PHASE, fesaDocument, generatedXml, params);
			}

			// For inherited classes, we need more information
			final DesignClassHeader inheritedClass = design.getInheritance();

			// Both INHERITED_PATH and COMPOSED_PATH point to <release location>/<parent
			// name>/<parent version>. Without inheritance, neither key is set.
			if (inheritedClass != null) {
				final File releasedInherited = new File(releaseManager.getClassReleaseLocation(),
						inheritedClass.getName() + "/" + inheritedClass.getVersion());
				final String path = releasedInherited.getAbsolutePath();

				params.put(INHERITED_PATH_PARAM, path);
				params.put(COMPOSED_PATH_PARAM, path);
			}

			// Only INHERITED_PATH is listed for the inheritance and scheduling generators. The
			// composed view generator is built without a list.
			List<String> parameterNames = Collections.singletonList(INHERITED_PATH_PARAM);

			File inheritanceXslt = resourceLocator.getCodegenCoreResource(INHERITED_VIEW_GENERATOR, entityFesaVersion,
					ResourceLocator.ResourceType.XML);
			// The output name takes ${className} from params, e.g. "MyClassInheritedView.xml".
			Generator inheritanceGenerator = new XslGenerator(inheritanceXslt, "${className}InheritedView.xml", true,
					parameterNames);
			inheritanceGenerator.generate(fesaDocument, generatedXml, params);

			File composedXslt = resourceLocator.getCodegenCoreResource(COMPOSED_VIEW_GENERATOR, entityFesaVersion,
					ResourceLocator.ResourceType.XML);
			Generator composedGenerator = new XslGenerator(composedXslt, "${className}ComposedView.xml", true);
			composedGenerator.generate(fesaDocument, generatedXml, params);

			File schedulingXslt = resourceLocator.getCodegenCoreResource(SCHEDULING_VIEW_GENERATOR, entityFesaVersion,
					ResourceLocator.ResourceType.XML);
			Generator schedulingGenerator = new XslGenerator(schedulingXslt, "${className}SchedulingView.xml", true,
					parameterNames);
			schedulingGenerator.generate(fesaDocument, generatedXml, params);

		} else if (entity instanceof DeployUnit) {
			final File test = new File(src, "test");
			test.mkdirs();

			File deployMode = new File(generatedCode, "DeployMode");
			deployMode.mkdirs();
			// cleanup code forcely regenerated below
			for (File f : FileUtils.listCppSources(deployMode)) {
				f.delete();
			}

			final DeployUnit deployUnit = (DeployUnit) entity;
			final String duVersion = deployUnit.getVersion().toString();

			params.put(DEPLOY_UNIT_NAME_PARAM, entityName);
			params.put(DEPLOY_UNIT_VERSION_PARAM, duVersion);
			params.put(DEPLOY_UNIT_CAPITAL_VERSION_PARAM, duVersion);

			// Deploy-unit phases write to the project dir, the generated code dir, the source dirs
			// and DeployMode.
			config.generatePhase(DU_PHASE, fesaDocument, projectDir, params);

			/* No specific transformation for general code */
			config.generatePhase(DU_GEN_PHASE, fesaDocument, generatedCode, params);

			// Each executable type overwrites the extension parameter ("_R", "_S" or "_M") before
			// its phases. An unknown type throws FesaException without a message, after earlier
			// types have already been generated.
			for (String type : deployUnit.getExecutables()) {
				if (type.equals("rt")) {
					params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_R");
					config.generatePhase("DEPLOY_UNIT_RT", fesaDocument, srcRT, params);
					config.generatePhase("DEPLOY_UNIT_RT_GEN", fesaDocument, generatedCode, params);
					config.generatePhase(DU_RT_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
				} else if (type.equals("server")) {
					params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_S");
					config.generatePhase("DEPLOY_UNIT_SERVER", fesaDocument, srcServer, params);
					config.generatePhase("DEPLOY_UNIT_SERVER_GEN", fesaDocument, generatedCode, params);
					config.generatePhase(DU_SERVER_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
				} else if (type.equals("mixed")) {
					params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_M");
					config.generatePhase("DEPLOY_UNIT_MIXED_R", fesaDocument, srcRT, params);
					config.generatePhase("DEPLOY_UNIT_MIXED_S", fesaDocument, srcServer, params);
					config.generatePhase("DEPLOY_UNIT_MIXED_GEN", fesaDocument, generatedCode, params);
					config.generatePhase(DU_MIXED_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
				} else {
					throw new FesaException();
				}
			}
			// The first base location is the local one whenever a local location has been set.
			params.put(RESOURCES_PARAM, resourceLocator.getBaseResourcesLocationList()[0]);
			config.generatePhase(DU_XML_PHASE, fesaDocument, generatedXml, params);
			DeployUnitHeader fesaDeployUnitHeader = deployUnit.getHeader();
			// Every subdirectory of src/test is taken as a FEC name. Its timing file is expected
			// at <fec>/<fec>Timing.xml.
			Set<File> testDirs = FileUtils.listDirectories(test);
			for (final File dir : testDirs) {
				final String fecName = dir.getName();
				File timingFile = new File(dir, fecName + "Timing.xml");
				// A missing timing file is regenerated from the FEC template. Any failure is only
				// logged, and the existence check below decides what happens next.
				if (!timingFile.exists()) {
					try {
						LOGGER.info("Timing configuration file is missing and will be regenerated.");
						File xslt = ResourceLocator.getInstance().getCodegenCoreResource(
								"lab/deployment/FESA_FecTemplate.xslt", deployUnit.getFesaVersion(),
								ResourceLocator.ResourceType.XML);

						// Create XSLT transformer with xalan
						TransformerFactory transformerFactory = TransformerFactory.newInstance(
								"org.apache.xalan.processor.TransformerFactoryImpl", null);
						// The factory is requested by Xalan implementation class name, so Xalan
						// must be on the classpath.
						Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
						transformer.setParameter("fec-name", fecName);
						transformer.setParameter("fec-local-timing-file", timingFile.getCanonicalPath().toString());
						// The transformation reads the design with its XIncludes resolved and
						// writes straight into the timing file.
						transformer.transform(new DOMSource(XmlUtils.buildXIncludeDocument(fesaDocument)),
								new StreamResult(timingFile));

						// sanity check
						FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(timingFile));
						fecTiming.setTimingNetwork("FIXME");
						fecTiming.setFECName(fecName);

						XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());

						LOGGER.info(
								"Timing configuration file was missing and was automatically regenerated. Please check content of the file: "
										+ timingFile.getAbsolutePath());

					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				}
				// FEC and run-script generation happen only for FECs that have a timing file.
				// Others get an error log and are skipped.
				if (timingFile.exists()) {
					try {
						params.put(FEC_NAME_PARAM, fecName);
						params.put(FEC_LOCAL_TIMING_FILE_PARAM, timingFile.getCanonicalPath().toString());
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
					// This phase takes the timing file as input instead of the deploy-unit
					// document.
					config.generatePhase(DU_FEC_PHASE, timingFile, generatedXml, params);

					params.put(FESA_VERSION_PARAM, entityFesaVersion.toString());

					params.put(DEPLOYUNIT_STATE_PARAM, fesaDeployUnitHeader.getState());
					params.put(CPU_PARAM, "x86_64");

					// Every executable type generates the same startManually.sh. Renaming it
					// inside the loop keeps the next type from overwriting the previous script.
					for (String type : deployUnit.getExecutables()) {
						String scriptName = "";
						if (type.equals("rt")) {
							params.put(EXECUTABLE_PARAM, "_R");
							scriptName = compileStartScriptName(deployUnit.getName(), "_R");
						} else if (type.equals("server")) {
							params.put(EXECUTABLE_PARAM, "_S");
							scriptName = compileStartScriptName(deployUnit.getName(), "_S");
						} else if (type.equals("mixed")) {
							params.put(EXECUTABLE_PARAM, "_M");
							scriptName = compileStartScriptName(deployUnit.getName(), "_M");
						} else {
							throw new FesaException();
						}

						config.generatePhase("RUN_SCRIPT", fesaDocument, dir, params);
						File generatedScript = new File(
								dir.getAbsolutePath() + File.separator + "startManually.sh");
						// rename the generated script to include the deploy-unit name and executable type
						File script = new File(dir.getAbsolutePath() + File.separator + scriptName);
						if (generatedScript.exists() && generatedScript.renameTo(script)) {
							// Makes the script executable for all users, not only the owner.
							script.setExecutable(true, false);
						}
					}
				} else {
					LOGGER.error(
							"Please provide a timing configuration file. The timing configuration file is created when the FEC is created.");
				}
			}
		} else {
			// Entities other than design classes, deploy units and instantiation classes are
			// rejected with a message-less FesaException.
			throw new FesaException();
		}

	}

	/**
	 * @param fesaDocument
	 * @param localCompile
	 * @throws FesaException
	 */
	@Override
	public void synchronizeStandalone(final FesaDocument fesaDocument, final boolean localCompile)
			throws FesaException {
		final ResourceLocator resourceLocator = ResourceLocator.getInstance();
		final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

		final FesaEntity entity = fesaDocument.read();
		final String entityName = entity.getName();
		// Loaded once from the latest core standalone version and kept for later calls. clear()
		// does not reset it.
		if (standaloneConfig == null) {
			final Version codeGenConfigVersion = ServiceLocator.getService(VersionManager.class)
					.getLatestCodegenCoreStandaloneVersion(includeDevVersions);
			final Version generatorVersion = ServiceLocator.getService(VersionManager.class)
					.getLatestCodegenStandaloneVersion(includeDevVersions);
			standaloneConfig = getCoreStandaloneConfiguration(STANDALONE_CODEGEN_CONFIG_FILE_NAME, codeGenConfigVersion,
					generatorVersion);
		}

		// The project directory comes from the document here, not from the parent of its folder as
		// in synchronize.
		File projectDir = fesaDocument.getProjectPath();
		File src = new File(projectDir, "src");
		File generated = new File(projectDir, "generated");
		File generatedXml = new File(generated, "xml");
		if (entity instanceof DesignClass) {

			final Map<String, String> params = new HashMap<String, String>();
			params.put(FESA_VERSION_PARAM, entity.getFesaVersion().toString());
			params.put(LOCAL_COMPILE_PARAM, Boolean.toString(localCompile));
			final String fwklocation = resourceLocator.getFrameworkLocation();
			params.put(LOCAL_RESOURCES_PARAM, fwklocation);
			params.put(LOCAL_PATH_PARAM, fwklocation);
			params.put(NAME_PARAM, entityName);
			params.put(CLASS_RELEASE_PATH_PARAM, releaseManager.getClassReleasePath());
			params.put(CLASS_NAME_PARAM, entityName);

			standaloneConfig.generatePhase(VIEWS_PHASE, fesaDocument, generatedXml, params);

		} else if (entity instanceof DeployUnit) {
			// generates only the start script into the test directory
			File testDirectory = new File(src, "test");
			// This phase receives no parameter map.
			standaloneConfig.generatePhase(DEPLOY_UNIT_RUN_SCRIPT_PHASE, fesaDocument, testDirectory, null);

		}
	}

	/**
	 * Method to generate FESA class java beans from the FESA design.
	 * 
	 * @param fesaDocument
	 * @throws FesaException
	 */
	@Override
	public void synchronizeBeans(final FesaDocument fesaDocument) throws FesaException {

		// Sets a JVM-wide system property that stays set after this method returns.
		System.setProperty("japc.fesa.gen.standalone", "true");
		final DesignClass design = (DesignClass) fesaDocument.read();
		final String className = design.getName();
		FesaDocument designToUse = null;

		File tempDir = null;
		final Version fesaVersion = design.getFesaVersion();
		final VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
		final FwkVersion latestFesaVersion = versionManager.getLatestFesaVersion();
		// An older design is copied to a temporary <tmp>/<class>/src directory and updated to the
		// latest FESA version there. The user's file is not changed.
		if (fesaVersion.lowerThan(latestFesaVersion)) {
			try {
				tempDir = Files.createTempDirectory("FesaBean").toFile();
				LOGGER.info("Class will use bean generation version {}", latestFesaVersion);
				File srcDir = new File(tempDir, className + File.separatorChar + "src");
				// mkdirs also returns false if the directory exists, which cannot happen inside a
				// fresh temporary directory.
				if (!srcDir.mkdirs()) {
					throw new IOException("Unable to create directory " + srcDir.getAbsolutePath());
				}
				File destDesign = new File(srcDir, fesaDocument.getName());
				Path newDesign = Files.copy(fesaDocument.getAbsoluteFile().toPath(),
						destDesign.getAbsoluteFile().toPath());

				FesaDocument newClass = new FesaDocument(newDesign.toFile());

				final Updater updater = ServiceLocator.getService(Updater.class);
				updater.update(newClass, latestFesaVersion);
				designToUse = newClass;
			} catch (IOException e) {
				throw new FesaException("Unable to create temporary directory", e);
			}
		} else {
			designToUse = fesaDocument;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put(CLASS_NAME_PARAM, className);
		// Output always goes to the original project, even when the updated temporary copy is the
		// input.
		File projectDir = fesaDocument.getProjectPath();

		File beanDir = new File(projectDir, "generated" + File.separator + "bean");
		// For class "MyClass" this is generated/bean/src/java/cern/fesa/japc/myclass.
		File beanBasePackage = new File(beanDir, BEAN_BASE_PACKAGE + className.toLowerCase());

		// The whole bean directory is removed before generation, so beans of deleted properties do
		// not remain.
		deleteGeneratedDir(beanDir);
		beanBasePackage.mkdirs();

		final Version latestCodegenStandaloneVersion = versionManager
				.getLatestCodegenStandaloneVersion(includeDevVersions);
		// Keyed by the latest standalone codegen version, not by the design's FESA version.
		GeneratorConfiguration config = beanConfig.get(latestCodegenStandaloneVersion);
		if (config == null) {
			config = getStandaloneConfiguration(BEAN_CONFIG_FILE_NAME, latestCodegenStandaloneVersion);
			beanConfig.put(latestCodegenStandaloneVersion, config);
		}

		File adapterPackage = new File(beanBasePackage, "adapters");
		adapterPackage.mkdir();
		config.generatePhase(BEAN_PROPERTY_ADAPTER_PHASE, designToUse, adapterPackage, params);

		File beanPackage = new File(beanBasePackage, "bean");
		beanPackage.mkdir();
		config.generatePhase(BEAN_PROPERTY_PHASE, designToUse, beanPackage, params);

		File enumsPackage = new File(beanBasePackage, "enums");
		enumsPackage.mkdir();
		config.generatePhase(BEAN_ENUMS_PHASE, designToUse, enumsPackage, params);

		File bitMapsPackage = new File(beanBasePackage, "bitmaps");
		bitMapsPackage.mkdir();
		config.generatePhase(BEAN_BITMAPS_PHASE, designToUse, bitMapsPackage, params);

		File dmImplPackage = new File(beanBasePackage, "dm/impl");
		dmImplPackage.mkdirs();
		config.generatePhase(BEAN_DM_PHASE, designToUse, dmImplPackage, params);

		// root phase
		config.generatePhase(BEAN_ROOT_PHASE, designToUse, beanBasePackage, params);
		config.generatePhase(BEAN_PROJECT_PHASE, designToUse, beanDir, params);
		// The temporary copy is no longer needed once all phases ran; the build below uses only
		// beanDir. A failed deletion only logs a warning.
		if (tempDir != null) {
			try {
				FileUtils.delete(tempDir);
			} catch (IOException e) {
				LOGGER.warn("Unable to delete temporary directory " + tempDir, e);
			}
		}
		try {
			// execute the build script to build the generated beans
			File buildScript = ResourceLocator.getInstance().getBeanResource(BEAN_BUILD_SCRIPT);
			// Runtime exceptions from the build are also wrapped into FesaException.
			ProcessUtils.launchProcess(buildScript.getPath(), beanDir);
		} catch (IOException | InterruptedException | RuntimeException e) {
			throw new FesaException("Could not build beans for " + className, e);
		}
	}

	@Override
	public void synchronizeBeans(FesaDocument fesaDocument, File beansProjectPath) throws FesaException {

	}

	/**
	 * Generates the XMLDoc documentation for a given device class.
	 * 
	 * @param fesaDocument
	 * @throws FesaException
	 */
	@Override
	public FesaDocument synchronizeDocumentation(final FesaDocument fesaDocument) throws FesaException {
		final DesignClass design = (DesignClass) fesaDocument.read();
		final String className = design.getName();
		final Version productVersion = design.getVersion();
		final Version fesaVersion = design.getFesaVersion();
		final File docDir = new File(fesaDocument.getProjectPath(), "docs");

		docDir.mkdir();

		// Documentation lives at <project>/docs/<Class>.xmldoc. An existing file is kept as is,
		// never overwritten from the template.
		FesaDocument documentationFile = new FesaDocument(docDir, className + ".xmldoc");

		if (!documentationFile.exists()) {
			// we copy a template to the XMLDoc directory of the class
			FesaDocument docTemplate = new FesaDocument(
					ResourceLocator.getInstance().getDocumentationClassTemplates(fesaVersion).get(0));
			File schema = ResourceLocator.getInstance().getDocumentationClassSchema(fesaVersion);
			DocumentationClass documentationClass = (DocumentationClass) docTemplate.read();
			documentationClass.setFesaVersion(fesaVersion);
			documentationClass.setSchema(schema);
			documentationFile.write(documentationClass);
		} else {
			LOGGER.info("Documentation class for {} already exists", className);
		}

		// Graphs are produced only for FESA 3.0.0 and later, and only when the "dot" command is
		// available. Otherwise a warning is logged.
		if (fesaVersion.greaterOrEqual(new Version("3.0.0"))) {
			// graph generation
			try {
				if (ProcessUtils.commandExists("dot")) {
					// With version 4.3.1 this resolves to "4.3.1/fesa-graph.py" under the graph
					// location.
					String path = GRAPH_DOCUMENTATION_SCRIPT.replace("${FESA_VERSION}", fesaVersion.toString());
					final File graph = ResourceLocator.getInstance().getGraphResource(path);
					path = INTERFACE_GRAPH_DOCUMENTATION_SCRIPT.replace("${FESA_VERSION}", fesaVersion.toString());
					final File interfacegraph = ResourceLocator.getInstance().getGraphResource(path);
					// Graph output names are <class>-<product version>. The .extra file is created
					// empty if missing, then passed to the graph script.
					final String fileName = className + '-' + productVersion;
					final File extraFile = new File(docDir, fileName + ".extra");
					if (!extraFile.exists()) {
						extraFile.createNewFile();
					}
					ProcessUtils.launchProcess(
							graph.getPath() + " -f png -e " + extraFile.getPath() + " " + fesaDocument.getPath(),
							docDir);
					ProcessUtils.launchProcess((interfacegraph.getPath() + " -f png -r -o " + fileName
							+ "-interface.png " + fesaDocument.getPath()), docDir);
				} else {
					LOGGER.warn("SKIPPED fesa-graph: graphviz should be installed to generate graph documentation");
				}
			} catch (IOException | InterruptedException e) {
				throw new FesaException("Could not generate graph documentation for" + className, e);
			}
		}

		return documentationFile;
	}

	/**
	 * Generates the HTML documentation for a given {@link FesaDocument}. TODO:
	 * place setting of params as well as loading the GeneratorConfigurations into
	 * their own functions
	 * 
	 * @param fesaDocument
	 * @throws FesaException
	 */
	@Override
	public File synchronizeHTMLDocumentation(final FesaDocument fesaDocument) throws FesaException {

		final DocumentationClass documentationClass = (DocumentationClass) fesaDocument.read();
		// The class name comes from the file name: "MyClass.xmldoc" gives "MyClass". The design is
		// then expected at <project>/src/MyClass.design.
		final String className = fesaDocument.getName().replace(".xmldoc", "");
		final Version fesaVersion = documentationClass.getFesaVersion();
		final File docDir = fesaDocument.getParentFile();

		// TODO: remove it as soon as the design class can be consumed by
		// the
		// class documentation generator
		FesaDocument design = new FesaDocument(fesaDocument.getProjectPath(),
				"src" + File.separator + className + ".design");

		final Map<String, String> params = new HashMap<String, String>();
		params.put(CLASS_NAME_PARAM, className);
		params.put(DESIGN_CLASS_PATH_PARAM, design.getAbsolutePath());

		// Shares the per-version configuration cache with synchronize.
		GeneratorConfiguration config = codegenConfigs.get(fesaVersion);
		if (config == null) {
			config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, fesaVersion);
			codegenConfigs.put(fesaVersion, config);
		}

		// Generate the HTML documentation
		List<File> documentationFiles = null;
		documentationFiles = config.generatePhase("HTMLDOC", fesaDocument, docDir, params);
		for (File f : documentationFiles) {
			LOGGER.info("Documentation: " + f.getName());
		}

		// Returns the first generated file, or null when the phase produced nothing.
		if (documentationFiles != null && documentationFiles.isEmpty() == false) {
			return documentationFiles.get(0);
		} else {
			return null;
		}

	}

	/**
	 * Converts a FESA 2.1 class.
	 * 
	 * @param fesa210class the FESA 2.1 class
	 * @param outputDirectory the directory where the FESA 3 class should be saved.
	 * @param fesaClassName the FESA 3 class name. Should be the same as the FESA
	 *            2.1 class name to avoid problems with the templates in FESA 2.1
	 * @throws FesaException
	 */
	@Override
	public void import210class(final File fesa210class, final File outputDirectory, final String fesaClassName)
			throws FesaException {

		// The import always uses the fixed FESA_210_TO_3_BASE_VERSION, regardless of any later
		// FESA version.
		GeneratorConfiguration config = codegenConfigs.get(FESA_210_TO_3_BASE_VERSION);

		if (config == null) {
			config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, FESA_210_TO_3_BASE_VERSION);
			codegenConfigs.put(FESA_210_TO_3_BASE_VERSION, config);
		}

		final Map<String, String> params = new HashMap<String, String>();
		// The lower-case "classname" key is separate from CLASS_NAME_PARAM ("className").
		params.put("classname", fesaClassName);
		params.put(FESA_VERSION_PARAM, FESA_210_TO_3_BASE_VERSION.toString());
		params.put(SCHEMA_PATH_PARAM,
				ResourceLocator.getInstance().getDesignClassSchema(FESA_210_TO_3_BASE_VERSION).getPath());

		config.generatePhase("IMPORT_CODE", fesa210class, outputDirectory, params);

	}

	/**
	 * Delete the generated directory if it exists.
	 */
	protected void deleteGeneratedDir(File generatedDir) {
		// Errors are logged, not thrown, so generation continues over whatever could not be
		// removed.
		if (generatedDir.exists()) {
			try {
				FileUtils.delete(generatedDir);
			} catch (IOException e) {
				LOGGER.error("Could not delete generated directory {}: {}", generatedDir.getAbsolutePath(),
						e.getMessage());
			}
		}
	}

	@Override
	public List<File> synchronizeSubsets(final FesaDocument fesaDocument) throws FesaException {

		File src;
		File projectDir;
		final FesaEntity entity = fesaDocument.read();
		final Version entityFesaVersion = entity.getFesaVersion();
		// Versions below 3.0.0 return null after logging; no file is touched.
		if (entityFesaVersion.lowerThan(new Version("3.0.0"))) {
			LOGGER.error("Subset creation not supported by FESA versions < 3.0.0");
			return null;
		} else {

			if (entity instanceof DesignClass) {

				GeneratorConfiguration config = codegenConfigs.get(entityFesaVersion);
				if (config == null) {
					config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, entityFesaVersion);
					codegenConfigs.put(entityFesaVersion, config);
				}

				@SuppressWarnings("unused")
				final ResourceLocator resourceLocator = ResourceLocator.getInstance();

				final DesignClass design = (DesignClass) fesaDocument.read();
				final String className = design.getName();

				// Selects subset name attributes; each node value is one subset name.
				final List<Node> subsets = design
						.getNodes("/equipment-model/interface/subset-interfaces/subset/@name");
				if (!subsets.isEmpty()) {
					final List<String> parameterNames = new ArrayList<String>();
					parameterNames.add("SUBSET_NAME");
					parameterNames.add(CLASS_NAME_PARAM);
					parameterNames.add("classname");
					parameterNames.add("subsetname");

					src = fesaDocument.getParentFile();
					projectDir = src.getParentFile();

					File subsetsDir = new File(projectDir, "subset");

					if (subsetsDir.exists()) {
						subsetsDir.delete();
						LOGGER.trace("Subsets directory {} removed.", subsetsDir);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							LOGGER.error(e.getMessage());
						}
					}
					subsetsDir.mkdirs();
					LOGGER.trace("Subsets directory {} created anew.", subsetsDir);
					List<File> subsetFiles = new ArrayList<File>();

					// Each subset gets a fresh parameter map. Here "classname" holds the document
					// file name, not the class name.
					for (Node s : subsets) {
						final Map<String, String> params = new HashMap<String, String>();
						params.put(CLASS_NAME_PARAM, className);
						params.put("SUBSET_NAME", s.getNodeValue());
						LOGGER.trace("Available subsets: " + s.getNodeValue());
						params.put("classname", fesaDocument.getName());
						params.put("subsetname", s.getNodeValue());
						// All subsets of the class are generated into the same subset directory.
						List<File> generatedFiles = config.generatePhase("SUBSETS", fesaDocument, subsetsDir, params);
						for (File f : generatedFiles) {
							LOGGER.info("Subset: " + f.getName());
						}
						subsetFiles.addAll(generatedFiles);
						params.clear();
					}
					return subsetFiles;
				} else {
					LOGGER.info("No subsets are defined in the FESA class design.");
					return null;
				}

			} else if (entity instanceof DeployUnit) {
				final DeployUnit deployUnit = (DeployUnit) fesaDocument.read();
				try {
					String path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator
							+ "subset";
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
						Thread.sleep(1000);
					}

					/**
					 * Copy the deploy-unit file to the subset dir.
					 */

					File deployUnitFakeFile = new File(
							path + File.separator + fesaDocument.getName() + "subset");
					FileUtils.copy(fesaDocument.getAbsoluteFile(), deployUnitFakeFile);

					// External general and parameter entities and external DTD loading are turned
					// off for this parse.
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document document = documentBuilder.parse(deployUnitFakeFile.getAbsolutePath());
					DeployUnit deployUnitFake = new DeployUnit(document);
					// Removes the first class element from the copy. One class element per subset
					// is appended below.
					Node classNode = deployUnitFake.getSingleNode("deploy-unit/class");
					XmlUtils.removeNode(classNode);

					// Generate the subsets in the DeployUnit
					List<DesignClassHeader> classes = deployUnit.getClasses();
					// List of classes in the DeployUnit
					for (int i = 0; i < classes.size(); i++) {
						DesignClassHeader designHeader = classes.get(i);
						List<Node> subsets = getSubsets(designHeader);
						// List of subsets in one designClass
						for (Node n : subsets) {
							String subsetName = n.getNodeValue();
							// Each subset becomes a class element with the subset name, the
							// parent's major, minor and tiny version, device-instance "required"
							// and the parent's path.
							Element newClass = document.createElement("class");

							Element className = document.createElement("class-name");
							className.appendChild(document.createTextNode(subsetName));
							newClass.appendChild(className);
							Element classMajorVersion = document.createElement("class-major-version");
							classMajorVersion
									.appendChild(document.createTextNode(designHeader.getMajorVersion() + ""));
							newClass.appendChild(classMajorVersion);
							Element classMinorVersion = document.createElement("class-minor-version");
							classMinorVersion
									.appendChild(document.createTextNode(designHeader.getMinorVersion() + ""));
							newClass.appendChild(classMinorVersion);
							Element classTinyVersion = document.createElement("class-tiny-version");
							classTinyVersion
									.appendChild(document.createTextNode(designHeader.getTinyVersion() + ""));
							newClass.appendChild(classTinyVersion);

							Element classDeviceInstance = document.createElement("device-instance");
							classDeviceInstance.appendChild(document.createTextNode("required"));
							newClass.appendChild(classDeviceInstance);

							Element classPath = document.createElement("path");
							classPath.appendChild(document.createTextNode(designHeader.getPath()));
							newClass.appendChild(classPath);

							DesignClassHeader classHeader = new DesignClassHeader(newClass);
							deployUnitFake.addClass(classHeader);

						}
					}
					// The copy is rewritten only when the deploy unit has classes. Otherwise null
					// is returned.
					if (!classes.isEmpty()) {
						XmlUtils.writeDocument(deployUnitFakeFile, document);
						LOGGER.info("Fake deploy-unit file for database insertion created: {}",
								deployUnitFakeFile.getAbsolutePath());
						List<File> subsetFiles = new ArrayList<File>();
						subsetFiles.add(deployUnitFakeFile);
						return subsetFiles;
					}
					return null;
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					return null;
				}

			} else if (entity instanceof InstantiationClass) {
				final InstantiationClass instance = (InstantiationClass) fesaDocument.read();
				try {
					String path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
						Thread.sleep(1000);
					}

					// Prepare a new instance.xml from the original one for subset. Original instance
					// document
					// is not altered
					File instanceFakeFile = new File(
							path + File.separator + fesaDocument.getName() + "subset");
					FileUtils.copy(fesaDocument.getAbsoluteFile(), instanceFakeFile);

					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document document = documentBuilder.parse(instanceFakeFile.getAbsolutePath());

					InstantiationClass instanceFake = new InstantiationClass(document);

					// Strips every "Instance" from the header name: "MyDUInstance" gives "MyDU".
					// The deploy unit is read from <three levels up>/<name>.deploy.
					final String deployUnitName = instance.getHeader().getName().replace("Instance", "");

					path = (fesaDocument.getParentFile().getParentFile().getParentFile().getAbsolutePath()
							+ File.separator + deployUnitName) + ".deploy";
					File du = new File(path);
					Document documentDU = documentBuilder.parse(du.getAbsolutePath());
					DeployUnit deployUnit = new DeployUnit(documentDU);
					String className = "";
					// Generate the subsets in the DeployUnit
					List<DesignClassHeader> classes = deployUnit.getClasses();
					// List of classes in the DeployUnit
					for (int i = 0; i < classes.size(); i++) {
						DesignClassHeader designHeader = classes.get(i);
						className = designHeader.getName();
						List<Node> subsets = getSubsets(designHeader);
						// List of subsets in one designClass
						for (Node n : subsets) {
							String subsetName = n.getNodeValue();
							// Generate a class-like node for every subset in instantiation-unit->classes
							List<Element> classInstanceNodes = instanceFake
									.getElements("instantiation-unit/classes/" + designHeader.getName());
							// Each class element is cloned, the clone is renamed to the subset
							// name and inserted before the original. Then device instances whose
							// subset value differs from this subset are removed from the subset
							// elements.
							for (Element en : classInstanceNodes) {
								if (en instanceof Element) {
									Node e = en;
									Node ne = e.cloneNode(true);
									// clone the class node under the subset name
									document.renameNode(ne, ne.getNamespaceURI(), subsetName);
									e.getParentNode().insertBefore(ne, e);

									LOGGER.trace("Node {} inserted in {}.", subsetName,
											instanceFakeFile.getAbsolutePath());

									// Remove all device instances which are not in this subset
									List<Element> deviceInstanceSubsetCfgNodes = instanceFake
											.getElements("instantiation-unit/classes/" + subsetName
													+ "/device-instance/configuration/subset/value");
									for (Element d : deviceInstanceSubsetCfgNodes) {
										if (d instanceof Element) {
											Node dd = d;
											if (!subsetName.equals(dd.getTextContent())) {
												NamedNodeMap attr = d.getParentNode().getParentNode()
														.getParentNode().getAttributes();
												// remove the whole device instance node from this subset
												Node na = attr.getNamedItem("name");
												List<Element> deviceInstanceNodes = instanceFake.getElements(
														"instantiation-unit/classes/" + subsetName
																+ "/device-instance[@name='" + na.getNodeValue()
																+ "']");
												if (!deviceInstanceNodes.isEmpty()) {
													for (Node ddd : deviceInstanceNodes) {
														LOGGER.trace("Remove node {}", ddd.getTextContent());
														XmlUtils.removeNode(ddd);
													}
												}
											}
										}
									}

									/*
									 * List of cloned GI to be renamed with a suffix with subset name in
									 * instantiation-unit->classes->global-instance[@name]
									 */
									List<Element> globalInstanceNodes = instanceFake.getElements(
											"instantiation-unit/classes/" + subsetName + "/global-instance");
									for (Element g : globalInstanceNodes) {
										if (g instanceof Element) {
											Node gg = g;
											NamedNodeMap ga = gg.getAttributes();
											Node gan = ga.getNamedItem("name");
											// Global instance names in a subset copy get the
											// subset name appended: "GI" in subset "SubA" becomes
											// "GISubA".
											gan.setNodeValue(gan.getNodeValue() + subsetName);
										}

									}

								}
							}
							// Generate the subset of every class inside a prio-management
							List<Element> prioManagementNodes = instanceFake
									.getElements("instantiation-unit/prio-management/classes");
							// The first child of each prio-management classes element is cloned
							// under the subset name.
							for (Element pn : prioManagementNodes) {
								Node np = XmlUtils.getFirstChildElement(pn);
								Node nnp = np.cloneNode(true);
								document.renameNode(nnp, nnp.getNamespaceURI(), subsetName);
								np.getParentNode().insertBefore(nnp, np);
								LOGGER.trace("Prio Management node {} inserted in {}.", subsetName,
										instanceFakeFile.getAbsolutePath());
							}
						}
						// The copy is written after each class as well as at the end.
						XmlUtils.writeDocument(instanceFakeFile, document);
					}
					// Remove all original prio-management node (class without subset) and
					// instantiation-unit->classes nodes
					for (DesignClassHeader classHeader : classes) {
						className = classHeader.getName();
						List<Element> classInstanceNodes = instanceFake
								.getElements("instantiation-unit/classes/" + className);
						for (Element en : classInstanceNodes) {
							if (en instanceof Element) {
								Node n = (Node) en;
								XmlUtils.removeNode(n);
							}
						}
						List<Element> prioManagementNodes = instanceFake
								.getElements("instantiation-unit/prio-management/classes/" + className);
						for (Element en : prioManagementNodes) {
							if (en instanceof Element) {
								Node n = (Node) en;
								XmlUtils.removeNode(n);
							}
						}
					}
					XmlUtils.writeDocument(instanceFakeFile, document);

					LOGGER.info("Fake instance document created: {}", instanceFakeFile.getAbsolutePath());
					List<File> subsetFiles = new ArrayList<File>();
					subsetFiles.add(instanceFakeFile);
					return subsetFiles;
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					return null;
				}

			}

		}
		return null;
	}

	/**
	 * Reads <header path>/src/<class>.design. Returns null after logging if the design cannot be
	 * read.
	 */
	List<Node> getSubsets(DesignClassHeader designClass) {
		try {
			DesignClassHeader designHeader = designClass;
			String path = designHeader.getPath();

			FesaDocument d = new FesaDocument(
					path + File.separator + "src" + File.separator + designHeader.getName() + ".design");
			final DesignClass design = (DesignClass) d.read();
			List<Node> subsets = design.getNodes("/equipment-model/interface/subset-interfaces/subset/@name");
			return subsets;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	public File synchronizeMockInstance(final FesaDocument fesaDocument) throws FesaException {
		try {
			// Copy instantiation-class.xml
			File fesaFile = fesaDocument.getAbsoluteFile();
			String mockPath = fesaDocument.getParent() + File.separator + "Mock_" + fesaFile.getName();
			LabUtils.copyFile(fesaFile.getAbsolutePath(), mockPath);
			Thread.sleep(1000);
			File instanceMockFile = new File(mockPath);

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(instanceMockFile.getAbsolutePath());

			InstantiationClass instanceMock = new InstantiationClass(document);

			// Mark device instances as mock device instances
			List<Element> deviceInstanceNodes = instanceMock
					.getElements("instantiation-unit/classes/*/device-instance");
			for (Element en : deviceInstanceNodes) {
				if (en instanceof Element) {
					NamedNodeMap attr = en.getAttributes();
					Node na = attr.getNamedItem("name");
					na.setNodeValue("X" + na.getNodeValue());
					LOGGER.trace("Device instance marked as mock device instance ({})", na.getNodeValue());
				}
			}

			// Reset timing and accelerator settings to NONE
			List<Element> timingNodes = instanceMock
					.getElements("instantiation-unit/classes/*/device-instance/configuration/timingDomain");
			for (Element en : timingNodes) {
				if (en instanceof Element) {
					NamedNodeMap attr = en.getAttributes();
					Node na = attr.getNamedItem("value");
					na.setNodeValue("NONE");

				}
			}

			List<Element> acceleratorNodes = instanceMock
					.getElements("instantiation-unit/classes/*/device-instance/configuration/accelerator");
			for (Element en : acceleratorNodes) {
				if (en instanceof Element) {
					NamedNodeMap attr = en.getAttributes();
					Node na = attr.getNamedItem("value");
					na.setNodeValue("NONE");
				}
			}

			List<Element> acceleratorZoneNodes = instanceMock
					.getElements("instantiation-unit/classes/*/device-instance/configuration/acceleratorZone");
			for (Element en : acceleratorZoneNodes) {
				if (en instanceof Element) {
					NamedNodeMap attr = en.getAttributes();
					Node na = attr.getNamedItem("value");
					na.setNodeValue("NONE");
				}
			}
			List<Element> descriptionNodes = instanceMock
					.getElements("instantiation-unit/classes/*/device-instance/configuration/description");
			for (Element en : descriptionNodes) {
				if (en instanceof Element) {
					NamedNodeMap attr = en.getAttributes();
					Node na = attr.getNamedItem("value");
					na.setNodeValue("mock device - " + na.getNodeValue());
				}
			}

			XmlUtils.writeDocument(instanceMockFile, document);

			return instanceMockFile;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Utility method to get the generator configuration for this version.
	 * 
	 * @return the generator configuration instance for this version.
	 * @throws FesaException if no configuration was found for the given version.
	 */
	protected GeneratorConfiguration getConfiguration(final String configFileName, final Version fesaVersion)
			throws FesaException {
		LOGGER.debug("Loading generator configuration for fesa version {}", fesaVersion);
		// Read from the codegen core resources for that FESA version; the resource lookup throws
		// FesaException if the file is missing.
		GeneratorConfiguration config = new GeneratorConfiguration(
				ResourceLocator.getInstance().getCodegenCoreResource(configFileName, fesaVersion,
						ResourceLocator.ResourceType.XML),
				fesaVersion);
		return config;
	}

	/**
	 * Utility method to get the generator configuration for standalone mode.
	 * 
	 * @return the configuration for the standalone generators
	 * @throws FesaException
	 */
	protected GeneratorConfiguration getCoreStandaloneConfiguration(final String configFileName,
			final Version standaloneVersion, final Version generatorStandaloneVersion) throws FesaException {
		LOGGER.debug("Loading standalone generator configuration version {}", standaloneVersion);
		// The file comes from the core standalone version, while the configuration is created with
		// the generator standalone version.
		GeneratorConfiguration config = new GeneratorConfiguration(
				ResourceLocator.getInstance().getCodegenCoreStandaloneResource(configFileName,
						standaloneVersion.toString()),
				generatorStandaloneVersion, true);
		return config;
	}

	/**
	 * Utility method to get the lab specific generator configuration for standalone
	 * mode.
	 * 
	 * @return the configuration for the standalone generators
	 * @throws FesaException
	 */
	protected GeneratorConfiguration getStandaloneConfiguration(final String configFileName,
			final Version standaloneVersion) throws FesaException {
		LOGGER.debug("Loading lab specific standalone generator configuration version {}", standaloneVersion);
		GeneratorConfiguration config = new GeneratorConfiguration(ResourceLocator.getInstance()
				.getCodegenStandaloneResource(configFileName, standaloneVersion.toString()), standaloneVersion, true);
		return config;
	}

	@Override
	public void beforeSynchronize(FesaDocument fesaDocument) {

	}

	@Override
	public void clear() {
		// Only the per-version caches are cleared; standaloneConfig stays loaded.
		codegenConfigs.clear();
		beanConfig.clear();
	}

	@Override
	public void setIncludeDevVersions(boolean includeDevVersions) {
		this.includeDevVersions = includeDevVersions;
	}

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setDeployUnitRunScripts(List<String> deployUnitRunScripts) {
		this.deployUnitRunScripts = deployUnitRunScripts;
	}
}
