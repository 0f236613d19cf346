package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.utils.service.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Configures the CDT side of a FESA project: its include paths and its make targets, one configuration per CPU.
 * The make target "&lt;target&gt; &lt;cpu&gt;" runs <code>make -j&lt;threads&gt; &lt;options&gt; CPU=&lt;cpu&gt;
 * &lt;target&gt;</code> in the project, like {@link BuildManager#build(File, String)}.
 */
public final class CDTProjectManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CDTProjectManager.class);

    /**
     * This is resolved once, when the class is loaded, so the ServiceLocator must already be set
     * up by Activator.start.
     */
    private static final BuildManager BUILD_MANAGER = ServiceLocator.getService(BuildManager.class);

    private static final String MAKE_TARGET_BUILDER = "org.eclipse.cdt.build.MakeTargetBuilder";
    private static final String SETTINGS_FILE = ".cproject";
    private static final String SETTINGS_MODULE = "org.eclipse.cdt.core.settings";
    private static final String GENERATED_SOURCES = "generated" + File.separator + "cpp";
    private static final String SOURCES = "src";

    private CDTProjectManager() {
    }

    /**
     * Configures the include paths and the make targets of a FESA project.
     * 
     * @param project
     *            the Eclipse project, which has a FESA nature
     * @throws CoreException
     *             if the settings cannot be written
     * @throws BuildException
     *             if the project is not a FESA project or its document cannot be read
     */
    public static void configureCDTSettings(final IProject project) throws CoreException, BuildException {
        try {
            configureIncludes(project);
        } catch (FesaException e) {
            // Only the message of the FesaException is carried into the BuildException.
            throw new BuildException("Could not configure the build of " + project.getName() + ": " + e.getMessage());
        }
        // The make targets are configured only when the includes succeed; any exception skips
        // them.
        configureMakeTargets(project);
    }

    /**
     * Creates or updates the build and clean make targets of the project for every CPU.
     * 
     * @param project
     *            the Eclipse project
     * @throws CoreException
     *             if the make targets cannot be stored
     */
    public static void configureMakeTargets(final IProject project) throws CoreException {
        IMakeTargetManager manager = MakeCorePlugin.getDefault().getTargetManager();
        for (String cpu : BUILD_MANAGER.getCpuList()) {
            for (String targetName : new String[] { BUILD_MANAGER.getMakeTargetBuild(),
                    BUILD_MANAGER.getMakeTargetClean() }) {
                // This "<target> <cpu>" name must match the lookup in getMakeTargetArguments.
                String name = targetName + " " + cpu;
                IMakeTarget target = manager.findTarget(project, name);
                if (target == null) {
                    target = manager.createTarget(project, name, MAKE_TARGET_BUILDER);
                    // The make target is set only when the target is created; existing targets get
                    // only their arguments refreshed.
                    target.setBuildAttribute(IMakeTarget.BUILD_TARGET, targetName);
                    target.setBuildAttribute(IMakeTarget.BUILD_ARGUMENTS, makeArguments(cpu));
                    manager.addTarget(project, target);
                } else if (!makeArguments(cpu).equals(target.getBuildAttribute(IMakeTarget.BUILD_ARGUMENTS, null))) {
                    target.setBuildAttribute(IMakeTarget.BUILD_ARGUMENTS, makeArguments(cpu));
                }
            }
        }
        LOGGER.debug("Make targets of {} configured", project.getName());
    }

    /**
     * Returns the arguments given to make by the build target of the project for a CPU.
     * 
     * @param project
     *            the Eclipse project
     * @param cpu
     *            the CPU
     * @return the arguments, or null if the project has no build target for this CPU
     * @throws CoreException
     *             if the make targets cannot be read
     */
    public static String getMakeTargetArguments(final IProject project, final String cpu) throws CoreException {
        IMakeTarget target = MakeCorePlugin.getDefault().getTargetManager()
                .findTarget(project, BUILD_MANAGER.getMakeTargetBuild() + " " + cpu);
        return target == null ? null : target.getBuildAttribute(IMakeTarget.BUILD_ARGUMENTS, null);
    }

    /**
     * Writes the include paths of the project for every CPU into its CDT settings: the sources of the project and of
     * the classes it depends on (local projects, else released classes), and the FESA framework of the CPU.
     * 
     * @param project
     *            the Eclipse project
     * @throws CoreException
     *             if the settings cannot be written
     * @throws FesaException
     *             if the project is not a FESA project or its document cannot be read
     */
    public static void configureIncludes(final IProject project) throws CoreException, FesaException {
        File projectRoot = project.getLocation().toFile();
        ProjectType type = FesaProjectNature.getProjectType(project);
        // The document must be src/<project name><extension>, so the project name has to match the
        // class or deploy unit name.
        String extension = type == ProjectType.CLASS_PROJECT ? FesaDocument.DESIGN_EXTENSION
                : FesaDocument.DEPLOY_UNIT_EXTENSION;
        FesaEntity entity = new FesaDocument(projectRoot, SOURCES + File.separator + project.getName() + extension)
                .read();
        // Any entity that is not a DesignClass is cast to DeployUnit, and a ClassCastException
        // follows if it is neither.
        List<DesignClassHeader> dependencies = entity instanceof DesignClass
                ? BUILD_MANAGER.getDirectBuildDependencies((DesignClass) entity)
                : ((DeployUnit) entity).getClasses();

        Document settings = readSettings(project);
        // The whole module is rebuilt on each call, so configurations of CPUs that have been
        // dropped do not linger; other storage modules are kept.
        Element module = replaceModule(settings, SETTINGS_MODULE);
        for (String cpu : BUILD_MANAGER.getCpuList()) {
            Element configuration = settings.createElement("cconfiguration");
            configuration.setAttribute("id", cpu);
            module.appendChild(configuration);
            List<File> includes = new ArrayList<>();
            // Only a class project includes its own sources; a deploy unit includes only its
            // classes and the framework.
            if (type == ProjectType.CLASS_PROJECT) {
                addClassIncludes(includes, projectRoot, project.getName());
            }
            for (DesignClassHeader header : dependencies) {
                // A class project in the workspace directory (the parent of this project) is
                // preferred over the released class. This lookup is repeated for every CPU.
                FesaDocument local = ClassProjectLocator.getLocalClass(projectRoot.getParentFile(), header.getName(),
                        header.getVersion());
                if (local != null) {
                    addClassIncludes(includes, local.getProjectPath(), header.getName());
                } else {
                    File released = ClassProjectLocator.getReleasedClassIncludePath(header, cpu, header.getName());
                    // A class found neither locally nor released adds no include path and raises
                    // no error.
                    if (released != null) {
                        includes.add(released);
                    }
                }
            }
            // The framework comes last, e.g. <cpu framework location>/<FESA version>/include.
            includes.add(new File(new File(ResourceLocator.getInstance().getCpuFrameworkLocation(cpu),
                    entity.getFesaVersion().toString()), "include"));
            for (File include : includes) {
                Element path = settings.createElement("includePath");
                path.setAttribute("path", include.getPath());
                configuration.appendChild(path);
            }
        }
        writeSettings(project, settings);
        LOGGER.debug("Include paths of {} configured", project.getName());
    }

    private static String makeArguments(final String cpu) {
        // With 4 threads, options "VERBOSE=1" and CPU x86_64 this gives "-j4 VERBOSE=1
        // CPU=x86_64"; null or empty options add nothing between them.
        StringBuilder arguments = new StringBuilder("-j").append(BUILD_MANAGER.getNumberOfThreads());
        if (BUILD_MANAGER.getBuildOptions() != null && !BUILD_MANAGER.getBuildOptions().isEmpty()) {
            arguments.append(' ').append(BUILD_MANAGER.getBuildOptions());
        }
        return arguments.append(" CPU=").append(cpu).toString();
    }

    private static void addClassIncludes(final List<File> includes, final File classRoot, final String className) {
        includes.add(new File(classRoot, SOURCES + File.separator + className));
        includes.add(new File(classRoot, GENERATED_SOURCES + File.separator + className));
    }

    private static Document readSettings(final IProject project) throws CoreException {
        IFile file = project.getFile(SETTINGS_FILE);
        try {
            if (!file.exists()) {
                // A project without .cproject starts from an empty <cproject> root.
                Document settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                settings.appendChild(settings.createElement("cproject"));
                return settings;
            }
            // Passing true reads the file even when the workspace is out of sync with the disk.
            try (InputStream in = file.getContents(true)) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not read " + file, e));
        }
    }

    private static Element replaceModule(final Document settings, final String moduleId) {
        Element root = settings.getDocumentElement();
        NodeList modules = root.getElementsByTagName("storageModule");
        // getElementsByTagName returns a live list of all descendants. The loop runs backwards so
        // removals do not shift the items still to visit, and the parent test limits it to direct
        // children.
        for (int i = modules.getLength() - 1; i >= 0; i--) {
            if (modules.item(i).getParentNode() == root
                    && moduleId.equals(((Element) modules.item(i)).getAttribute("moduleId"))) {
                root.removeChild(modules.item(i));
            }
        }
        Element module = settings.createElement("storageModule");
        module.setAttribute("moduleId", moduleId);
        root.appendChild(module);
        return module;
    }

    private static void writeSettings(final IProject project, final Document settings) throws CoreException {
        IFile file = project.getFile(SETTINGS_FILE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The settings are serialised in memory first, so a transform failure leaves the
            // existing .cproject untouched.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(settings), new StreamResult(out));
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not write " + file, e));
        }
        InputStream content = new ByteArrayInputStream(out.toByteArray());
        if (file.exists()) {
            // FORCE writes even when the workspace copy is out of sync with the disk.
            file.setContents(content, IResource.FORCE, null);
        } else {
            file.create(content, IResource.FORCE, null);
        }
    }
}
