package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles navigator launching from a Design Class.
 */
public class LaunchNavigatorForFecHandler extends BaseHandler implements IHandler {

    /**
     * Parameters of an explicit navigator launch: class, deploy-unit, instance file and FEC name.
     */
    public static class LaunchParam {
        public String className;
        public String du;
        public String fecName;
        public String instanceFile;
        public LaunchParam(String className, String du, String fecName, String instanceFile) {
            this.className = className;
            this.du = du;
            this.fecName = fecName;
            this.instanceFile = instanceFile;
        }
        @Override
        public String toString() {
            // Order is class, deploy unit, instance file, FEC, which differs from the constructor
            // order; fromString reads it back in this order. With "/" as separator,
            // "Cls/DU/inst/fec" yields className Cls, du DU, instanceFile inst, fecName fec.
            return className + File.separator + du + File.separator + instanceFile + File.separator + fecName;
        }
        public static LaunchParam fromString(String value) throws FesaException {
            // The platform file separator is the delimiter: fewer than three separators is
            // rejected, the first three fields must not contain one, and the FEC name takes
            // everything after the third.
            int t = value.indexOf(File.separatorChar);
            if (t == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            int t2 = value.indexOf(File.separatorChar, t + 1);
            if (t2 == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            int t3 = value.indexOf(File.separatorChar, t2 + 1);
            if (t3 == -1) {
                throw new FesaException("Invalid LaunchParam: " + value);
            }
            return new LaunchParam(value.substring(0, t), value.substring(t + 1, t2), value.substring(t3 + 1), value.substring(t2 + 1, t3));
        }
    }

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorForFecHandler.class);
    /** Cache to store last launched instance for a class */
    private Map<String, IFile> classInstanceToLaunch = new HashMap<String, IFile>();

    /**
     * Looked up once, when the handler is created.
     */
    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

    /**
     * Get the default instance for a class, by finding all the deploy-units a class is present in, and choosing
     * the first instance it finds.
     */
    private IFile getDefaultInstance(IFile classFile) {
        IProject project = classFile.getProject();

        // The cache is keyed by project name; an entry whose instance file no longer exists is
        // dropped so it is searched again below.
        if (classInstanceToLaunch.containsKey(project.getName())) {
            IFile instance = classInstanceToLaunch.get(project.getName());
            // If it doesn't exist, remove entry
            if (!instance.exists()) {
                classInstanceToLaunch.remove(project.getName());
            }
        }

        // Not in cache
        if (!classInstanceToLaunch.containsKey(project.getName())) {
            // Uses the deploy-unit list from the finder's last scan; no rescan happens here.
            try {
                // Find the DUs for the given class
                Set<IFile> dus = deployUnitFinder.findDeployUnitsForClass(
                        (DesignClass) new FesaDocument(classFile.getLocation().toFile()).read(),
                        false);
                // Take the first as default
                if (dus.size() > 0) {
                    // No need for converting to workspace path as we go from here to a File directly
                    File duRoot = dus.iterator().next().getProject().getLocation().toFile();
                    // The deploy unit comes from a hash set, so which one is used when a class is
                    // in several is not fixed.
                    List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duRoot);
                    // Take the first as default
                    if (instances.size() > 0) {
                        IFile instance = PluginUtils.getIFile(instances.get(0));
                        List<IFile> list = new ArrayList<IFile>(1);
                        list.add(instance);
                        // Nothing is cached when no deploy unit or instance is found, so the
                        // search repeats on the next launch.
                        classInstanceToLaunch.put(project.getName(), instance);
                    }
                }
            } catch (FesaException e) {
                LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
            }
        }

        // Null when no instance could be found.
        return classInstanceToLaunch.get(project.getName());
    }

    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        // Presence of this parameter selects the explicit mode; without it the default instance of
        // each selected class is used.
        String launchString = (String)event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromClass.launch");

        List<IFile> instanceFiles = null;

        // Default mode, we have to find the default instance
        if (launchString == null) {
            List<IFile> classFiles = retrieveFesaFiles(event);
            instanceFiles = new ArrayList<IFile>(classFiles.size());
            for (IFile classFile : classFiles) {
                IFile instanceFile = getDefaultInstance(classFile);
                // Classes without a default instance are dropped without a message.
                if (instanceFile != null) {
                    instanceFiles.add(instanceFile);
                }
            }
        }
        // Explicit DU/fec mode, a class name, a DU and an instance name are given, we store this in the cache
        else {
            try {
                LaunchParam launch = LaunchParam.fromString(launchString);
                // The instance resolved here is cached under the class name from the parameter,
                // while default mode looks up by project name, so it is reused only when the two
                // names match.
                IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);
                instanceFiles = new ArrayList<IFile>(1);
                instanceFiles.add(instance);
                // Store
                classInstanceToLaunch.put(launch.className, instance);
            } catch (FesaException e) {
                // On a parse or lookup failure instanceFiles stays null and no job is started.
                LOGGER.error("Error launching navigator for " + launchString, e);
            }
        }
        // Launch
        if (instanceFiles != null && instanceFiles.size() > 0) {
            NavigatorJob job = new NavigatorJob(instanceFiles);
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
		return null;
	}

}
