/*
 * Holds the shared execute logic for commands that open, in an editor, the FESA files related to
 * another file. Subclasses supply the parameter key, the editor file type and two lookups. When
 * the command carries the subclass's parameter, it is parsed into an OpenParam and the single
 * named file is opened. Otherwise the first selected file is mapped to a set of related files, and
 * each file in that set is opened with the same file type.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open something command
 */
public abstract class OpenBaseHandler extends BaseHandler implements IHandler {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenBaseHandler.class);

    /**
     * Parameters of an explicit open: target, source and parent names.
     */
    public static class OpenParam {
        /**
         * Filled by the constructor or fromString; toString joins them with the platform file
         * separator in this order.
         */
        public String targetName;
        public String sourceName;
        public String parentName;
        public OpenParam(String targetName, String sourceName, String parentName) {
            this.targetName = targetName;
            this.sourceName = sourceName;
            this.parentName = parentName;
        }
        @Override
        public String toString() {
            return targetName + File.separator + sourceName + File.separator + parentName;
        }
        /**
         * Splits at the first two separators. With '/' as separator, "A/B/C/D" gives targetName A,
         * sourceName B and parentName C/D. Fewer than two separators throw FesaException.
         */
        public static OpenParam fromString(String value) throws FesaException {
            int t = value.indexOf(File.separatorChar);
            if (t == -1) {
                throw new FesaException("Invalid OpenParam: " + value);
            }
            int t2 = value.indexOf(File.separatorChar, t + 1);
            if (t2 == -1) {
                throw new FesaException("Invalid OpenParam: " + value);
            }            
            return new OpenParam(value.substring(0, t), value.substring(t + 1, t2), value.substring(t2 + 1));
        }
    }

    /**
     * Return the type of the target element.
     */
    protected abstract FileType getFileType();

    /**
     * Return the key to get the command
     */
    protected abstract String getEventKey();
    
    /**
     * Return the files to target with the Open command.  
     */
    protected abstract Set<IFile> getRelatedFiles(IFile mainFile);

    /**
     * Return the file corresponding to a given name 
     */
    protected abstract IFile getRelatedFile(OpenParam openParam);
    
	@Override
	public Object execute(ExecutionEvent atEvent) throws ExecutionException {
		// The key comes from the subclass, so each subclass reacts only to its own command
		// parameter.
		String launchString = (String)atEvent.getParameters().get(getEventKey());
		// If given (view mode), get and open the explicit related file
        if (launchString != null) {
            try {
                OpenParam openParam = OpenParam.fromString(launchString);
                // A null result from the subclass opens nothing and logs nothing.
                IFile file = getRelatedFile(openParam);
                if (file != null) {
                    PluginUtils.openInEditor(file, getFileType());
                }
            } catch (FesaException e) {
                // Reached only for a malformed parameter; execute still returns null.
                LOGGER.error("Error getting related file", e);
            }
        }       
        // Open the files. 
		else {		
			List<IFile> files = retrieveFesaFiles(atEvent);
			if (files.size() == 0) {
				return null;
			}
			// Only the first selected file is used; further selected files are ignored.
			Set<IFile> relatedFiles = getRelatedFiles(files.get(0));
			// Subclasses return null when their lookup failed, and in that case nothing is opened.
			if (relatedFiles != null) {		
				for (IFile iFile : relatedFiles) {
					PluginUtils.openInEditor(iFile, getFileType());
				}				
			}
		}
		return null;
	}

}
