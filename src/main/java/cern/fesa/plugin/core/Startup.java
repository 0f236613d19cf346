package cern.fesa.plugin.core;

import cern.fesa.plugin.view.BrowserView;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	/**
	 * The service is requested only so that it exists early; the result is not kept.
	 */
	@Override
	public void earlyStartup() {
		// the documentation view follows the selection of the FESA editors of the workbench window from now on
		ServiceLocator.getService(BrowserView.class);
	}

}
