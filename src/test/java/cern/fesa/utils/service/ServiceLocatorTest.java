/*
 * Checks the services that ServiceLocator builds from the test bean definitions that TestServices
 * points it at. The ReleaseManager service must be a LabReleaseManager whose collaborator fields,
 * read by reflection, are all set. Its repositoryManager must be the same object the locator gives
 * for RepositoryManager. A system property must override BuildManager's thread count. Each test
 * installs the test class loader first and afterwards restores the default loader and clears the
 * property.
 */
package cern.fesa.utils.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.repository.RepositoryManager;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceLocatorTest {

    @BeforeEach
    void useTestCredentials() {
        TestServices.use();
    }

    @AfterEach
    void forgetServices() {
        // System properties are JVM-wide, so without this the 7 set by one test would reach later
        // tests.
        System.clearProperty("fesa.numberOfThreads");
        TestServices.reset();
    }

    @Test
    void releaseManagerIsTheLabOneWithItsCollaborators() throws Exception {
        final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

        assertInstanceOf(LabReleaseManager.class, releaseManager);
        for (final String collaborator : new String[] {"synchronizer", "buildManager", "repositoryManager",
                "dataBaseManager", "fexManager", "resourceLocator"}) {
            final Field field = LabReleaseManager.class.getDeclaredField(collaborator);
            field.setAccessible(true);
            assertNotNull(field.get(releaseManager), collaborator);
        }
        final Field repository = LabReleaseManager.class.getDeclaredField("repositoryManager");
        repository.setAccessible(true);
        // Same instance, not just an equal one: the injected RepositoryManager is the one the
        // locator hands out directly.
        assertSame(ServiceLocator.getService(RepositoryManager.class), repository.get(releaseManager));
    }

    @Test
    void aSystemPropertyOverridesASetting() {
        System.setProperty("fesa.numberOfThreads", "7");

        assertEquals(7, ServiceLocator.getService(BuildManager.class).getNumberOfThreads());
    }
}
