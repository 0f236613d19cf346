/*
 * Builds a zip archive for an external navigator program from an instance document, then starts
 * that program on it. prepare writes the archive and launch only checks that the file exists, so
 * prepare must run first. Both methods find the archive the same way: the fec directory is the
 * document's parent directory, and the archive is <fec dir>/<fec dir name>.zip. The program path
 * comes from setNavigatorLocation, which must be called before launch.
 */
package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNavigatorManager implements NavigatorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNavigatorManager.class);
    /**
     * Program path placed as-is at the start of the command line that launch builds.
     */
    protected String navigatorLocation;
    /**
     * Suffix that both prepare and launch use, so they resolve the same archive path.
     */
    protected static final String ZIP_EXTENSION = ".zip";

    public DefaultNavigatorManager() {
    }

    public void setNavigatorLocation(final String navigatorLocation) {
        this.navigatorLocation = navigatorLocation;
    }

    public File prepare(final FesaDocument fesaDocument) throws FesaException {
        LOGGER.debug("Preparing navigator zip file for {}", fesaDocument);
        final File fec = fesaDocument.getParentFile();
        // Workspace root, four directory levels above the fec directory. Each class design is
        // looked up beneath it as <className>/src/<className>.design.
        final File workspace = fec.getParentFile().getParentFile().getParentFile().getParentFile();
        // For a fec directory named fecA, the archive is fecA/fecA.zip.
        final File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);

        // For any other document type nothing is written, but the archive path is still returned
        // whether or not that file exists.
        if (fesaDocument.isInstantiationClass()) {
            final InstantiationClass instance = (InstantiationClass) fesaDocument.read();
            // Try-with-resources finishes and closes the zip when the block exits. Any exception
            // raised inside, including the missing-design one below, is wrapped again by the catch
            // at the end.
            try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {

                zos.putNextEntry(new ZipEntry("server.properties"));
                final Properties props = getServerProperties(fesaDocument);
                // Properties.store writes a header comment, the date and the entries, and does not
                // close the stream, so the zip stays open for the next entry.
                props.store(zos, "");
                zos.closeEntry();

                // One buffer is reused for every file copied into the archive.
                final byte[] buffer = new byte[1024];
                int length;

                // Each listed class gets its own folder in the archive, holding its design file
                // and a copy of the instance document.
                for (final String className : instance.getClassNames()) {
                    //we get the .design of this class
                    final FesaDocument design = new FesaDocument(workspace, className + File.separator + "src" + File.separator + className + ".design");
                    if (design.exists()) {

                        final FesaEntity entity = design.read();

                        // For an entity named MyClass whose version prints as 2.0.1, the entries
                        // are MyClass.2.0.1/MyClass.2.0.1.design and MyClass.2.0.1/fecA.instance.
                        final String entry = entity.getName() + "." + entity.getVersion();

                        //Design
                        zos.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));
                        try (FileInputStream fis = new FileInputStream(design)) {
                            while ((length = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, length);
                            }
                        }
                        zos.closeEntry();

                        //Instance
                        zos.putNextEntry(new ZipEntry(entry + "/" + fec.getName() + ".instance"));
                        try (FileInputStream fis = new FileInputStream(fesaDocument)) {
                            while ((length = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, length);
                            }
                        }
                        zos.closeEntry();
                    } else {
                        // Stops at the first class whose design file is missing.
                        throw new FesaException("Could not prepare zip file for navigator. File " + design + " not found");
                    }
                }
            } catch (Exception e) {
                throw new FesaException("Could not prepare zip file for navigator", e);
            }
        }
        return zipFile;
    }

    public void launch(final FesaDocument fesaDocument) throws FesaException {
        final File fec = fesaDocument.getParentFile();
        final File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        if (zipFile.exists()) {
            // Example: navigator watchdir /ws/fecA load /ws/fecA/fecA.zip. The watched directory
            // is the same fec directory that holds the archive.
            final String cmd = this.navigatorLocation + " watchdir " + fesaDocument.getParentFile().getAbsolutePath() + " load " + zipFile.getAbsolutePath();
            LOGGER.debug("executing {}", cmd);
            try {
                // Runtime.exec(String) splits the command on whitespace into arguments. The
                // started process is not waited for and its Process handle is dropped.
                Runtime.getRuntime().exec(cmd);
            } catch (Exception e) {
                throw new FesaException("Could not launch the navigator: " + e.getMessage(), e);
            }
        } else {
            // Reached when prepare has not written the archive yet.
            throw new FesaException("Preparation for " + fesaDocument.getName() + " must be done before launching the navigator");
        }
    }

    /**
     * Supplies the server.properties entry. It returns an empty set here, so that entry holds only
     * the header lines that store writes. Being protected, subclasses can override it to add
     * values.
     */
    protected Properties getServerProperties(final FesaDocument fesaDocument) {
        final Properties result = new Properties();

        return result;
    }

}
