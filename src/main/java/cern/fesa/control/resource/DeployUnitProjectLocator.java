/*
 * Looks up the files of a deploy-unit project. Under src/test, each subdirectory is one FEC
 * folder, and it counts as a FEC with instances only when it holds <folder>Timing.xml. Instance
 * files are the .instance files directly inside such a folder. The deploy-unit document itself is
 * at <workspace>/<name>/src/<name>.deploy.
 */
package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeployUnitProjectLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitProjectLocator.class);


    /**
     * Flattens the .instance files of every FEC folder that has a timing file into one list,
     * losing which FEC each came from.
     */
    public static List<FesaDocument> getInstantiationClasses (File deployUnitProject) {

        List<FesaDocument> instances = new ArrayList<>();
        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");
        for (File testDir : FileUtils.listDirectories(testFolder)) {
            File timing = new File(testDir, testDir.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File file : FileUtils.listFiles(testDir)) {
                    if (file.getName().endsWith(".instance")) {
                        instances.add(new FesaDocument(file));
                    }
                }
            }
        }
        return instances;
    }


    /**
     * Same scan as getInstantiationClasses, but grouped by FEC folder name. A folder with a timing
     * file and no instances gets no map entry at all.
     */
    public static Map<String,List<FesaDocument>> getFecsInstances(File deployUnitProject) {

        Map<String,List<FesaDocument>> instances = new HashMap<>();
        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");
        for (File fecFolder : FileUtils.listDirectories(testFolder)) {
            File timing = new File(fecFolder, fecFolder.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File file : FileUtils.listFiles(fecFolder)) {
                    if (file.getName().endsWith(".instance")) {
                        List<FesaDocument> fecInstances = instances.get(fecFolder.getName());
                        if (fecInstances == null) {
                            fecInstances = new ArrayList<FesaDocument>();
                            instances.put(fecFolder.getName(),fecInstances);
                        }
                        fecInstances.add(new FesaDocument(file));
                    }
                }
            }
        }

        return instances;
    }


    /**
     * Returns null when the file is missing, unreadable, or of another version. Unlike the class
     * lookup, a version must be given because it is compared directly.
     */
    public static FesaDocument getLocalDeployUnit(File workspace, String deployUnitName, Version version) {
        String fileName = deployUnitName + ".deploy";
        FesaDocument local = new FesaDocument(workspace, deployUnitName + File.separator + "src" + File.separator + fileName);
        try {
            if (!local.exists() || !version.equals(local.read().getVersion())) {
                return null;
            }
            else {
                return local;
            }
        }
        catch (FesaException e) {
            LOGGER.debug("Could not read deploy-unit file {}", local);
            return null;
        }
    }

    /**
     * Lists every src/test subdirectory, with no timing-file check, so this can return more FECs
     * than getFecsInstances has keys.
     */
    public static List<File> getFECs(File deployUnitProject) {

        List<File> fecs = new ArrayList<>();
        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");
        for (File testDir : FileUtils.listDirectories(testFolder)) {
            fecs.add(new FesaDocument(testDir));
        }
        return fecs;
    }

}
