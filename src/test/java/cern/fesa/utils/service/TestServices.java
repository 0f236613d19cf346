package cern.fesa.utils.service;

import cern.fesa.control.resource.AbstractCredentialProvider;

import java.net.URL;

/**
 * The plug-in's services for tests: the real bean definitions, with credentials that need no Eclipse secure
 * storage (which needs the running platform).
 */
public final class TestServices {

    /** Credentials of the user running the tests. */
    public static class Credentials extends AbstractCredentialProvider {
        @Override
        public String getUserName() {
            return System.getProperty("user.name");
        }

        @Override
        public String getPassword() {
            return "";
        }
    }

    private TestServices() {
    }

    public static void use() {
        // Serves the test definitions under the name ServiceLocator.DEFINITIONS and the real
        // definitions under plugin/fesa-services.xml. Every other name passes to the parent loader
        // unchanged.
        ServiceLocator.setClassLoader(new ClassLoader(TestServices.class.getClassLoader()) {
            @Override
            public URL getResource(final String name) {
                if (ServiceLocator.DEFINITIONS.equals(name)) {
                    return super.getResource("service/fesa-services-test.xml");
                }
                return super.getResource("plugin/fesa-services.xml".equals(name) ? ServiceLocator.DEFINITIONS : name);
            }
        });
    }

    public static void reset() {
        // Puts back the locator's own class loader, undoing use() for the tests that follow.
        ServiceLocator.setClassLoader(ServiceLocator.class.getClassLoader());
    }
}
