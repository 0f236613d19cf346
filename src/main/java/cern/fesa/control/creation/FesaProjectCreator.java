package cern.fesa.control.creation;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for the creation of FESA projects. The only supported project types are class and deploy-unit, for
 * which the project root as well as the design file are generated.
 */
public abstract class FesaProjectCreator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaProjectCreator.class);

    private static final String CHANGELOG_FILE = "changelog.txt";
    
    /**
     * Magic string for "undefined creator".
     * 
     * To be used to check if we need to get the logged user name.
     */
    public static final String UNDEFINED_CREATOR = "Undefined";

    /**
     * Possible errors occurring on project name validation.
     */
    public enum ProjectNameError
    {
	NAME_EMPTY, NAME_TOO_LONG, NAME_FORMAT_ERROR
    }

    /**
     * Creates a new class project.
     * 
     * @param className
     *            Name of the new <code>DesignClass</code>, which corresponds to the project name.
     * @param fesaVersion
     *            FESA version of the new project.
     * @param workspace
     *            Directory where the new project will be created.
     * @return design class document with minimal metadata.
     * @throws FesaException
     *             when creation is unsuccessful or invalid arguments were supplied.
     */
    public static FesaDocument createClassProject(String className, Version fesaVersion, File workspace)
	    throws FesaException
    {
	// A null template selects the first design-class template of the version.
	return createClassProject(className, fesaVersion, workspace, null);
    }

    /**
     * Creates a new class project.
     * 
     * @param className
     *            Name of the new <code>DesignClass</code>, which corresponds to the project name.
     * @param fesaVersion
     *            FESA version of the new project.
     * @param workspace
     *            Directory where the new project will be created.
     * @param template
     *            Template with the metadata corresponding to the new entity, or null to use the default one.
     * @return design class document with minimal metadata.
     * @throws FesaException
     *             when creation is unsuccessful or invalid arguments were supplied.
     */
    public static FesaDocument createClassProject(String className, Version fesaVersion, File workspace,
	    FesaDocument template) throws FesaException
    {
	LOGGER.debug("Create class project {} with FESA version {} in workspace {}", className, fesaVersion, workspace);

	// Fails before anything is written if the name is empty, the workspace is not a directory, or
	// the project already exists. After this the folder exists, and later failures do not remove
	// it. A changelog write failure is only logged.
	File projectRoot = createProjectRoot(className, workspace);

	/*
	 * Create change log file and 'src' subfolder.
	 */
	createChangelog(projectRoot, ProjectType.CLASS_PROJECT);

	File srcFolder = new File(projectRoot, "src");
	srcFolder.mkdirs();

	/*
	 * Obtain 'minimal' template.
	 */
	ResourceLocator resources = ResourceLocator.getInstance();

	FesaDocument templateDocument = template;

	if (templateDocument == null)
	{
	    List<FesaDocument> templates = resources.getDesignClassTemplates(fesaVersion);
	    // The first template of the version is the default; the list must not be empty.
	    templateDocument = new FesaDocument(templates.get(0));
	}

	// Name, FESA version, schema and an undefined creator override the template's values.
	FesaEntity entity = createEntity(className, fesaVersion,
		resources.getDesignClassSchema(fesaVersion), templateDocument);

	// The design file is src/<className>.design, e.g. src/MyClass.design.
	FesaDocument designClass = new FesaDocument(srcFolder, className + ".design");

	designClass.write(entity);

	return designClass;
    }

    /**
     * Creates a new deploy-unit project including the supplied class entries.
     * 
     * @param deployUnitName
     *            Name of the new deploy unit.
     * @param fesaVersion
     *            FESA version of the new project.
     * @param workspace
     *            Directory where the new project will be created.
     * @param classesToAdd
     *            List of classes which will be added to the deploy unit upon creation.
     * @return deploy-unit design document with minimal metadata.
     * @throws FesaException
     *             when creation is unsuccessful or invalid parameters are supplied.
     */
    public static FesaDocument createDeployUnitProject(String deployUnitName, Version fesaVersion, File workspace,
	    DesignClass[] classesToAdd) throws FesaException
    {
	LOGGER.debug("Create deploy-unit project {} with FESA version {} in workspace {}", deployUnitName, fesaVersion,
		workspace);

	/*
	 * Create project structure and change log file.
	 */
	File projectRoot = createProjectRoot(deployUnitName, workspace);

	createChangelog(projectRoot, ProjectType.DEPLOY_UNIT_PROJECT);

	File srcFolder = new File(projectRoot, "src");
	srcFolder.mkdirs();

	/*
	 * Obtain 'minimal' template.
	 */
	ResourceLocator resources = ResourceLocator.getInstance();

	// Same rule as for classes: the first deploy-unit template of the version is used, and the
	// list must not be empty.
	FesaDocument template = new FesaDocument((File) resources.getDeployUnitTemplates(fesaVersion).get(0));

	DeployUnit entity = (DeployUnit) createEntity(deployUnitName, fesaVersion,
		resources.getDeployUnitSchema(fesaVersion), template);

	// The design file is src/<deployUnitName>.deploy.
	FesaDocument deployUnit = new FesaDocument(srcFolder, deployUnitName + ".deploy");

	// With no classes given, the template's default class stays in the deploy unit. With some, it
	// is replaced by them.
	if ((classesToAdd != null) && (classesToAdd.length != 0))
	{
	    /*
	     * Remove the default class.
	     */
	    entity.removeDefaultClass();

	    /*
	     * Add the 'classesToAdd' classes along with their scheduling units.
	     */
	    for (DesignClass fesaClass : classesToAdd)
	    {
		entity.addClass(fesaClass.getHeader());

		// Scheduling units are added only for classes that declare some.
		if (fesaClass.getSchedulingUnitNames().size() != 0)
		{
		    entity.addConcurrencyLayer(fesaClass.getSchedulingUnitNames());
		}
	    }
	}

	deployUnit.write(entity);

	return deployUnit;
    }

    /**
     * Creates a directory with the specific project name in the workspace unless already created.
     * 
     * @param projectName
     *            The name of the project to be created.
     * @param workspace
     *            Directory where the project root is to be created.
     * @return project folder.
     * @throws FesaException
     *             when project already created or invalid arguments were supplied.
     */
    private static File createProjectRoot(String projectName, File workspace) throws FesaException
    {
	// The exception carries no message in this case.
	if ((projectName.isEmpty()) || (!workspace.exists()) || (!workspace.isDirectory()))
	{
	    throw new FesaException();
	}

	File projectRoot = new File(workspace, projectName);

	// Any existing entry of that name blocks creation, so nothing is overwritten.
	if (projectRoot.exists())
	{
	    throw new FesaException("Project " + projectName + " already exists in workspace " + workspace);
	}

	projectRoot.mkdirs();

	return projectRoot;
    }

    /**
     * Creates a <code>FesaEntity</code> with an union of given configuration settings and template metadata.
     * 
     * @param projectName
     *            Name of the new <code>DesignClass</code>, which corresponds to the project name.
     * @param fesaVersion
     *            FESA version.
     * @param schema
     *            fesaSchema file.
     * @param template
     *            <code>FesaDocument</code> containing metadata to be used to initialize a <code>FesaEntity</code>
     *            object.
     * @return <code>FesaEntity</code> with the initiated metadata.
     * @throws FesaException
     *             when template reading fails.
     */
    private static FesaEntity createEntity(String projectName, Version fesaVersion, File schema,
	    FesaDocument template) throws FesaException
    {
	CredentialProvider credentials = ServiceLocator.getService(CredentialProvider.class);
	LOGGER.debug("Using template {}", template);

	/*
	 * Native template mapping.
	 */
	FesaEntity entity = template.read();
	entity.setName(projectName);
	entity.setFesaVersion(fesaVersion);
	entity.setSchema(schema);

	/*
	 * When creator name is undefined, set it as the current logged user.
	 */
	if (entity.getCreator() == null || entity.getCreator().equals(UNDEFINED_CREATOR))
	{
	    // A creator given by the template is kept. Only null or UNDEFINED_CREATOR is replaced by
	    // the logged user.
	    entity.setCreator(credentials.getUserName());
	}

	return entity;
    }

    /**
     * Create a text file with the change log for this project.
     * 
     * @return The change log file, or null when it could not be written.
     */
    private static File createChangelog(File projectRoot, ProjectType type)
    {
	// Example for class project MyClass: "FESA class MyClass changelog", a line of '=', a blank
	// line, "<user> - <time>", then "MyClass created".
	StringBuilder initialContent = new StringBuilder("FESA");

	/*
	 * Set appropriate initial change log note.
	 */
	switch (type)
	{
	case CLASS_PROJECT:
	    initialContent.append(" class ");
	    break;

	case DEPLOY_UNIT_PROJECT:
	    initialContent.append(" deploy-unit ");
	    break;

	default:
	    break;
	}

	/*
	 * Create change log file in the project root folder.
	 */
	File changelog = new File(projectRoot, CHANGELOG_FILE);
	String projectName = projectRoot.getName();
	// Taken from the JVM's user.name, not from CredentialProvider as the creator is, so the two
	// can differ.
	String userName = System.getProperty("user.name");
	String timestamp = TimeUtils.getTime();

	initialContent.append(projectName + " changelog");
	initialContent.append("\n=======================================\n\n");
	initialContent.append(userName + " - " + timestamp + "\n");
	initialContent.append(projectName + " created");

	try
	{
	    FileUtils.writeFile(changelog, initialContent.toString());
	}
	catch (IOException e)
	{
	    LOGGER.error("Could not create changelog file: {}", e.getMessage());
	    // The failure is only logged; callers get null and project creation carries on.
	    changelog = null;
	}

	return changelog;
    }

    /**
     * Validate the project name proposed in the UI.
     * <p>
     * The maximum length of the name depends on the project type. The first character must be upper-case, followed by
     * letters, digits or underscores (this is checked via a regular expression).
     * 
     * @param name
     *            Name to be checked.
     * @param type
     *            Project type.
     * @return <code>NAME_EMPTY</code> when name is empty. <br>
     *         <code>NAME_TOO_LONG</code> when name length is greater than 20 (class) or 32 (deploy-unit) characters. <br>
     *         <code>NAME_FORMAT_ERROR</code> when name begins in lower-case or includes invalid characters. <br>
     *         <code>null</code> when supplied name is valid.
     */
    public static ProjectNameError validateProjectName(String name, ProjectType type)
    {
	/*
	 * Maximum length for a project name.
	 */
	int maxNameLength = Integer.MAX_VALUE;

	// For any other type the limit stays Integer.MAX_VALUE, so only emptiness and format are
	// checked.
	if (type == ProjectType.CLASS_PROJECT)
	{
	    /*
	     * class name won't exceed 20 chars.
	     */
	    maxNameLength = 20;
	}
	else if (type == ProjectType.DEPLOY_UNIT_PROJECT)
	{
	    /*
	     * deploy unit won't exceed 32 chars.
	     */
	    maxNameLength = 32;
	}
	else
	{
	    LOGGER.error("Don't know how to handle project type " + type);
	}

	/*
	 * name cannot be empty.
	 */
	if (name.isEmpty())
	{
	    return ProjectNameError.NAME_EMPTY;
	}

	/*
	 * name greater than max length?
	 */
	if (name.length() > maxNameLength)
	{
	    // Length is checked before format. A 25-character class name starting in lower case
	    // therefore reports NAME_TOO_LONG.
	    return ProjectNameError.NAME_TOO_LONG;
	}

	/*
	 * name begins with a upper-case letter followed by alphabetic/numeric characters and underscore?
	 */
	if (!name.matches("[A-Z][A-Za-z0-9_]*"))
	{
	    // Only ASCII letters, digits and underscores: "My_Class2" passes, while "myClass" and
	    // "My-Class" fail.
	    return ProjectNameError.NAME_FORMAT_ERROR;
	}

	/*
	 * everything is ok.
	 */
	return null;
    }
}
