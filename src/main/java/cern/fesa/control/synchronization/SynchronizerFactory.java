package cern.fesa.control.synchronization;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the synchronizer of a FESA version. The lab synchronizer serves every version: it keeps the generator
 * configuration of each version itself.
 */
public class SynchronizerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizerFactory.class);

	private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

	private Synchronizer synchronizer;

	private boolean forceReload;

	private SynchronizerFactory() {
	}

	public static SynchronizerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the synchronizer for the FESA version; with force reload, its configurations are read again
	 */
	public synchronized Synchronizer getSynchronizer(final Version fesaVersion) {
		// The version is only logged: every version gets the same instance. With force reload,
		// every call clears it, so the configurations are read again after each request.
		final Synchronizer result = getDefaultSynchronizer();
		if (forceReload) {
			LOGGER.debug("Reloading the generator configurations for FESA version {}", fesaVersion);
			result.clear();
		}
		return result;
	}

	public synchronized Synchronizer getDefaultSynchronizer() {
		// Created on the first request; the methods are synchronized so concurrent callers never
		// create two instances.
		if (synchronizer == null) {
			try {
				synchronizer = new LabDefaultSynchronizer();
			} catch (FesaException e) {
				// The field stays null after a failure, so the next request tries to create the
				// synchronizer again.
				throw new IllegalStateException("Could not create the synchronizer", e);
			}
		}
		return synchronizer;
	}

	/**
	 * Makes the synchronizer forget the configurations it loaded.
	 */
	public synchronized void clear() {
		// Before the first request nothing is loaded, so clearing does not create the
		// synchronizer.
		if (synchronizer != null) {
			synchronizer.clear();
		}
	}

	/**
	 * @param forceReload true to read the configurations again each time a synchronizer is asked for
	 */
	public synchronized void setForceReload(final boolean forceReload) {
		this.forceReload = forceReload;
	}

}
