/*
 * Tests project creation through FesaProjectCreator, using a JUnit temporary directory as the
 * workspace. One test creates a class project and reads it back, then creates a deploy-unit
 * project that lists that class. Another shows that creation throws when a directory with the
 * project's name already exists. A third shows that validateProjectName returns null for an
 * accepted name and an error value otherwise. Test services are switched on before each test and
 * reset after it, so no test sees another's setup.
 */
package cern.fesa.plugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.TestServices;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creation of class and deploy-unit projects (new-project wizards) from the templates of the framework.
 */
class FesaProjectCreationTest {

    /**
     * Fresh empty directory for each test; it stands for the workspace into which both kinds of
     * project are created.
     */
    @TempDir
    File workspace;

    @BeforeEach
    void useServices() {
        TestServices.use();
    }

    @AfterEach
    void forgetServices() {
        TestServices.reset();
    }

    @Test
    void createsClassAndItsDeployUnit() throws FesaException {
        Version version = new Version(4, 4, 0);
        FesaDocument design = FesaProjectCreator.createClassProject("PowerSupply", version, workspace);
        // The returned document is compared with the file it should be: the design sits under src
        // of a folder named after the project.
        assertEquals(new File(workspace, "PowerSupply/src/PowerSupply.design"), design);
        assertTrue(new File(workspace, "PowerSupply/changelog.txt").isFile());
        DesignClass designClass = design.read();
        assertEquals("PowerSupply", designClass.getName());
        assertEquals(version, designClass.getFesaVersion());

        // The class just read back is passed in, so the deploy-unit is expected to list exactly
        // that one class.
        FesaDocument deploy = FesaProjectCreator.createDeployUnitProject("PowerSupply_DU", version, workspace,
                new DesignClass[] { designClass });
        DeployUnit deployUnit = deploy.read();
        assertEquals("PowerSupply_DU", deployUnit.getName());
        assertEquals(1, deployUnit.getClasses().size());
        assertEquals("PowerSupply", deployUnit.getClasses().get(0).getName());
    }

    @Test
    void refusesAnExistingProject() throws FesaException {
        // An empty folder with the project's name is enough to make creation fail.
        assertTrue(new File(workspace, "PowerSupply").mkdir());
        assertThrows(FesaException.class,
                () -> FesaProjectCreator.createClassProject("PowerSupply", new Version(4, 4, 0), workspace));
    }

    @Test
    void checksProjectNames() {
        // Underscore and digits are accepted in a class name.
        assertNull(FesaProjectCreator.validateProjectName("PowerSupply_2", ProjectType.CLASS_PROJECT));
        assertEquals(ProjectNameError.NAME_EMPTY, FesaProjectCreator.validateProjectName("", ProjectType.CLASS_PROJECT));
        // A lower-case first letter gives a format error rather than an empty or length error.
        assertEquals(ProjectNameError.NAME_FORMAT_ERROR,
                FesaProjectCreator.validateProjectName("powerSupply", ProjectType.CLASS_PROJECT));
        // The same 21-character name is too long for a class project but accepted for a
        // deploy-unit, so the length limit depends on the project type.
        assertEquals(ProjectNameError.NAME_TOO_LONG,
                FesaProjectCreator.validateProjectName("PowerSupplyOfTheRing1", ProjectType.CLASS_PROJECT));
        assertNull(FesaProjectCreator.validateProjectName("PowerSupplyOfTheRing1", ProjectType.DEPLOY_UNIT_PROJECT));
    }
}
