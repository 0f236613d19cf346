// Stand-in for Eclipse CDT (org.eclipse.cdt.make.core): keeps the make targets of each project in its .cproject file.
package org.eclipse.cdt.make.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MakeTargetManager implements IMakeTargetManager {

    static final String PLUGIN_ID = "org.eclipse.cdt.make.core";

    private static final String SETTINGS_FILE = ".cproject";
    private static final String MODULE_ID = "org.eclipse.cdt.make.core.buildtargets";

    /**
     * Targets are kept per project, not per container, so every container of a project sees all of
     * its targets, unlike CDT, which files each target under its container; save writes an empty
     * path for each.
     */
    private final Map<IProject, List<MakeTarget>> targets = new HashMap<>();

    @Override
    public IMakeTarget createTarget(final IProject project, final String name, final String targetBuilderID) {
        // The builder ID is ignored here, unlike CDT, whose targets keep it.
        return new MakeTarget(this, project, name);
    }

    @Override
    public synchronized void addTarget(final IContainer container, final IMakeTarget target) throws CoreException {
        // A target with the same name silently replaces the old one here, where CDT throws a
        // CoreException because the target already exists.
        List<MakeTarget> projectTargets = load(container.getProject());
        IMakeTarget existing = findTarget(container, target.getName());
        projectTargets.remove(existing);
        projectTargets.add((MakeTarget) target);
        save(container.getProject());
    }

    @Override
    public synchronized void removeTarget(final IMakeTarget target) throws CoreException {
        load(target.getProject()).remove(target);
        save(target.getProject());
    }

    @Override
    public synchronized IMakeTarget[] getTargets(final IContainer container) throws CoreException {
        return load(container.getProject()).toArray(new IMakeTarget[0]);
    }

    @Override
    public synchronized IMakeTarget findTarget(final IContainer container, final String name) throws CoreException {
        for (MakeTarget target : load(container.getProject())) {
            if (target.getName().equals(name)) {
                return target;
            }
        }
        return null;
    }

    boolean isAdded(final MakeTarget target) {
        List<MakeTarget> projectTargets = targets.get(target.getProject());
        return projectTargets != null && projectTargets.contains(target);
    }

    private List<MakeTarget> load(final IProject project) throws CoreException {
        List<MakeTarget> projectTargets = targets.get(project);
        if (projectTargets == null) {
            projectTargets = new ArrayList<>();
            IFile settings = project.getFile(SETTINGS_FILE);
            if (settings.exists()) {
                NodeList nodes = readSettings(settings).getElementsByTagName("target");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element node = (Element) nodes.item(i);
                    MakeTarget target = new MakeTarget(this, project, node.getAttribute("name"));
                    target.attributes.put(IMakeTarget.BUILD_TARGET, text(node, "buildTarget"));
                    target.attributes.put(IMakeTarget.BUILD_ARGUMENTS, text(node, "buildArguments"));
                    projectTargets.add(target);
                }
            }
            targets.put(project, projectTargets);
        }
        return projectTargets;
    }

    synchronized void save(final IProject project) throws CoreException {
        IFile settings = project.getFile(SETTINGS_FILE);
        Document document = settings.exists() ? readSettings(settings) : newSettings();
        Element root = document.getDocumentElement();
        NodeList modules = root.getElementsByTagName("storageModule");
        for (int i = modules.getLength() - 1; i >= 0; i--) {
            Element module = (Element) modules.item(i);
            if (MODULE_ID.equals(module.getAttribute("moduleId"))) {
                root.removeChild(module);
            }
        }
        Element module = document.createElement("storageModule");
        module.setAttribute("moduleId", MODULE_ID);
        Element buildTargets = document.createElement("buildTargets");
        module.appendChild(buildTargets);
        for (MakeTarget target : targets.get(project)) {
            Element node = document.createElement("target");
            node.setAttribute("name", target.getName());
            node.setAttribute("path", "");
            addText(node, "buildArguments", target.getBuildAttribute(IMakeTarget.BUILD_ARGUMENTS, ""));
            addText(node, "buildTarget", target.getBuildAttribute(IMakeTarget.BUILD_TARGET, ""));
            buildTargets.appendChild(node);
        }
        root.appendChild(module);
        InputStream content = new ByteArrayInputStream(serialize(document));
        if (settings.exists()) {
            settings.setContents(content, IResource.FORCE, null);
        } else {
            settings.create(content, IResource.FORCE, null);
        }
    }

    private static String text(final Element parent, final String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static void addText(final Element parent, final String tag, final String text) {
        Node node = parent.getOwnerDocument().createElement(tag);
        node.setTextContent(text);
        parent.appendChild(node);
    }

    private static Document readSettings(final IFile settings) throws CoreException {
        try (InputStream in = settings.getContents(true)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw error("Could not read " + settings.getFullPath(), e);
        }
    }

    private static Document newSettings() throws CoreException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("cproject"));
            return document;
        } catch (Exception e) {
            throw error("Could not create the project settings", e);
        }
    }

    private static byte[] serialize(final Document document) throws CoreException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw error("Could not write the project settings", e);
        }
    }

    static CoreException error(final String message, final Throwable cause) {
        return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
    }
}
