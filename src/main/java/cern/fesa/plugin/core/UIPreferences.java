/*
 * Holds the FESA UI's shared constants: image descriptors resolved from icon files in the
 * "fesa.plugin.ui" bundle, three standard task icons taken from the workbench's shared images, and
 * integer dialog sizes. Initializing the interface resolves every descriptor at once, so the first
 * read of any image constant runs all of these lookups together.
 */
package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 
 * Images for all GUI elements pertaining to FESA.
 *
 */
public interface UIPreferences {

	// VARIOUS ICONS
	public static final ImageDescriptor FESA = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/fesa_small.png");
	public static final ImageDescriptor ASSOCIATION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/makefile.gif");
	public static final ImageDescriptor COMPOSITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/file_obj.gif");
	public static final ImageDescriptor CLASS_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/classproject.png");
	public static final ImageDescriptor DEPLOY_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/deployproject.png");
	/**
	 * These three call PlatformUI.getWorkbench() while the interface is being initialized, so any
	 * image constant here must first be read only after the workbench is running.
	 */
	public static final ImageDescriptor ERROR = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
	public static final ImageDescriptor WARNING = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
	public static final ImageDescriptor INFO = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);
	/**
	 * These document-status icons are bundled files, separate from the shared ERROR, WARNING and
	 * INFO task icons above.
	 */
	public static final ImageDescriptor VALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/ok.png");
	public static final ImageDescriptor WARNING_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/warning.png");
	public static final ImageDescriptor INVALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/error.png");
	public static final ImageDescriptor INSERT_PROPERTY = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/property.png");
	public static final ImageDescriptor INSERT_RT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/rt.png");
	public static final ImageDescriptor INSERT_SUBSETDEFINITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/createsubsetdefinition.png");
	
	// DIALOG WINDOWS PREFERENCES
	public static final int MARGIN = 20;
	/**
	 * The int fields are compile-time constants, so callers get their values inlined and reading
	 * them does not initialize the image descriptors.
	 */
	public static final int MAX_DIALOG_WIDTH = 640;
	public static final int MAX_DIALOG_HIGHT = 400;
}
