/*
 * Runs shell commands (install, chgrp, ln, unlink, chmod) through Runtime.exec to create
 * directories, copy files and manage links and permissions, and reads FESA documents to find
 * deploy units, states and instance files. Most command helpers follow one pattern: default
 * LabParameters.INSTALL_COMMAND when it is null, start two ParallelStream readers on the process
 * output and error streams, wait for exit, and treat a nonzero exit code as failure. The shared
 * state is the static LabParameters.INSTALL_COMMAND, which whichever helper runs first may set.
 * State lookups chain from determineFESADocumentState to determineFESADUState to
 * getDeployUnitForInstance.
 */
package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.errorreporting.AutomaticErrorReportProduction;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);

	/**
	 * Used only by isAdmin, so it must be set through setCredentialProvider before isAdmin is
	 * called.
	 */
	private CredentialProvider credentialProvider;

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/**
	 * Runs "<install command> -p from to", so the configured mode and group flags come before -p.
	 * Any failure is logged with a group-membership hint and rethrown; a nonzero exit becomes a
	 * plain Exception with no message.
	 */
	public static void copyFile(String from, String to) throws Exception {
		// The default is written into the shared static, so later helpers see the same command.
		if (LabParameters.INSTALL_COMMAND == null)
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		String deliverCommand = LabParameters.INSTALL_COMMAND;
		try {
			LOGGER.info("{} {} {}.", deliverCommand, from, to);
			// Runtime.exec(String) splits the command on whitespace, so paths must not contain
			// spaces.
			Process cp = Runtime.getRuntime().exec((deliverCommand + " -p " + from + " " + to));
			// Both streams are drained on their own threads so the child cannot block on a full
			// pipe before waitFor returns.
			ParallelStream output = new ParallelStream(cp.getInputStream());
			ParallelStream errors = new ParallelStream(cp.getErrorStream());
			output.start();
			errors.start();
			cp.waitFor();
			if (cp.exitValue() != 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy {} to {}.", from, to);
			LOGGER.info("Please make sure you are a member of Linux user group {}", LabParameters.INSTALL_GROUP);
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw e;
		}
	}

	/**
	 * Creates the directory only if it is missing, using install -d with mode 775. The exit code
	 * is not checked, so the returned File may not exist.
	 */
	public static File createDirectory(String path) throws IOException, InterruptedException {
		if (LabParameters.INSTALL_COMMAND == null)
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		String deliverCommand = LabParameters.INSTALL_COMMAND;
		// Only the literal "664" is swapped, e.g. "install -m 664 -g fesa" becomes "install -m 775
		// -g fesa"; a command with another mode keeps that mode.
		deliverCommand = deliverCommand.replace("664", "775");
		File d = new File(path);
		if (!d.exists()) {
			String cmd = "";
			cmd = deliverCommand + " -d " + path;
			LOGGER.info("Create directory {}", d);
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			dsc.waitFor();
		} else {
			LOGGER.info("Directory {} already exists.", path);
		}
		return d;
	}

	/**
	 * Builds each path prefix with File.mkdir and ignores its result. Every path is rooted at the
	 * filesystem root, even a relative one: "a/b" creates "/a" and then "/a/b".
	 */
	public static File createDirectoryRecursively(String path) {
		if (path == null) {
			LOGGER.error("No path given.");
			return null;
		}
		// For "/a/b" the split gives "", "a", "b"; the empty first segment leaves tmp as "/", and
		// java.io.File normalizes the doubled separators in later prefixes such as "//a".
		String[] paths = path.split(File.separator);
		String tmp = File.separator;
		for (String segment : paths) {
			tmp = tmp + segment;
			File d = new File(tmp);
			if (!d.exists()) {
				d.mkdir();
			}
			tmp = tmp + File.separator;
		}
		LOGGER.trace("Directory {} created.", path);
		return new File(tmp);
	}

	/**
	 * Uses install -d, which creates missing parents too. It returns null on any caught failure.
	 */
	public static File createDirectoryRecursively2(String path) {
		if (path == null) {
			LOGGER.error("No path given.");
			return null;
		}
		if (LabParameters.INSTALL_COMMAND == null)
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		try {
			String installCmd = LabParameters.INSTALL_COMMAND + " -d " + path;
			// The command must contain "-m" followed by at least four characters; otherwise
			// substring throws StringIndexOutOfBoundsException, which this catch does not cover.
			int indexMode = installCmd.indexOf("-m");
			// Replaces the six characters starting at "-m", e.g. "-m 644", with "-m 775", so any
			// three-digit mode becomes 775.
			installCmd = installCmd.replace(installCmd.substring(indexMode, indexMode + 6), "-m 775");
			installCmd = installCmd.replace("664", "775");
			LOGGER.trace(installCmd);
			Process cp = Runtime.getRuntime().exec(installCmd);
			ParallelStream output = new ParallelStream(cp.getInputStream());
			ParallelStream errors = new ParallelStream(cp.getErrorStream());
			output.start();
			errors.start();
			cp.waitFor();
			if (cp.exitValue() != 0) {
				// Waits for the error reader to finish so its text is complete before it becomes
				// the exception message.
				errors.join();
				throw new FesaException(errors.getText());
			}
			LOGGER.trace("Directory {} created.", path);
			return new File(path);
		} catch (IOException | InterruptedException | FesaException e) {
			// An install message about owner and permissions also triggers an automatic error
			// report.
			if (e instanceof Exception
					&& e.getMessage().contains("install: cannot change owner and permissions of")) {
				AutomaticErrorReportProduction
						.report("Directory " + path + " could not be created. Missing appropriate rights.");
			}
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Copies the files one process at a time and stops at the first nonzero exit; files copied
	 * before the failure stay in place.
	 */
	public static void copyFiles(File[] files, File directory) throws FesaException {
		try {
			if (LabParameters.INSTALL_COMMAND == null)
				LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
			String deliverCommand = LabParameters.INSTALL_COMMAND;

			for (File file : files) {
				String cmd = deliverCommand + " -p " + file.getAbsolutePath() + " " + directory.getAbsolutePath();
				LOGGER.info(cmd);
				Process cp = Runtime.getRuntime().exec(cmd);
				ParallelStream output = new ParallelStream(cp.getInputStream());
				ParallelStream errors = new ParallelStream(cp.getErrorStream());
				output.start();
				errors.start();
				cp.waitFor();
				if (cp.exitValue() != 0) {
					throw new FesaException();
				}
			}
		} catch (IllegalThreadStateException e) {
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw new FesaException("Exception during delivery");
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
			LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
			showMessage("Please make sure you are a member of Linux user group 'fesa'.", "Hint", "Info");
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Works like copyFiles, but with a trailing separator on the destination and the exit code in
	 * the error message, and without the dialog.
	 */
	public static void copyFilesRecursively(File[] files, File directory) throws FesaException {
		try {
			if (LabParameters.INSTALL_COMMAND == null)
				LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
			String deliverCommand = LabParameters.INSTALL_COMMAND;
			for (File file : files) {
				String cmd = deliverCommand + " -p " + file.getAbsolutePath() + " " + directory.getAbsolutePath()
						+ File.separator;
				LOGGER.info(cmd);
				Process cp = Runtime.getRuntime().exec(cmd);
				ParallelStream output = new ParallelStream(cp.getInputStream());
				ParallelStream errors = new ParallelStream(cp.getErrorStream());
				output.start();
				errors.start();
				cp.waitFor();
				if (cp.exitValue() != 0) {
					throw new FesaException("Command exited with error code " + cp.exitValue());
				}
			}
		} catch (IllegalThreadStateException e) {
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw new FesaException("Exception during delivery");
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Shows a Swing message dialog.
	 *
	 * @param message the message to display
	 * @param title   the title bar string
	 * @param state   can be "Plain", "Info", "Question", "Error", "Cancel"
	 */
	public static void showMessage(String message, String title, String state) {
		// A null message shows nothing. A null state with a non-null message makes the switch
		// throw NullPointerException, and an unknown state returns without a dialog.
		if (message != null) {
			switch (state) {
			case "Plain":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
				break;
			case "Info":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
				break;
			case "Question":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
				break;
			case "Cancel":
				// CANCEL_OPTION has the value 2, the same as WARNING_MESSAGE, so this dialog shows
				// the warning icon.
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.CANCEL_OPTION);
				break;
			case "Error":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Changes the group of the given directory with chgrp, optionally including
	 * all its contents. Does nothing on operating systems other than Linux.
	 *
	 * @throws FesaException
	 */
	public static void changeGroupTo(File directory, String group, boolean subfolders) throws FesaException {
		String os = System.getProperty("os.name");
		// Requires an exact match of the os.name value.
		if (os.equals("Linux")) {
			if (directory != null && directory.exists()) {
				try {
					String command = "";
					if (!subfolders) {
						command = "chgrp " + group + " " + directory.getAbsolutePath(); // only the directory itself
					} else {
						command = "chgrp -R " + group + " " + directory.getAbsolutePath(); // all subdirectories and files
					}
					if (!command.isEmpty()) {
						// The process is started without waiting or reading its streams, so the
						// group change may still be running when this returns, and its exit status
						// is never seen.
						Runtime.getRuntime().exec(command);
					}
				} catch (IOException e) {
					throw new FesaException("changeGroupTo " + group + " " + e.getMessage());
				}
			} else {
				throw new FesaException("Directory " + (directory == null ? null : directory.getAbsolutePath())
						+ " does not exist.");
			}
		}
	}

	/**
	 * Nothing runs if the link path already exists. A nonzero exit from ln is only logged.
	 */
	public static void createSymbolicLink(String directory, String concreteFile, String symbolicLink)
			throws IOException, InterruptedException {
		File f = new File(directory + File.separator + symbolicLink);
		if (!f.exists()) {
			String cmd = "";
			// With an empty directory the link name is passed to ln as given, so it resolves
			// against the working directory.
			if (directory.isEmpty()) {
				cmd = "ln -s " + concreteFile + " " + symbolicLink;
			} else {
				cmd = "ln -s " + concreteFile + " " + directory + File.separator + symbolicLink;
			}
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error creating symbolic link in {}.", directory);
			}
		}
	}

	public static void removeSymbolicLink(String directory, String symbolicLink)
			throws IOException, InterruptedException {
		File f = new File(directory + File.separator + symbolicLink);
		// File.exists follows the link, so a link whose target is gone counts as absent and is
		// left in place.
		if (f.exists()) {
			String cmd = "";
			cmd = "unlink " + f.getAbsolutePath();
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error removing symbolic link {} in {}.", symbolicLink, directory);
			}
		}
	}

	/**
	 * The arguments go to chmod verbatim, e.g. "+x" or "755". The process is not waited for, and a
	 * missing path is skipped silently.
	 */
	public static void makeFileExecutable(String path, String arguments) {
		File f = new File(path);
		if (f.exists()) {
			try {
				Runtime.getRuntime().exec("chmod " + arguments + " " + path);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public boolean isAdmin() {
		boolean isAdmin = false;
		// A FesaException is logged and yields false.
		try {
			isAdmin = (credentialProvider.isAdmin());
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return isAdmin;
	}

	public void editFECversionsTextFile(FesaDocument fesaDocument, String cpu, String fec) throws FesaException {
		FesaEntity entity = fesaDocument.read();
		// The document must hold a deploy unit; any other entity fails this cast with
		// ClassCastException.
		DeployUnit deployUnit = (DeployUnit) entity;
		DeployUnitHeader deployUnitHeader = (DeployUnitHeader) (Object) deployUnit.getHeader();
		String installationFolderOnNFS = "/common/export/fesa/local" + File.separator + fec;
		try {
			File versionsFile = new File(installationFolderOnNFS + File.separator + "FESA_software.versions");
			if (!versionsFile.exists()) {
				// If the FEC folder does not exist, createNewFile throws IOException, which is
				// logged below and leaves the file unchanged.
				versionsFile.createNewFile();
				Thread.sleep(500);
			}
			if (versionsFile.exists()) {
				List<DesignClassHeader> classes = deployUnit.getClasses();
				String classNames = "";
				// A class "X" with version 1.2.3 adds "X (1.2.3), ", so the list keeps a trailing
				// comma.
				for (DesignClassHeader c : classes) {
					classNames += c.getName();
					classNames += " (";
					classNames += c.getMajorVersion();
					classNames += ".";
					classNames += c.getMinorVersion();
					classNames += ".";
					classNames += c.getTinyVersion();
					classNames += "), ";
				}
				LocalDateTime timePoint = LocalDateTime.now();
				// Each entry is a blank line, a timestamp and user line, a deploy-unit line, a
				// class line and a dashed separator.
				String data = "\n\n" + timePoint.toString() + " - " + System.getProperty("user.name");
				data += "\n\t" + deployUnit.getName() + " (" + deployUnit.getVersion().toString() + "), FESA FWK: "
						+ deployUnit.getFesaVersion().toString() + ", " + deployUnitHeader.getState() + "";
				data += "\n\tincluded class(es): " + classNames + "\n-----------------------------------\n";

				// Write external text file
				FileWriter fileWriter = new FileWriter(versionsFile.getAbsolutePath(), true);
				BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
				bufferWriter.write(data);
				bufferWriter.close();
				LOGGER.info("File {} extended in {}.", versionsFile.getName(), versionsFile.getPath());
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Returns null when the document is not an instance or cannot be read. The returned
	 * deploy-unit document is only constructed here, not read.
	 */
	public static FesaDocument getDeployUnitForInstance(FesaDocument fesaDocument) {
		FesaDocument du = null;
		try {
			String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();
			FesaEntity entity = fesaDocument.read();
			if ((Object) entity instanceof InstantiationClass) {
				InstantiationClass instance = (InstantiationClass) (Object) entity;
				// For instance subsets the deploy-unit project is three levels above the subset's
				// project path, e.g. /a/b/c/d becomes /a.
				if (fesaDocument.getName().endsWith(".instancesubset")) {
					File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
					DUProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
				}
				// The result is "<project>/src/<deploy unit name>.deploy".
				String duPath = DUProjectPath + File.separator + "src" + File.separator + instance.getDeployUnitName()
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
	 * Defaults to "development" if the deploy unit cannot be read. A null document from
	 * getDeployUnitForInstance makes read throw NullPointerException, which this catch does not
	 * handle.
	 */
	public static String determineFESADUState(FesaDocument fesaDocument) {
		String state = "development";
		FesaDocument deployUnitDocument = getDeployUnitForInstance(fesaDocument);
		try {
			FesaEntity entity = deployUnitDocument.read();
			if (entity instanceof DeployUnit) {
				DeployUnit deployUnit = (DeployUnit) entity;
				// Takes the text of the state element from the deploy unit's XML.
				state = deployUnit.getSingleElement("//deploy-unit/information/state").getTextContent();
				LOGGER.info("State of deploy-unit {} for instance {}: {}", deployUnit.getName(),
						fesaDocument.getName(), state);
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return state;
	}

	/**
	 * Returns an empty string for other entity types and on any exception. Instances take their
	 * state from their deploy unit.
	 */
	public static String determineFESADocumentState(FesaDocument fesaDocument) {
		String state = "";
		try {
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof DesignClass) {
				DesignClass c = (DesignClass) entity;
				state = c.getHeader().getState();
			} else if (entity instanceof DeployUnit) {
				DeployUnit du = (DeployUnit) entity;
				state = du.getHeader().getState();
			} else if ((Object) entity instanceof InstantiationClass) {
				state = determineFESADUState(fesaDocument);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return state;
	}

	public static File getFECDirectory(String projectName, String fec) {
		File fecDirectory = null;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		try {
			if (project == null) {
				throw new FesaException("Unable to find project " + projectName);
			}
			// The path is "<workspace>/<project>/src/test/<fec>". The File is assigned before the
			// existence check, so a missing directory is logged but still returned.
			fecDirectory = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString() + File.separator
					+ projectName + File.separator + "src" + File.separator + "test" + File.separator + fec);
			if (!fecDirectory.exists()) {
				throw new FesaException("Could not find directory " + fec + " in " + projectName);
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return fecDirectory;
	}

	public static List<File> findInstanceFiles(File fec) {
		List<File> fileList = new ArrayList<>();
		// Matches names such as "DeviceData....instance" directly inside fec.
		File[] files = fec.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith("DeviceData") && name.endsWith(".instance")) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when fec is not a readable directory, which leaves an empty,
		// modifiable list. A found set comes back as a fixed-size Arrays.asList view.
		if (files != null) {
			fileList = Arrays.asList(files);
		}
		return fileList;
	}
}
