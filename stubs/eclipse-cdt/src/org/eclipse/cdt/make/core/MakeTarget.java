// Stand-in for Eclipse CDT (org.eclipse.cdt.make.core): a make target whose build runs GNU make in its project.
package org.eclipse.cdt.make.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MakeTarget implements IMakeTarget {

    private static final Logger LOGGER = LoggerFactory.getLogger(MakeTarget.class);

    /** The problem markers of the builds */
    private static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem";

    /** A message of the compiler: file:line[:column]: [fatal ]error|warning: text */
    private static final Pattern COMPILER_MESSAGE =
            Pattern.compile("^(.+?):(\\d+):(?:\\d+:)?\\s*(?:fatal )?(error|warning):\\s*(.*)$");

    private final MakeTargetManager manager;
    private final IProject project;
    private final String name;
    final Map<String, String> attributes = new HashMap<>();

    MakeTarget(final MakeTargetManager manager, final IProject project, final String name) {
        this.manager = manager;
        this.project = project;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setBuildAttribute(final String attribute, final String value) throws CoreException {
        attributes.put(attribute, value);
        if (manager.isAdded(this)) {
            manager.save(project);
        }
    }

    @Override
    public String getBuildAttribute(final String attribute, final String defaultValue) {
        String value = attributes.get(attribute);
        return value == null ? defaultValue : value;
    }

    /**
     * Unlike CDT, which hands the target to the project's make builder, this stub starts make
     * itself in the project folder and marks problems from its output with one pattern instead of
     * CDT's error parsers.
     */
    @Override
    public void build(final IProgressMonitor monitor) throws CoreException {
        File directory = project.getLocation().toFile();
        List<String> command = new ArrayList<>();
        // The build command attribute is never read, so the program run is always make.
        command.add("make");
        String arguments = getBuildAttribute(BUILD_ARGUMENTS, "").trim();
        if (!arguments.isEmpty()) {
            command.addAll(Arrays.asList(arguments.split("\\s+")));
        }
        command.add(getBuildAttribute(BUILD_TARGET, ""));
        project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
        LOGGER.info("{}: {}", project.getName(), String.join(" ", command));
        try {
            Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = output.readLine()) != null) {
                    if (monitor != null && monitor.isCanceled()) {
                        process.destroy();
                        throw new OperationCanceledException();
                    }
                    LOGGER.info(line);
                    markCompilerMessage(directory, line);
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                mark(project, -1, IMarker.SEVERITY_ERROR,
                        String.join(" ", command) + " failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            throw MakeTargetManager.error("Could not run make in " + directory, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationCanceledException();
        } finally {
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
    }

    private void markCompilerMessage(final File directory, final String line) throws CoreException {
        Matcher m = COMPILER_MESSAGE.matcher(line);
        if (m.matches()) {
            File file = new File(m.group(1));
            if (!file.isAbsolute()) {
                file = new File(directory, m.group(1));
            }
            IResource resource = project.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getPath()));
            if (resource == null || !resource.exists()) {
                resource = project;
            }
            int severity = "error".equals(m.group(3)) ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
            mark(resource, Integer.parseInt(m.group(2)), severity, m.group(4));
        }
    }

    private static void mark(final IResource resource, final int lineNumber, final int severity, final String message)
            throws CoreException {
        IMarker marker = resource.createMarker(PROBLEM_MARKER);
        marker.setAttribute(IMarker.MESSAGE, message);
        marker.setAttribute(IMarker.SEVERITY, severity);
        if (lineNumber > 0) {
            marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
        }
    }
}
