/*
 * Shared base for workspace jobs that process a list of FESA files. The constructor stores the
 * files, creates an empty failure map and installs whatever scheduling rule createJobRule returns,
 * so a subclass chooses its rule by overriding that hook with one of the three rule builders
 * below. While running, subclasses record each file's exception in failures and then turn the map
 * into a status with computeReturnStatus. openInEditor lets a background job show a result in the
 * UI.
 */
package cern.fesa.plugin.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJob extends WorkspaceJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseJob.class);
	private static final IResourceRuleFactory RULE_FACTORY = ResourcesPlugin.getWorkspace().getRuleFactory();

	/**
	 * Progress amount per step, used both with worked and as the share handed to a
	 * SubProgressMonitor.
	 */
	protected static final int WORK_UNIT = 1;
	protected final List<IFile> fesaFiles;
	/**
	 * Keyed by the resource that failed; a second failure for the same resource replaces the first
	 * entry.
	 */
	protected final Map<IResource, Exception> failures;

	public BaseJob(String name, List<IFile> fesaFiles) {
		super(name);
		this.fesaFiles = fesaFiles;
		this.failures = new HashMap<IResource, Exception>();
		// createJobRule runs during construction, after fesaFiles is set but before any subclass
		// field is assigned, so an override may use fesaFiles but not its own fields. The default
		// null leaves the job without a rule.
		setRule(createJobRule());
	}

	public Map<IResource, Exception> getFailures() {
		return failures;
	}

	protected IStatus computeReturnStatus() {
		if (failures.isEmpty()) {
			return Status.OK_STATUS;
		} else {
			// Any failure gives INFO rather than OK, with an empty message, so callers read the
			// details through getFailures.
			return new Status(IStatus.INFO, "fesa.plugin.ui", "");
		}
	}

	protected ISchedulingRule createJobRule() {
		return null;
	}

	/**
	 * @return A scheduling rule for the referenced FESA files.
	 */
	protected final ISchedulingRule fesaFilesRule() {
		// Each file adds two rules, modify then refresh, so three files give an array of six.
		ISchedulingRule[] rules = new ISchedulingRule[fesaFiles.size() * 2];
		int index = 0;

		for (IFile fesaFile : fesaFiles) {
			rules[index] = RULE_FACTORY.modifyRule(fesaFile);
			index++;
			rules[index] = RULE_FACTORY.refreshRule(fesaFile);
			index++;
		}
		return new MultiRule(rules);
	}

	/**
	 * @return A scheduling rule for the projects containing the referenced FESA
	 *         files.
	 */
	protected final ISchedulingRule fesaProjectRule() {
		// A set keeps each project once, so three files spread over two projects give a rule over
		// two projects.
		Set<IProject> fesaProjects = new HashSet<IProject>(fesaFiles.size());

		for (IFile f : fesaFiles) {
			fesaProjects.add(f.getProject());
		}
		return new MultiRule(fesaProjects.toArray(new IProject[fesaProjects.size()]));
	}

	/**
	 * @return A scheduling rule for the whole workspace.
	 */
	protected final ISchedulingRule workspaceRule() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	protected void openInEditor(IFile file, String editorID) {
		// syncExec blocks the job thread until the UI thread has tried to open the editor; a
		// PartInitException is only logged and never reaches failures.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					page.openEditor(new FileEditorInput(file), editorID);
				} catch (PartInitException e) {
					LOGGER.error("Could not open {} in editor", file.getName());
				}
			}
		});
	}
}
