package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

import jlibs.core.lang.StringUtil;

/**
 * Access to resources from FESA environment (FESA home). Injected with values from property
 * file
 *
 */
public class ResourceLocator {

    public enum ResourceType {
        XML, PYTHON, NONE;
    }

    /**
     * Comma-separated root directories in search order. Every resource lookup splits this string
     * again, so changes made by the local-location methods take effect at once.
     */
    private String baseResourcesLocations;
    private String cpuLocations;
    private String migrationLocation;
    private String configLocation;
    private String graphLocation;
    private String beanLocation;
    private String frameworkLocation;
    private String modelCoreLocation;
    private String modelLocation;
    private String codegenCoreLocation;
    private String codegenLocation;
    private String codegenCoreStandaloneLocation;
    private String codegenStandaloneLocation;
    private String pluginLibLocation;
    private String designClassSchema;
    private String deployUnitSchema;
    private String documentationClassSchema;
    /**
     * Filled by the template setters through split(","), so entries are kept exactly as written,
     * including any spaces.
     */
    private String[] designClassTemplates;
    private String[] deployUnitTemplates;
    private String[] documentationClassTemplates;
    private String pluginLib;
    private String pythonGeneratorContext;
    /**
     * Records whether the first entry of baseResourcesLocations was added by
     * setLocalBaseResourcesLocation, which is what allows it to be removed later.
     */
    private boolean hasLocalBaseResourcesLocation = false;

    private static ResourceLocator instance;

    protected ResourceLocator() {
    }

    /**
     * Caches the first instance obtained from ServiceLocator, and later calls return that same
     * object.
     */
    public static ResourceLocator getInstance() {
        if (instance == null) {
            instance = ServiceLocator.getService(ResourceLocator.class);
        }
        return instance;
    }

    public void setBaseResourcesLocations(String baseResourcesLocations) {
        this.baseResourcesLocations = baseResourcesLocations;
    }


    public void setCpuLocations(String cpuLocations) {
        this.cpuLocations = cpuLocations;
    }


