package cern.fesa.utils.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * Gives the services of the plug-in. They are the beans of one Spring context, built on first use from the bean
 * definitions {@value #DEFINITIONS}, whose settings come from {@value #SETTINGS} (each one can be overridden by a
 * system property of the same name).
 */
public final class ServiceLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceLocator.class);

    public static final String DEFINITIONS = "fesa-services.xml";
    public static final String SETTINGS = "fesa.properties";

    private static ClassLoader classLoader = ServiceLocator.class.getClassLoader();
    private static GenericXmlApplicationContext context;
    private static boolean forceReload;

    private ServiceLocator() {
    }

    /**
     * Sets the class loader that reads the bean definitions and loads the classes of the beans (the plug-in's one).
     */
    public static synchronized void setClassLoader(final ClassLoader loader) {
        classLoader = loader;
        // The context built with the old loader is dropped, so the next getService rebuilds it
        // with the new one.
        clear();
    }

    /**
     * Returns the service of the given type.
     */
    public static synchronized <T> T getService(final Class<T> type) {
        // A set forceReload closes and rebuilds the context on the next call only, because it is
        // reset once the rebuild succeeds.
        if (context == null || forceReload) {
            clear();
            LOGGER.debug("Loading the services from {}", DEFINITIONS);
            final GenericXmlApplicationContext newContext = new GenericXmlApplicationContext();
            newContext.setClassLoader(classLoader);
            newContext.load(new ClassPathResource(DEFINITIONS, classLoader));
            newContext.refresh();
            // The context is assigned only after refresh succeeds. A failing load leaves it null,
            // and the next call tries again.
            context = newContext;
            forceReload = false;
        }
        // Spring throws here when no bean, or more than one bean, of this type is defined.
        return context.getBean(type);
    }

    /**
     * Forgets every service: the next call builds them again.
     */
    public static synchronized void clear() {
        if (context != null) {
            // Closing the context destroys its singleton beans.
            context.close();
            context = null;
        }
    }

    public static synchronized void setForceReload(final boolean force) {
        forceReload = force;
    }
}
