/*
 * Collects version-tagged warning message keys and, when a project moves up between versions,
 * shows the warnings for every version passed in one OK/Cancel box. Keys are kept in a map sorted
 * by version, so a version range can be cut out directly.
 */
package cern.fesa.plugin.popup;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UpdateWarningDialog {
	private NavigableMap<Version, String> warningMessageKeys = new TreeMap<>();

	public void setWarningMessageKeys(Set<UpdateWarningMessageKey> messages) {
		warningMessageKeys = new TreeMap<>();
		// Entries whose version string fails to parse are printed and skipped; two entries with
		// the same version keep whichever the set yields last.
		for (UpdateWarningMessageKey m : messages) {
			try {
				warningMessageKeys.put(new Version(m.getFesaVersion()), m.getMessageKey());
			} catch (FesaException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean openUpdateWarningDialog(Shell shell, Version lowestFesaVersion, Version fesaVersion) {
		if (lowestFesaVersion.lowerThan(fesaVersion)) {
			// The lower bound is exclusive and the upper inclusive: going from 1.0 to 3.0 with
			// keys at 1.0, 2.0, 3.0 and 4.0 shows only the 2.0 and 3.0 messages.
			SortedMap<Version, String> messageKeys = warningMessageKeys.subMap(lowestFesaVersion, false, fesaVersion,
					true);
			StringBuilder sb = new StringBuilder();
			for (String messageKey : messageKeys.values()) {
				sb.append("- " + Messages.getCustomMessage(messageKey) + "\n\n");
			}
			if (sb.length() != 0) {
				MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
				warningDialog.setText(Messages.get(Message.UPDATE_VERSION_WARNING_TITLE));
				warningDialog.setMessage(sb.toString());
				if(warningDialog.open() == SWT.OK) {
					return true;
				} else {
					return false;
				}
			}
		}
		// Reached when the version does not go up or no message falls in the range, so the caller
		// goes ahead without asking.
		return true;
	}

}