    public void setMigrationLocation(String migrationLocation) {
        this.migrationLocation = migrationLocation;
    }

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }

    public void setGraphLocation(String graphLocation) {
        this.graphLocation = graphLocation;
    }

    public void setBeanLocation(String beanLocation) {
        this.beanLocation = beanLocation;
    }

    public void setFrameworkLocation(String frameworkLocation) {
        this.frameworkLocation = frameworkLocation;
    }

    public void setModelCoreLocation(String modelCoreLocation) {
        this.modelCoreLocation = modelCoreLocation;
    }


    public void setModelLocation(String modelLocation) {
        this.modelLocation = modelLocation;
    }

    public void setCodegenCoreLocation(String codegenCoreLocation) {
        this.codegenCoreLocation = codegenCoreLocation;
    }

    public void setCodegenLocation(String codegenLocation) {
        this.codegenLocation = codegenLocation;
    }

    public void setCodegenCoreStandaloneLocation(String codegenCoreStandaloneLocation) {
        this.codegenCoreStandaloneLocation = codegenCoreStandaloneLocation;
    }

    public void setCodegenStandaloneLocation(String codegenStandaloneLocation) {
        this.codegenStandaloneLocation = codegenStandaloneLocation;
    }

    public void setPluginLibLocation(String pluginLibLocation) {
        this.pluginLibLocation = pluginLibLocation;
    }

    public void setDesignClassSchema(String designClassSchema) {
        this.designClassSchema = designClassSchema;
    }

    public void setDeployUnitSchema(String deployUnitSchema) {
        this.deployUnitSchema = deployUnitSchema;
    }

    public void setDocumentationClassSchema(String documentationClassSchema) {
        this.documentationClassSchema = documentationClassSchema;
    }

    public void setPluginLib(String pluginLib) {
        this.pluginLib = pluginLib;
    }

    public void setDesignClassTemplates(String designClassTemplates) {
        this.designClassTemplates = designClassTemplates.split(",");
    }

    public void setDeployUnitTemplates(String deployUnitTemplates) {
        this.deployUnitTemplates = deployUnitTemplates.split(",");
    }

    public void setDocumentationClassTemplates(String documentationClassTemplates) {
        this.documentationClassTemplates = documentationClassTemplates.split(",");
    }

    public void setPythonGeneratorContext(String pythonGeneratorContext) {
        this.pythonGeneratorContext = pythonGeneratorContext;
    }

    /**
     * Splits the current list on every call, so the result reflects any local root added or
     * removed before the call.
     */
    public String[] getBaseResourcesLocationList() {
        return baseResourcesLocations.split(",");
    }

    /**
     * Keeps at most one local root. For example, with "a,b", setting L gives "L,a,b", and then
     * setting M first strips L and gives "M,a,b".
     */
    public void setLocalBaseResourcesLocation(String localBaseResourcesLocation) {
        // if already exists remove first
        if (hasLocalBaseResourcesLocation) {
            removeLocalBaseResourcesLocation();
        }
        baseResourcesLocations = localBaseResourcesLocation + "," + baseResourcesLocations;
        hasLocalBaseResourcesLocation = true;
    }

    /**
     * Drops everything up to and including the first comma. With "L,a,b" this leaves "a,b"; when
     * the flag is false, the list is left as it is.
     */
    public void removeLocalBaseResourcesLocation() {
        if (hasLocalBaseResourcesLocation) {
            baseResourcesLocations = baseResourcesLocations.substring(baseResourcesLocations.indexOf(',') + 1);
            hasLocalBaseResourcesLocation = false;
        }
    }

    public boolean hasLocalBaseResourcesLocation() {
        return hasLocalBaseResourcesLocation;
    }

    /**
     * The local root is always the first list entry while the flag is set, and the method returns
     * null otherwise.
     */
    public String getLocalBaseResourcesLocation() {
        if (hasLocalBaseResourcesLocation) {
            return getBaseResourcesLocationList()[0];
        }
        return null;
    }

    /**
     * Resolves frameworkLocation against the roots, returning the first root that has it, and
     * throws FesaException if none does.
     */
    public String getFrameworkLocation() throws FesaException {
        return getResource(frameworkLocation).getPath();
    }

    public List<File> getAllFrameworkLocations() {
        return getAllResources(frameworkLocation);
    }

    /**
     * cpuLocations is used as a format string with the CPU name substituted, and frameworkLocation
     * is resolved under the resulting directory rather than under the base roots. The failure is
     * rethrown with only the CPU in the message.
     */
    public File getCpuFrameworkLocation(String cpu) throws FesaException {
        String base = String.format(cpuLocations, cpu);
        File file = new File(base, frameworkLocation);
        try {
            return checkFileExists(file);
        }
        catch (FesaException e) {
            throw new FesaException("Resource not found for CPU: " + cpu);
        }
    }

    public List<File> getAllCodegenCoreStandaloneLocations() {
        return getAllResources(codegenCoreStandaloneLocation);
    }

    public List<File> getAllCodegenStandaloneLocations() {
        return getAllResources(codegenStandaloneLocation);
    }

    /*************************************************************************
     * GENERIC LOCATION HELPER FUNCTIONS *
     *************************************************************************/

    public File getResource(String resourcePath) throws FesaException {
        // The explicit array sends the call to the varargs overload. Passing the bare String would
        // select this one-argument method again and recurse.
        return getResource(new String[]{resourcePath});
    }

    public File getMigrationResource(String resourcePath) throws FesaException {
        return getResource(migrationLocation, resourcePath);
    }

    public File getConfigurationResource(String resourcePath) throws FesaException {
        return getResource(configLocation, resourcePath);
    }

    public File getGraphResource(String resourcePath) throws FesaException {
        return getResource(graphLocation, resourcePath);
    }

    public File getBeanResource(String resourcepath) throws FesaException {
        return getResource(beanLocation, resourcepath);
    }

    public File getFrameworkResource(String resourcePath) throws FesaException {
        return getResource(frameworkLocation, resourcePath);
    }

    /**
     * Example: with frameworkLocation "fw", a version printing as V and type XML, the path is
     * fw/V/xml/<resourcePath>. NONE adds an empty segment, so the joined path has a doubled
     * separator, which java.io.File collapses.
     */
    public File getFrameworkResource(String resourcePath, Version fesaVersion, ResourceType resourceType) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), getDirectory(resourceType), resourcePath);
    }

    public File getModelCoreResource(String resourcePath, Version fesaVersion, ResourceType resourceType) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelCoreLocation, getDirectory(resourceType), resourcePath);
    }

    public File getModelResource(String resourcePath, Version fesaVersion, ResourceType resourceType) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(resourceType), resourcePath);
    }

    public File getCodegenCoreResource(String resourcePath, Version fesaVersion, ResourceType resourceType) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), codegenCoreLocation, getDirectory(resourceType), resourcePath);
    }

    public File getCodegenResource(String resourcePath, Version fesaVersion, ResourceType resourceType) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), codegenLocation, getDirectory(resourceType), resourcePath);
    }

    public File getCodegenCoreStandaloneResource(String resourcePath, String codegenStandaloneVersion) throws FesaException {
        return getResource(codegenCoreStandaloneLocation, codegenStandaloneVersion, resourcePath);
    }

    public File getCodegenCoreStandaloneResource(String resourcePath, Version codegenStandaloneVersion, ResourceType resourceType) throws FesaException {
        return getResource(codegenCoreStandaloneLocation, codegenStandaloneVersion.toString(), getDirectory(resourceType), resourcePath);
    }

    public File getCodegenStandaloneResource(String resourcePath, String codegenStandaloneVersion) throws FesaException {
        return getResource(codegenStandaloneLocation, codegenStandaloneVersion, resourcePath);
    }

    public File getCodegenStandaloneResource(String resourcePath, Version codegenStandaloneVersion, ResourceType resourceType) throws FesaException {
        return getResource(codegenStandaloneLocation, codegenStandaloneVersion.toString(), getDirectory(resourceType), resourcePath);
    }


    /*************************************************************************
     * DOCUMENT SPECIFIC LOCATION HELPER FUNCTIONS *
     *************************************************************************/

    public File getDesignClassSchema(Version fesaVersion) throws FesaException {
        // The three schema getters differ only in the configured file name placed under
        // <framework>/<version>/<model>/xml.
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), designClassSchema);
    }

    public File getDeployUnitSchema(Version fesaVersion) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), deployUnitSchema);
    }

    public File getDocumentationClassSchema(Version fesaVersion) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), documentationClassSchema);
    }

    /**
     * Tries each configured template name under <framework>/<version>/<model>/xml and keeps those
     * that exist. Missing ones are skipped, and an exception is thrown only when none of them is
     * found.
     */
    public List<FesaDocument> getDesignClassTemplates(Version fesaVersion) throws FesaException {
        List<FesaDocument> templates = new ArrayList<>(designClassTemplates.length);
        for (String template : designClassTemplates) {
            try {
                File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            }
            catch (FesaException e) {
                // nop, file was not found
            }
        }
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any design class template for version :" + fesaVersion);
        }
        return templates;
    }

    /**
     * Same lookup as the design templates, but over the deploy-unit template names.
     */
    public List<FesaDocument> getDeployUnitTemplates(Version fesaVersion) throws FesaException {
        List<FesaDocument> templates = new ArrayList<>(deployUnitTemplates.length);
        for (String template : deployUnitTemplates) {
            try {
                File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            }
            catch (FesaException e) {
                // nop, file was not found
            }
        }
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any deploy unit template for version :" + fesaVersion);
        }
        return templates;
    }

    /**
     * Same lookup again, over the documentation template names.
     */
    public List<FesaDocument> getDocumentationClassTemplates(Version fesaVersion) throws FesaException {
        List<FesaDocument> templates = new ArrayList<>(documentationClassTemplates.length);
        for (String template : documentationClassTemplates) {
            try {
                File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            }
            catch (FesaException e) {
                // nop, file was not found
            }
        }
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any documentation class template for version :" + fesaVersion);
        }
        return templates;
    }

    /**
     * Resolves <framework>/<version>/<pluginLibLocation>/<pluginLib> against the roots.
     */
    public File getPluginLib(Version fesaVersion) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), pluginLibLocation, pluginLib);
    }

    public String getPythonGeneratorContext() {
        return pythonGeneratorContext;
    }

    /************************************** PROTECTED MEMBERS **********************************************/

    protected File getResource(String... resourcePaths) throws FesaException {
        // Joins the segments with the platform separator and tries each root in list order, so a
        // local root put first shadows the same path in the installed roots.
        String resourcePath = StringUtil.join(resourcePaths, File.separator);
        String[] locations = baseResourcesLocations.split(",");
        for (String base : locations) {
            File file = new File(base, resourcePath);
            try {
                return checkFileExists(file);
            }
            catch (FesaException e) {
                // skip, file was not found
            }
        }
        throw new FesaException("Resource not found: " + resourcePath);
    }

    /**
     * Unlike getResource, this collects the match under every root in list order. It returns an
     * empty list rather than throwing when nothing exists.
     */
    protected List<File> getAllResources(String... resourcePaths) {
        String[] bases = baseResourcesLocations.split(",");
        List<File> resources = new ArrayList<>(bases.length);
        String resourcePath = StringUtil.join(resourcePaths, File.separator);
        for (String base : bases) {
            File file = new File(base, resourcePath);
            try {
                resources.add(checkFileExists(file));
            }
            catch (FesaException e) {
                // ignore this file
            }
        }
        return resources;
    }

    /**
     * Maps a resource type to its subfolder name, with NONE becoming an empty segment.
     */
    protected String getDirectory(ResourceType resourceType) {
        switch (resourceType) {
        case XML:
            return "xml";
        case PYTHON:
            return "py";
        default:
            return "";
        }
    }

    /**
     * Returns the existing file as an absolute real path. Symlinks in the path are kept rather
     * than resolved, and the method throws when the file does not exist.
     */
    protected File checkFileExists(File file) throws FesaException {
        if (file.exists()) {
            try {
                // without following links, so that a FESA version linked to another one keeps its own paths
                return file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toFile();
            }
            catch (IOException e) {
                // ignore
            }
            // Reached only when toRealPath fails, in which case the unresolved file is returned as
            // given.
            return file;
        }
        throw new FesaException("Resource not found: " + file.getAbsolutePath());
    }

}
