package cern.fesa.plugin.core;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that link files on disk, workspace resources and FESA documents, plus workbench
 * UI helpers. Most failures are logged and give null instead of an exception.
 */
public class PluginUtils {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PluginUtils.class);

	/**
	 * Must run on the UI thread, where an active workbench window exists. Any other file type
	 * opens nothing.
	 */
	public static final void openInEditor(IFile fesaFile, FileType type) {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		try {
			switch (type) {
			case CLASS_FILE:
				page.openEditor(new FileEditorInput(fesaFile), "cern.fesa.plugin.editor.designClassEditor");
				break;
			case DEPLOY_UNIT_FILE:
				page.openEditor(new FileEditorInput(fesaFile), "cern.fesa.plugin.editor.deployUnitEditor");
				break;
			case INSTANCE_FILE:
				page.openEditor(new FileEditorInput(fesaFile), "cern.fesa.plugin.editor.instantiationClassEditor");
				break;
			default:
				break;
			}
		} catch (PartInitException e) {
			// A failed open is only logged; the caller is not told.
			LOGGER.error("Could not open file {} in an editor",
					fesaFile.getName());
		}
	}

	/**
	 * Returns an IFile handle for an instance file of the current project.
	 * 
	 * @throws FesaException
	 */
	public static final IFile getInstanceFile(String projectName, String fec, String file)
			throws FesaException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectName);
		if (project == null) {
			throw new FesaException("Unable to find project " + projectName);
		}
		// Instance files live in src/test/<fec>/ of the project, for example
		// src/test/fec1/DeviceData_a.instance.
		IFolder folder = project.getFolder("src" + File.separator + "test"
				+ File.separator + fec);
		IFile result = folder.getFile(file);
		if (result.exists()) {
			return result;
		} else {
			throw new FesaException("Could not find file " + file + " in "
					+ projectName + File.separator
					+ result.getProjectRelativePath());
		}

	}

	/**
	 * Returns the IFile corresponding to the file in the system. NULL if does
	 * not exist.
	 * 
	 * @param file
	 * @return
	 */
	public static final IFile getIFile(File file) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath path = Path.fromOSString(file.getAbsolutePath());
		// getFileForLocation gives null when the location lies under no project of the workspace.
		// The file itself need not exist.
		return workspace.getRoot().getFileForLocation(path);
	}

	/**
	 * Returns the IProject containing the java.io.File
	 * 
	 * @param file
	 * @return the corresponding IProject or NULL if the IFile does not exist or
	 *         we could not get the IProject of it.
	 */
	public static final IProject getProject(File file) {
		IFile ifile = getIFile(file);
		if (ifile != null) {
			return ifile.getProject();
		} else {
			return null;
		}
	}

	/**
	 * Returns the IFile corresponding to the file in the system. NULL if does
	 * not exist.
	 * 
	 * 
	 * @param filePath
	 * @return
	 */
	public static final IFile getIFile(String filePath) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// filePath is taken as a location on disk, not as a path inside the workspace.
		IPath path = new Path(filePath);
		return workspace.getRoot().getFileForLocation(path);
	}

	/**
	 * Check if the workspace contains a project with the name given as a
	 * parameter.
	 * 
	 * @param name
	 * @return
	 */
	public static boolean workspaceContainsProject(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		// A closed project also counts as contained.
		return project.exists();
	}

	/**
	 * Returns the File handle of the project with the name given as a parameter
	 * in the workspace.
	 * 
	 * @param name
	 * @return
	 */
	public static File getWorkspaceProject(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		if (project.exists()) {
			// This is the project's location on disk, which may lie outside the workspace
			// directory.
			return project.getLocation().toFile();
		}
		return null;
	}

	/**
	 * Returns the FesaDocument that corresponds to the IFile handle
	 * 
	 * @param fesaFile
	 * @return null when the IFile does not exist
	 */
	public static final FesaDocument toFesaDocument(IFile fesaFile) {
		// A missing file gives null, not an exception.
		if (!fesaFile.exists()) {
			return null;
		}
		FesaDocument fesaDocument = new FesaDocument(fesaFile.getLocationURI());
		return fesaDocument;
	}

	/**
	 * Returns the list of FesaDocuments that correspond to the Collection of
	 * IFiles
	 * 
	 * @param fesaFiles
	 * @return
	 */
	public static final List<FesaDocument> toFesaDocuments(
			Collection<IFile> fesaFiles) {
		// One entry per input file, in order; a file that does not exist gives a null entry.
		List<FesaDocument> result = new ArrayList<>();
		for (IFile f : fesaFiles) {
			result.add(toFesaDocument(f));
		}
		return result;
	}

	/**
	 * Creates a FesaDocument from a File that already exists in the system.
	 * Writes the content String in the file.
	 * 
	 * @param fesaFile
	 * @param content
	 * @return FESA document containing the supplied content
	 */
	public static final FesaDocument getFesaDocumentFromString(File fesaFile,
			String content) {
		// Only an existing file is written. Otherwise null is returned and no file is created.
		if (!fesaFile.exists()) {
			return null;
		}
		try {
			// The file is overwritten, not appended to. A write failure is only logged, and the
			// document is still built from whatever the file then holds.
			FileWriter fileWriter = new FileWriter(fesaFile);
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		FesaDocument fesaDocument = new FesaDocument(fesaFile);
		return fesaDocument;
	}

	/**
	 * Maps a document back to its workspace file from its project name and the name of its parent
	 * directory. Instance documents go under src/test/<parent>/, all others under src/<parent>/.
	 * Any failure gives null.
	 */
	public static final IFile convertFesaDocumentToIFile(
			FesaDocument fesaDocument) {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(fesaDocument.getProjectPath().getName());
			// The document is read only to tell instance documents from the others.
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof InstantiationClass) {
				IFolder folder = project.getFolder("src" + File.separator
						+ "test" + File.separator
						+ fesaDocument.getParentFile().getName());
				return folder.getFile(fesaDocument.getName());
			} else {
				IFolder folder = project.getFolder("src" + File.separator
						+ fesaDocument.getParentFile().getName());
				return folder.getFile(fesaDocument.getName());
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the FEC name of instance file
	 * 
	 * @param instanceFile
	 * @return FEC name
	 * @throws FesaException
	 */
	public static String getFecName(IFile instanceFile) throws FesaException {
		// The FEC name stored in the instance document wins. The name of the directory holding the
		// file is used only when reading fails.
		FesaDocument fesaDocument = new FesaDocument(
				instanceFile.getLocationURI());
		if (fesaDocument.isInstantiationClass()) {
			InstantiationClass entity;
			try {
				entity = (InstantiationClass) fesaDocument.read();
				return entity.getFecName();
			} catch (Exception e) {
				// reading failed, use the parent directory
				// name
				File path = instanceFile.getLocation().toFile()
						.getParentFile();
				return path.getName();
			}
		}
		throw new FesaException("Document "
				+ instanceFile.getLocation().toString() + " is not an instance file.");
	}

	/**
	 * Calculates the position of where to place a dialog window as a Point in
	 * the center of the first shell of the current display.
	 * 
	 * @return the center position as a point
	 */
	public static Point getCenterPosition() {
		// Display.getCurrent is null off the UI thread, and null is then returned, as it is when
		// no shell exists. The point is relative to the client area: 800x600 gives (400, 300).
		Display display = Display.getCurrent();
		if (display != null) {

			Shell[] shells = display.getShells();
			if (shells.length > 0) {
				Rectangle r = shells[0].getClientArea();
				return new Point(r.width / 2, r.height / 2);

			}

		}
		return null;
	}

	/**
	 * General method to find all the FEC specific directories in a root project
	 * directory.
	 * 
	 * @param path
	 *            , filepath to the root directory.
	 * @return
	 */
	public static List<File> findFECDirectories(String path) {
		// Every entry of the directory is returned, plain files as well as directories. A missing
		// or unreadable path gives an empty list. A non-empty result comes from Arrays.asList and
		// is fixed-size.
		List<File> fileList = new ArrayList<>();
		File directory = new File(path);
		File[] files = directory.listFiles();
		if (files != null) {
			fileList = Arrays.asList(files);
		}
		return fileList;
	}

	/**
	 * Finds all the instance .instance files in a FEC directory. The instance
	 * file names are of the format, DeviceData<...>.instance
	 * 
	 * @return
	 */
	public static List<File> findInstanceFiles(File fec) {
		List<File> fileList = new ArrayList<>();
		File[] files = fec.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// DeviceData_a.instance is kept. DeviceData_a.instancesubset is not, because the
				// name must end with .instance.
				if (name.startsWith("DeviceData") && name.endsWith(".instance")) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (files != null) {
			fileList = Arrays.asList(files);
		}
		return fileList;
	}

	/**
	 * Method to refresh an eclipse directory pointed by a file handle.
	 * 
	 * @param directory
	 */
	public static void refreshDirectory(File directory) {
		if (directory == null) {
			return;
		}
		IFile directoryHandle = PluginUtils.getIFile(directory);
		try {
			// DEPTH_INFINITE also refreshes every resource below this one.
			directoryHandle.refreshLocal(IResource.DEPTH_INFINITE,
					new NullProgressMonitor());
		} catch (CoreException e) {
			LOGGER.error(e.getMessage());
		}

	}

	/**
	 * Returns the version of the FESA plugin
	 * 
	 * @return
	 */
	public static Version getPluginVersion() {
		String version = getPluginFullVersion();
		try {
			// Both "1.2.3" and "1.2.3.qualifier" give version 1.2.3, and the fourth part is never
			// parsed. Any other number of parts, or a non-numeric part among the first three,
			// gives null after logging.
			String[] parts = version.split("\\.");
			if (parts.length == 3) {
				return new Version(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
			} else if (parts.length == 4) {
				return new Version(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
			} else {
				LOGGER.error("Error creating version from string " + version);
			}
		} catch (Exception e) {
			LOGGER.error("Error creating version from string " + version, e);
		}
		return null;
	}

	/**
	 * Returns the full version of the FESA plugin
	 * 
	 * @return
	 */
	public static String getPluginFullVersion() {
		// The Bundle-Version manifest header of the bundle fesa.plugin.ui, in the form
		// major.minor.micro or major.minor.micro.qualifier.
		return Platform.getBundle("fesa.plugin.ui").getHeaders().get("Bundle-Version");
	}

	/**
	 * Retrieves a FesaEntity from the supplied project name. The design
	 * entity of a class project or the deploy entity of a deploy project is
	 * returned, null otherwise.
	 */
	public static FesaEntity getFesaEntityFromProjectName(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		if (project == null) {
			return null;
		}
		return getFesaEntityFromProject(project);
	}

	/**
	 * Retrieves a FesaEntity from the supplied IProject. The design entity of
	 * a class project or the deploy entity of a deploy project is returned,
	 * null otherwise.
	 */
	public static FesaEntity getFesaEntityFromProject(IProject project) {
		try {
			// The document is src/<project>.design for a class project and src/<project>.deploy
			// for a deploy-unit project. These ids equal the NATURE_ID constants, and the class
			// nature is tested first.
			String fileName = "";
			if (project
					.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
				fileName = project.getName() + ".design";
			} else if (project
					.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
				fileName = project.getName() + ".deploy";
			} else {
				return null;
			}
			IFile file = project.getFolder("src").getFile(fileName);
			return toFesaEntity(file);
		} catch (CoreException e) {
			// hasNature throws for a closed project. That is logged here and gives null.
			LOGGER.error(
					"Error retrieving FesaEntity from project: "
							+ project.getName(), e);
		}
		return null;
	}
	
	/**
	 * Retrieves a FesaDocument from the supplied IProject. The design document
	 * of a class project or the deploy document of a deploy project is
	 * returned, null otherwise.
	 */
	public static FesaDocument getFesaDocumentFromProject(IProject project) {
		try {
			// Same lookup as getFesaEntityFromProject, but the document is returned without being
			// read.
			String fileName = "";
			if (project
					.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
				fileName = project.getName() + ".design";
			} else if (project
					.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
				fileName = project.getName() + ".deploy";
			} else {
				return null;
			}
			IFile file = project.getFolder("src").getFile(fileName);
			return toFesaDocument(file);
		} catch (CoreException e) {
			LOGGER.error(
					"Error retrieving FesaEntity from project: "
							+ project.getName(), e);
		}
		return null;
	}

	/**
	 * Retrieves a FesaEntity from the supplied IFile
	 */
	public static FesaEntity toFesaEntity(IFile file) {
		// convert to FesaDocument
		FesaDocument fd = toFesaDocument(file);
		if (fd == null) {
			return null;
		}
		// read the FesaDocument
		try {
			// An unreadable document gives null after logging, like a missing file.
			return fd.read();
		} catch (FesaException e) {
			LOGGER.error("Error retrieving FesaEntity from file: "
					+ file.getName(), e);
		}
		// if all else fails return null
		return null;
	}

	/**
	 * Returns a list of FesaEntities from the supplied list of files
	 * 
	 * @param fesaFiles
	 * @return
	 */
	public static List<FesaEntity> toFesaEntities(List<IFile> fesaFiles) {
		// One entry per file, in order; missing or unreadable files give null entries.
		List<FesaEntity> fesaEntities = new ArrayList<>();
		for (IFile fesaFile : fesaFiles) {
			fesaEntities.add(toFesaEntity(fesaFile));
		}
		return fesaEntities;
	}

	/**
	 * Returns whether the first readable one of the supplied IFiles has a DEV
	 * version
	 *
	 * @param fesaFiles
	 * @return dev true or false
	 */
	public static boolean containsDEVversion(List<IFile> fesaFiles) {
		// The first file that can be read decides. Files that fail are skipped. An empty list, or
		// one with no readable file, gives false.
		for (IFile fesaFile : fesaFiles) {
			FesaDocument fesaDocument = toFesaDocument(fesaFile);
			try {
				// A missing file makes fesaDocument null. The resulting exception is caught below
				// like a read failure.
				FesaEntity entity = fesaDocument.read();
				Version version = entity.getFesaVersion();
				return version.isDev();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Opens a url in the internal browser view, showing the view if it is not
	 * open yet.
	 * 
	 * @param url
	 * @param title
	 */
	public static void openUrl(String url, String title) {
		// Must run on the UI thread. An open browser view is reused rather than a second one
		// opened. The title is applied only when it is neither null nor empty.
		IWorkbenchPage activePage = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		WebBrowserView webBrowser = (WebBrowserView) activePage
				.findView("org.eclipse.ui.browser.view");
		if (webBrowser != null) {
			if (title != null && !title.isEmpty()) {
				webBrowser.setBrowserViewName(title);
			}
			webBrowser.setURL(url);
			activePage.bringToTop(webBrowser);
		} else {
			try {
				// showView opens the view when it is not yet shown.
				webBrowser = (WebBrowserView) activePage
						.showView("org.eclipse.ui.browser.view");
				if (webBrowser != null) {
					if (title != null && !title.isEmpty()) {
						webBrowser.setBrowserViewName(title);
					}
					webBrowser.setURL(url);
					activePage.bringToTop(webBrowser);
				}
			} catch (PartInitException e) {
				LOGGER.error(e.getMessage());
			}
		}
	}

	/**
	 * Returns the DeployUnit FesaDocument that belongs to an instance document.
	 * Read() method has to be called on the corresponding FesaDocument to get
	 * the actual DeployUnit object.
	 * 
	 * @param fesaDocument
	 * @return
	 */
	public static FesaDocument getDeployUnitForInstance(
			FesaDocument fesaDocument) {
		FesaDocument du = null;
		try {
			// By default the deploy unit is looked for in the project of the instance document
			// itself.
			String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();

			FesaEntity entity = fesaDocument.read();
			if (entity instanceof InstantiationClass) {
				InstantiationClass instance = (InstantiationClass) entity;
				if (fesaDocument.getName().endsWith(".instancesubset")) {
					// for a subset instance the DU project lies three
					// directories above the project path.
					File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
					// Project path /w/du/x/y/z gives /w/du.
					DUProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
				}
				// The result points to <deploy-unit project>/src/<deploy unit name>.deploy. The
				// file is not checked for existence here.
				String duPath = DUProjectPath + File.separator + "src"
						+ File.separator + instance.getDeployUnitName()
						+ ".deploy";
				du = new FesaDocument(duPath);
			} else {
				LOGGER.error("{} is not an instance document.", fesaDocument.getName());
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return du;
	}

	/**
	 * Find an unused port between 10000 - 29999 on the given host. Method
	 * simply does a connect and if it cannot connect assumes it's free.
	 * 
	 * @param hostName
	 * @return A port that is not used or null if not found
	 */
	public static Integer getUnusedPort(String hostName) {
		// At most 100 random ports are tried. If every one accepted a connection, null is
		// returned.
		int tries = 100; // number of tries to find an unused port
		boolean free = true;
		Integer port = null;
		do {
			// nextInt(20000) gives 0..19999, so the port is in 10000..29999.
			int rnd = new Random().nextInt(20000) + 10000;
			Socket s;
			try {
				// A successful connection means something listens on the port. Any failure to
				// connect counts as free, an unknown host included. The port can still be taken
				// before the caller uses it.
				s = new Socket(hostName, rnd);
				s.close();
				free = false;
			} catch (Exception e) {
				free = true;
				port = rnd;
			}
			tries--;
		} while (!free && tries != 0);
		return port;
	}

	/**
	 * Prefixes paths under /local/ or /opt/ with the NFS path of this host
	 * 
	 * @param path
	 * @return
	 */
	public static String correctCdPath(String path) {
		String correctPath = path;
		// On host h1, /opt/app becomes /nfs/h1/opt/app. Other paths, and any path when the host
		// name cannot be found, are returned unchanged.
		if (path.startsWith("/local/") || path.startsWith("/opt/")) {
			String hostname;
			try {
				hostname = InetAddress.getLocalHost().getHostName();
				correctPath = File.separator + "nfs" + File.separator + hostname
						+ path;
			} catch (UnknownHostException e) {
				LOGGER.error("Error trying to determine hostname");
			}
		}
		return correctPath;
	}

	/**
	 * Utility method to create an error dialog.
	 * 
	 * @param title
	 * @param text
	 */
	public static void createErrDialog(final String title, final String text) {
		// syncExec blocks the calling thread until the user closes the dialog, so this may be
		// called from any thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox dialog = new MessageBox(Display.getDefault()
						.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				dialog.setText(title);
				dialog.setMessage(text);
				// open dialog and await user selection
				dialog.open();
			}
		});
	}

	/**
	 * Utility method to print line to the fesa console
	 * 
	 * @param line
	 */
	public static void printlnToFesaConsole(String line) {
		MessageConsole console = null;
		for (IConsole i : ConsolePlugin.getDefault().getConsoleManager()
				.getConsoles()) {
			// The console is found by its name. If no console called "FESA Console" is registered,
			// the line is dropped. A stream is opened and closed for each line.
			if (i.getName().equals("FESA Console")) {
				console = (MessageConsole) i;
				break;
			}
		}

		if (console != null) {
			try {
				IOConsoleOutputStream os = console.newOutputStream();
				os.write(line + "\n");
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remove all problem markers from the workspace
	 */
	public static void clearEclipseProblemsView() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		try {
			// true also removes subtypes of problem markers. Problem markers of every project are
			// removed, whichever builder created them.
			workspaceRoot.deleteMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE);
			LOGGER.info("All problem markers removed from workspace. To adjust this feature see FESA preferences.");
		} catch (CoreException e) {
			LOGGER.error("Could not delete problem markers in workspace.");
		}
	}
	
    public static void printValidationResultsToConsole(List<FesaDocumentError> issues) {
    	// Issues go to the logger, not to the FESA console, one line each as "<level>: <message>".
    	if (issues.isEmpty())
    		return;  // nothing to print
    	
    	for(FesaDocumentError issue: issues){
    		FesaDocumentError.ErrorLevel level = issue.level;
    		LOGGER.info(level.toString() + ": " + issue.message);
    	}
    }

}
