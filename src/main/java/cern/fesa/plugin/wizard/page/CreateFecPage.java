/*
 * Builds the page that collects a new FEC name, an optional "create instance" flag and one value
 * per FEC configuration key. Each Modify on the name field re-runs validation against a maximum
 * length and a character pattern, which sets or clears the error message and page completeness.
 * The same event refreshes auto-completion proposals with known FEC names that share the typed
 * prefix, using getAllMatches. After createControl, the wizard reads the result through
 * getFecName, createFecInstance and getFecConfigs.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CreateFecPage extends WizardPage implements Listener{
	
	/**
	 * Matches one or more characters, none of which is *, /, :, ?, \, |, whitespace, &, <, > or a
	 * double quote. Because of the "+", an empty name fails.
	 */
	private final static String FEC_NAME_PATTERN = "[^\\*/:\\?\\\\|\\s&<>\\\"]+";
	/*
	 * Maximum length of a FEC name.
	 */
	private final static int FEC_NAME_MAX_LENGTH = 20;
	private Text fecName;
	private Button fecInstance;
	/**
	 * One read-only combo per configuration key. It is filled in createControl and read by
	 * getFecConfigs.
	 */
	private Map<String, Combo> fecConfigs;
	private ContentProposalAdapter adapter;
	private TextContentAdapter textContentAdapter;
	/**
	 * Its proposal list is replaced on every name change, so it always holds the matches for the
	 * current text.
	 */
	private SimpleContentProposalProvider scp;
	
	/** 
	 * Constructor
	 */
	public CreateFecPage() {
		super(Messages.get(Message.CREATE_FEC_TITLE));
		setTitle(Messages.get(Message.CREATE_FEC_TITLE));
		setDescription(Messages.get(Message.CREATE_FEC_DESCRIPTION));
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);	
		setControl(container);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		textContentAdapter = new TextContentAdapter();
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get(Message.CREATE_FEC_NAME));
		fecName = new Text(container, SWT.BORDER);
		// The label text is stored on the field so that validation errors can name the field.
		fecName.setData(label.getText());
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		fecName.setLayoutData(dataLayout);
		fecName.addListener(SWT.Modify, this);
		fecName.addListener(SWT.KeyDown, this);
		fecName.addListener(SWT.KeyUp, this);
		fecInstance = new Button(container, SWT.CHECK);
		fecInstance.setText(Messages.get(Message.CREATE_FEC_INSTANCE));
		fecInstance.addListener(SWT.Selection, this);
		dataLayout = new GridData();
		dataLayout.horizontalSpan = 2;
		fecInstance.setLayoutData(dataLayout);
		// The checkbox is checked by default, so an instance is created unless the user clears it.
		fecInstance.setSelection(true);

		Map<String, String[]> configs = 
			ServiceLocator.getService(InstantiationManager.class).getFecConfigs();
		Group conf = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		conf.setLayout(layout);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		conf.setLayoutData(dataLayout);
		conf.setText(Messages.get(Message.CREATE_FEC_CONFIGURATION));
		fecConfigs = new HashMap<String, Combo>(configs.size());
		for (Map.Entry<String, String[]> config : configs.entrySet()) {
			label = new Label(conf, SWT.NONE);
			label.setText(config.getKey());
			Combo combo = new Combo(conf, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL);
			fecConfigs.put(config.getKey(), combo);
			combo.setItems(config.getValue());
			// Preselecting the first value means getFecConfigs returns a value for each key even
			// if the user touches nothing.
			combo.select(0);
		}
		
		// The page stays incomplete until a Modify on the name passes validation.
		setPageComplete(false);
		
		// Initialize the auto-completion feature
		scp = new SimpleContentProposalProvider(new String[]{});
		scp.setFiltering(true);
		adapter = new ContentProposalAdapter(
				fecName, textContentAdapter, scp, null, null);
		adapter.setContentProposalProvider(scp);
		adapter.setPropagateKeys(true);
		adapter.setProposalPopupFocus();
		// Accepting a proposal replaces the whole text. That fires Modify, so the accepted name is
		// validated like typed input.
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}
	
	/**
	 * @return the new FEC name.
	 */
	public String getFecName(){
		return fecName.getText();
	}
	
	/**
	 * @return true if the designer has chosen to create
	 * a FEC instance.
	 */
	public boolean createFecInstance(){
		return fecInstance.getSelection();
	}
	
	/**
	 * Return the selected configs for this new FEC
	 */
	public Map<String, String> getFecConfigs() {
		// Reads each combo's current text. Iteration order over keys is unspecified.
		Map<String, String> selectedConfigs = new HashMap<String, String>(fecConfigs.size());
		for (Map.Entry<String, Combo> fecCongig : fecConfigs.entrySet()) {
			selectedConfigs.put(fecCongig.getKey(), fecCongig.getValue().getText());
		}
		return selectedConfigs;
	}
	
	// handle widget event
	@Override
	public void handleEvent(Event event) {
		if (event.type == SWT.Modify) {
			// Validate FEC name
			if (event.widget == fecName) {
				String label = (String) fecName.getData();
				String name = fecName.getText();
				// always reset first
				setErrorMessage(null);
				setMessage(null, DialogPage.WARNING);
				setPageComplete(true);
				// Length is checked before the pattern, so a 25-character name containing a space
				// reports only the length error. A 20-character name passes this check.
				if (name.length() > FEC_NAME_MAX_LENGTH) {
					setErrorMessage(Messages.getError(
							ErrorMessage.NAME_TOO_LONG, label));
					setPageComplete(false);
				}
				else if (!name.matches(FEC_NAME_PATTERN)) {
					setErrorMessage(Messages.getError(
							ErrorMessage.NAME_INCORRECT, label, FEC_NAME_PATTERN));
					setPageComplete(false);
				}

				// Proposals are refreshed even when the name is invalid.
				refreshAutoCompletionProposals(name);
			}
		}
		else if (event.type == SWT.Selection){
			if(event.widget == fecInstance )
				getContainer().updateButtons();
		}
	}

	/**
	 * This method will collect all strings in the list which start with
	 * the string provided as first argument.
	 * 
	 * @param prefix the string prefix used for the search
	 * @param list the sorted data where the search will be performed 
	 * @return all matches found in the list for the prefix
	 */
	public static String[] getAllMatches(String prefix, List<String> list) {
		// A null list or prefix gives an empty array rather than an exception.
		if (list == null || prefix == null) {
			return new String[]{};
		}
		
		List<String> proposals = new ArrayList<String>();
		// binarySearch needs the list sorted. A miss returns -(insertion point)-1, which is turned
		// back into the insertion point. With ["fecA","fecB","ged"] and prefix "fec", -1 becomes
		// 0.
		int index = Collections.binarySearch(list, prefix);
		if (index < 0) {
			index = -(index + 1);
		}
		// In a sorted list, all strings with the prefix sit together from the insertion point on,
		// so the scan stops at the first non-match. The example yields fecA and fecB, then stops
		// at ged. An empty prefix yields the whole list.
		for (index = index ; index < list.size(); index++) {
			String name = list.get(index);
			if (name.startsWith(prefix)) {
				proposals.add(name);
			} else {
				break;
			}
		} 
		return proposals.toArray(new String[0]);
	}
	
	/**
	 * Refresh the auto-completion proposals for FEC names
	 */
	private void refreshAutoCompletionProposals(String prefix) {
		try {
			DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
			List<String> fecNames = devConf.getFecNames();
			String[] defaultProposals = getAllMatches(prefix, fecNames);
			scp.setProposals(defaultProposals);
		} catch (Exception e) {
			// On any failure the stack trace is printed and the previous proposals remain in
			// place.
			e.printStackTrace();
		}
	}
}
