/*
 * Launches the FESA Navigator on instance files, either for the selected deploy-unit files or for
 * one instance named by an explicit command parameter. In default mode each selected file's
 * project name is looked up in a per-handler map that remembers one instance file per project. An
 * entry whose file no longer exists is dropped, and the first instantiation found in the project
 * is cached in its place. In explicit mode the parameter string is parsed into a LaunchParam,
 * resolved to an instance file and stored in the same map. In both modes every resolved instance
 * goes to a single NavigatorJob.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the launching of instances.
 */
public class LaunchNavigatorFromDeployUnitHandler extends BaseHandler implements IHandler {

    /**
     * Parameters of an explicit navigator launch: class, deploy-unit, instance file and FEC name.
     */
    public static class LaunchParam {
        /**
         * Public mutable fields filled by the constructor or fromString; toString writes them back
         * in the order className, du, instanceFile, fecName.
         */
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
            return className + File.separator + du + File.separator + instanceFile + File.separator + fecName;
        }
        /**
         * Splits at the first three platform separators. With '/' as separator, "Cls/DU/inst/fec1"
         * gives className Cls, du DU, instanceFile inst and fecName fec1, so
         * fromString(toString()) restores the fields when none of the first three contains a
         * separator. Fewer than three separators throw FesaException, and anything after the third
         * separator, separators included, lands in fecName.
         */
        public static LaunchParam fromString(String value) throws FesaException {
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
            // The constructor takes fecName before instanceFile, so the tail substring is passed
            // third and the middle one fourth.
            return new LaunchParam(value.substring(0, t), value.substring(t + 1, t2), value.substring(t3 + 1), value.substring(t2 + 1, t3));
        }
    }

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorFromDeployUnitHandler.class);
    /** Cache to store last launched instance for a project */
    private Map<String, IFile> instanceToLaunch = new HashMap<String, IFile>();

    /**
     * Get the default instance for a deploy-unit, by choosing the first instance found in its project.
     */
    private IFile getDefaultInstance(IFile duFile) {
        IProject project = duFile.getProject();

        // A cached instance is checked for existence first, so a deleted file is evicted and the
        // lookup below runs again instead of launching a missing file.
        if (instanceToLaunch.containsKey(project.getName())) {
            IFile instance = instanceToLaunch.get(project.getName());
            // If it doesn't exist, remove entry
            if (!instance.exists()) {
                instanceToLaunch.remove(project.getName());
            }
        }

        // Not in cache
        if (!instanceToLaunch.containsKey(project.getName())) {
            try {
                // Scans the project's directory on disk; the selected file is only used to find
                // its project, so any file in the same project yields the same instance.
                List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duFile.getProject().getLocation().toFile());
                // Take the first as default
                if (instances.size() > 0) {
                    // Only the first instantiation returned is cached. With none found nothing is
                    // stored, and the method returns null so the caller skips this file.
                    IFile instance = PluginUtils.getIFile(instances.get(0));
                    List<IFile> list = new ArrayList<IFile>(1);
                    list.add(instance);
                    instanceToLaunch.put(project.getName(), instance);
                }
            } catch (Exception e) {
                // Any exception, not only FesaException, is logged here and leaves the project
                // uncached, giving a null result.
                LOGGER.error("Error processing file " + duFile.getLocation().toString(), e);
            }
        }
        // Null when no instance was found or the lookup failed; otherwise the cached file, which
        // was checked to exist or was just found.
        return instanceToLaunch.get(project.getName());
    }

    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        // A null parameter selects default mode; a non-null one must follow the LaunchParam string
        // form.
        String launchString = (String)event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromDeployUnit.launch");

        List<IFile> instanceFiles = null;

        // Default mode, we have to find the default instance
        if (launchString == null) {
            // Each selected file is resolved on its own, so two selected files from one project
            // add that project's instance twice.
            List<IFile> classFiles = retrieveFesaFiles(event);
            instanceFiles = new ArrayList<IFile>(classFiles.size());
            for (IFile classFile : classFiles) {
                IFile instanceFile = getDefaultInstance(classFile);
                if (instanceFile != null) {
                    instanceFiles.add(instanceFile);
                }
            }
        }
        // Explicit DU/fec mode, a class name, a DU and an instance name are given, we store this in the cache
        else {
            try {
                LaunchParam launch = LaunchParam.fromString(launchString);
                // The instance is resolved from the deploy-unit, FEC and instance names; the class
                // name only serves as the map key below.
                IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);
                instanceFiles = new ArrayList<IFile>(1);
                instanceFiles.add(instance);
                // Store
                instanceToLaunch.put(launch.className, instance);
            } catch (FesaException e) {
                // A malformed parameter or a failed lookup leaves instanceFiles null, so no job is
                // launched.
                LOGGER.error("Error launching navigator for " + launchString, e);
            }
        }
        // Launch
        if (instanceFiles != null && instanceFiles.size() > 0) {
            // One job receives every resolved instance; a null or empty list launches nothing.
            NavigatorJob job = new NavigatorJob(instanceFiles);
            // Attached before scheduling so a failing run is reported.
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
		return null;
	}

}
