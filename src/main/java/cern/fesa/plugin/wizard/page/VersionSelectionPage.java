/*
 * Wizard page that lets the user pick a FESA framework version from a combo and set a new version
 * for each given FESA file. Files are read once to group them by FEC name, with non-instance files
 * under the empty key; each group gets a "bump all tiny versions" checkbox and one VersionPicker
 * per file. The combo's Modify events come back through handleEvent, which refreshes the CPU label
 * and blocks page completion when the chosen framework needs a newer plug-in. After the page
 * closes, callers read getFesaVersion, getProductVersions and getLowestFesaVersion.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the SWT listener for the framework combo, so handleEvent must filter on the
 * event's widget.
 */
public class VersionSelectionPage extends WizardPage implements Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(VersionSelectionPage.class);
	/**
	 * Version of the running plug-in; it is compared against each framework's minPluginVersion and
	 * shown in the first group.
	 */
	private Version pluginVer = null;
	/**
	 * Bounds given to every spinner; a file without a product version starts at MIN_VERSION in all
	 * three fields.
	 */
	private static final int MIN_VERSION = 0;
	private static final int MAX_VERSION = 99;
	private final Version defaultVersion;
	/**
	 * When true, the constructor drops any default version and the first non-dev framework in the
	 * combo is pre-selected instead.
	 */
	private final boolean selectLatestVersion;
	private final List<IFile> fesaFiles;
	private Combo fesaVersionCombo;
	/**
	 * Kept parallel to versionPickers: the group's checkbox is added once per picker, so index i
	 * gives the checkbox governing picker i.
	 */
	private List<Button> bumpAllTinyVersions;
	private Label lPluginVersion;
	private Label lCpuCompatible;
	/**
	 * Every picker from every group, in creation order; getProductVersions walks it together with
	 * bumpAllTinyVersions.
	 */
	private List<VersionPicker> versionPickers;
	/**
	 * Smallest framework version read from the files, filled in as pickers are built; it stays
	 * null until createControl has run with at least one readable file.
	 */
	private Version lowestFesaVersion;

	/**
	 * One file's row: a bold file-name label spanning the three grid columns, then three labelled
	 * spinners seeded from the file's product version.
	 */
	private class VersionPicker {
		private String productName;
		private Version productVersion;
		private Spinner majorVersionPicker;
		private Spinner minorVersionPicker;
		private Spinner tinyVersionPicker;

		/**
		 * On a FesaException only the error is logged, no widgets are built and productVersion
		 * stays null, so getOriginalProductVersion will throw for this picker.
		 */
		public VersionPicker(Composite container, IFile fesaFile) {
			try {
				FesaEntity entity = new FesaDocument(fesaFile.getLocationURI()).read();
				this.productName = entity.getName();
				this.productVersion = entity.getVersion();
				Version fesaVersion = entity.getFesaVersion();
				// Keeps the minimum; on an equal version the earlier one is kept because
				// greaterThan is strict.
				if (lowestFesaVersion == null || lowestFesaVersion.greaterThan(fesaVersion)) {
					lowestFesaVersion = fesaVersion;
				}

				Label name = new Label(container, SWT.NONE);
				GridData dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, false);
				dataLayout.horizontalSpan = 3;
				name.setLayoutData(dataLayout);
				name.setText(fesaFile.getName());
				FontDescriptor boldDescriptor = FontDescriptor.createFrom(name.getFont()).setStyle(SWT.BOLD);
				Font boldFont = boldDescriptor.createFont(name.getDisplay());
				name.setFont(boldFont);

				// Instance files get disabled spinners, since their version is only meant to
				// change through the group's tiny-version bump.
				boolean isClassOrDeployUnit = true;
				if (entity instanceof InstantiationClass) {
					isClassOrDeployUnit = false;
				}

				Label major = new Label(container, SWT.NONE);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				major.setLayoutData(dataLayout);
				major.setText("Major version");

				Label minor = new Label(container, SWT.NONE);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				minor.setLayoutData(dataLayout);
				minor.setText("Minor version");

				Label tiny = new Label(container, SWT.NONE);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				tiny.setLayoutData(dataLayout);
				tiny.setText("Tiny version");

				this.majorVersionPicker = new Spinner(container, SWT.BORDER);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				majorVersionPicker.setLayoutData(dataLayout);
				setBounds(majorVersionPicker);
				// With no product version the spinner shows 0, but getProductVersions still fails
				// for this file because it asks for the original version first.
				majorVersionPicker.setSelection(productVersion != null ? productVersion.major : MIN_VERSION);
				majorVersionPicker.setEnabled(isClassOrDeployUnit);

				this.minorVersionPicker = new Spinner(container, SWT.BORDER);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				minorVersionPicker.setLayoutData(dataLayout);
				setBounds(minorVersionPicker);
				minorVersionPicker.setSelection(productVersion != null ? productVersion.minor : MIN_VERSION);
				minorVersionPicker.setEnabled(isClassOrDeployUnit);

				this.tinyVersionPicker = new Spinner(container, SWT.BORDER);
				dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				tinyVersionPicker.setLayoutData(dataLayout);
				setBounds(tinyVersionPicker);
				tinyVersionPicker.setSelection(productVersion != null ? productVersion.tiny : MIN_VERSION);
				tinyVersionPicker.setEnabled(isClassOrDeployUnit);

			} catch (FesaException e) {
				// The caller still adds this picker to the lists, so the page keeps an entry with
				// no spinners.
				LOGGER.error(e.getMessage());
			}
		}

		public String getProductName() {
			return productName;
		}

		/**
		 * Throws rather than returning null, so getProductVersions fails as a whole when any file
		 * lacked a version.
		 */
		public Version getOriginalProductVersion() throws FesaException {
			if (this.productVersion == null) {
				throw new FesaException("Could not determine product version");
			}
			return this.productVersion;
		}

		/**
		 * Reads the current spinner values; each is already clamped to 0..99.
		 */
		public Version getEditedProductVersion() throws FesaException {
			return new Version(majorVersionPicker.getSelection(), minorVersionPicker.getSelection(), tinyVersionPicker
					.getSelection());
		}

		/**
		 * Toggles all three spinners together; the group checkbox and the grouping loop use this.
		 */
		public void setEnabled(boolean enabled) {
			this.majorVersionPicker.setEnabled(enabled);
			this.minorVersionPicker.setEnabled(enabled);
			this.tinyVersionPicker.setEnabled(enabled);
		}

		private void setBounds(Spinner spinner) {
			spinner.setMinimum(MIN_VERSION);
			spinner.setMaximum(MAX_VERSION);
		}
	}

	/**
	 * No default version, no latest-version selection and no files, so only the plug-in and
	 * framework groups are shown.
	 */
	public VersionSelectionPage() {
		this(null, false, null);
	}

	public VersionSelectionPage(Version defaultVersion, boolean selectLatestVersion, List<IFile> fesaFiles) {
		super(Messages.get(Message.SELECT_VERSION_TITLE));
		this.pluginVer = PluginUtils.getPluginVersion();
		this.setTitle(Messages.get(Message.SELECT_VERSION_TITLE));
		this.setDescription(Messages.get(Message.SELECT_VERSION_DESCRIPTION));

		this.selectLatestVersion = selectLatestVersion;
		if (this.selectLatestVersion) {
			this.defaultVersion = null;
		} else {
			this.defaultVersion = defaultVersion;
		}
		// A null list becomes an empty one, so later code can call size and isEmpty without null
		// checks.
		if (fesaFiles == null) {
			this.fesaFiles = Collections.emptyList();
		} else {
			this.fesaFiles = fesaFiles;
		}
		// Capacity is only a hint; both lists can end up shorter if files cannot be read.
		this.versionPickers = new ArrayList<VersionPicker>(this.fesaFiles.size());
		this.bumpAllTinyVersions = new ArrayList<Button>(this.fesaFiles.size());
	}

	@Override
	public void createControl(Composite parent) {

		// Content expands in both directions, and setMinSize at the end decides when scrollbars
		// appear.
		ScrolledComposite scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		setControl(scroll);

		Composite container = new Composite(scroll, SWT.NONE);
		scroll.setContent(container);

		GridLayout layout = new GridLayout(1, true);
		container.setLayout(layout);

		Group pluginVersion = new Group(container, SWT.NONE);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		pluginVersion.setLayoutData(dataLayout);
		layout = new GridLayout(1, true);
		pluginVersion.setLayout(layout);
		pluginVersion.setText("FESA Eclipse plug-in version");

		this.lPluginVersion = new Label(pluginVersion, SWT.NONE);
		if (this.pluginVer != null) {
			this.lPluginVersion.setText(pluginVer.toString());
		} else {
			this.lPluginVersion.setText("Undetected FESA Eclipse plug-in version");
		}

		Group frameworkVersion = new Group(container, SWT.NONE);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		frameworkVersion.setLayoutData(dataLayout);
		layout = new GridLayout(1, true);
		frameworkVersion.setLayout(layout);
		frameworkVersion.setText(Messages.get(Message.FESA_FRAMEWORK_VERSION));

		this.fesaVersionCombo = new Combo(frameworkVersion, SWT.READ_ONLY);
		VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
		SortedSet<FwkVersion> availableVersions = versionManager.getAvailableFesaVersions();
		dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		fesaVersionCombo.setLayoutData(dataLayout);

		// i tracks the index of the item just added, so select(i) hits the right entry.
		int i = 0;
		boolean versionSelected = false;
		for (FwkVersion f : availableVersions) {
			StringBuilder sb = new StringBuilder(f.toString());
			if (f.local) {
				sb.append(" (local)");
			}
			if (f.unreleased) {
				sb.append(" (unreleased)");
			}
			fesaVersionCombo.add(sb.toString());
			// Each item's label is its data key, so getData(getText()) gives back the FwkVersion,
			// suffixes included.
			fesaVersionCombo.setData(sb.toString(), f);

			// Only the first match is selected; later versions equal to the default or non-dev
			// ones are ignored.
			if (!versionSelected) {
				// Picks the first non-dev framework in the set's sorted order; otherwise a version
				// equal to defaultVersion is chosen.
				if (selectLatestVersion && !f.isDev()) {
					fesaVersionCombo.select(i);
					versionSelected = true;
				} else if (f.equals(defaultVersion)) {
					fesaVersionCombo.select(i);
					versionSelected = true;
				}
			}

			i++;
		}

		// Added after the initial selection, so the select calls above fire no Modify event and
		// the CPU text and plug-in check are run by hand below.
		fesaVersionCombo.addListener(SWT.Modify, this);

		if (versionManager.isCheckCpuCompatibility()) {
			this.lCpuCompatible = new Label(frameworkVersion, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.horizontalSpan = 2;
			this.lCpuCompatible.setLayoutData(gridData);

			// Nothing is selected when neither the latest nor the default rule matched, so the
			// label is left empty.
			FwkVersion fwkVersion = (FwkVersion) fesaVersionCombo.getData(fesaVersionCombo.getText());
			if (fwkVersion != null) {
				setCpuCompatibleText(fwkVersion);
			}
		}

		if (!this.fesaFiles.isEmpty()) {
			// Maps a FEC name to its instance files in input order; every other entity goes under
			// the empty key, which gives its group a blank title.
			Map<String, List<IFile>> instancesPerFEC = new HashMap<String, List<IFile>>();

			// Files with no location or that fail to read are logged and left out of every group,
			// so they get no picker.
			for (IFile f : this.fesaFiles) {
				try {
					URI uri = f.getLocationURI();
					if (uri != null) {
						FesaEntity entity = new FesaDocument(uri).read();
						if (entity instanceof InstantiationClass) {
							InstantiationClass instanceF = (InstantiationClass) entity;
							String fec = instanceF.getFecName();
							List<IFile> instanceList = new ArrayList<IFile>();
							instanceList.add(f);
							if (instancesPerFEC.containsKey(fec)) {
								instancesPerFEC.get(fec).addAll(instanceList);
							} else {
								instancesPerFEC.put(fec, instanceList);
							}
						} else {
							List<IFile> fileList = new ArrayList<IFile>();
							fileList.add(f);
							if (instancesPerFEC.containsKey("")) {
								instancesPerFEC.get("").addAll(fileList);
							} else {
								instancesPerFEC.put("", fileList);
							}
						}
					} else {
						LOGGER.trace(new StringBuilder("File not found: ").append(f.getFullPath().toOSString())
								.toString());
					}
				} catch (FesaException e) {
					LOGGER.error(e.getMessage());
				}
			}

			// HashMap iteration order is unspecified, so group order on screen and in
			// versionPickers can differ between runs; the parallel lists stay aligned because both
			// are filled in this same loop.
			for (Map.Entry<String, List<IFile>> entry : instancesPerFEC.entrySet()) {
				Group productVersion = new Group(container, SWT.NONE);
				dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
				productVersion.setLayoutData(dataLayout);
				layout = new GridLayout(3, true);
				productVersion.setLayout(layout);
				productVersion.setText(entry.getKey());

				// Local list and button are final because the selection listener below captures
				// them; it affects only this group's pickers.
				final Button bumpAllTinyVersions = new Button(productVersion, SWT.CHECK);
				dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
				dataLayout.horizontalSpan = 3;
				bumpAllTinyVersions.setLayoutData(dataLayout);
				bumpAllTinyVersions.setText(Messages.get(Message.BUMP_ALL_TINY_VERSIONS));

				final List<VersionPicker> versionPickers = new ArrayList<VersionPicker>(entry.getValue().size());

				for (IFile f : entry.getValue()) {
					try {
						URI uri = f.getLocationURI();
						if (uri != null) {
							FesaEntity entity = new FesaDocument(uri).read();
							// Any instance file checks the group's bump box; the disabling call
							// only reaches pickers created so far, while the new picker disables
							// its own spinners.
							if (entity instanceof InstantiationClass) {
								bumpAllTinyVersions.setSelection(true);
								enableVersionPickers(false, versionPickers);
							}
						} else {
							LOGGER.trace(new StringBuilder("File not found: ").append(f.getFullPath().toOSString())
									.toString());
						}
					} catch (FesaException e) {
						LOGGER.error(e.getMessage());
					}

					VersionPicker vp = new VersionPicker(productVersion, f);
					versionPickers.add(vp);
					this.versionPickers.add(vp);

					// Same button added once per picker to keep the index match with
					// versionPickers.
					this.bumpAllTinyVersions.add(bumpAllTinyVersions);
				}

				// Checking the box disables the group's spinners; unchecking enables them all,
				// including those of instance files.
				bumpAllTinyVersions.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						boolean enabled = !bumpAllTinyVersions.getSelection();
						enableVersionPickers(enabled, versionPickers);
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {
						// no implementation necessary
					}
				});
			}
		}

		// Without a default version and without latest selection the page starts incomplete; the
		// user must pick a framework, and the Modify event then re-runs the check in handleEvent.
		if (defaultVersion != null) {
			fesaVersionCombo.setText(defaultVersion.toString());
		} else if (defaultVersion == null && !this.selectLatestVersion) {
			setPageComplete(false);
		}

		// Repeats the handleEvent plug-in check for the initial selection, since no Modify event
		// fired for it.
		FwkVersion selectedFwkVersion = (FwkVersion) fesaVersionCombo.getData(fesaVersionCombo.getText());
		if (selectedFwkVersion != null && selectedFwkVersion.minPluginVersion.greaterThan(this.pluginVer)) {
			setPageComplete(false);
			setErrorMessage(Messages.getError(ErrorMessage.PLUGIN_NEEDS_UPDATE));
		}

		// Width 0 lets the content shrink sideways; the preferred height sets when the vertical
		// scrollbar appears.
		scroll.setMinSize(0, container.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		scroll.layout();
		// The shell is packed to the new content and then moved to PluginUtils' centre point when
		// one is available.
		getShell().pack();

		Point pos = PluginUtils.getCenterPosition();
		if (pos != null) {
			getShell().setLocation(pos.x, pos.y);
		}
	}

	/**
	 * Returns the selected framework version.
	 * 
	 * @return version.
	 */
	public Version getFesaVersion() throws FesaException {
		// Strips any " (local)" or " (unreleased)" suffix: "7.3.0 (local) (unreleased)" split at
		// the first space gives "7.3.0".
		String fesaVersion = fesaVersionCombo.getText();
		fesaVersion = fesaVersion.split(" ", 2)[0];
		return new Version(fesaVersion);
	}

	/**
	 * Null until createControl has built pickers for readable files.
	 */
	public Version getLowestFesaVersion() {
		return lowestFesaVersion;
	}

	/**
	 * Keyed by product name, so a later picker with the same name replaces an earlier entry.
	 */
	public Map<String, Version> getProductVersions() throws FesaException {
		Map<String, Version> productVersions = new HashMap<String, Version>(versionPickers.size());
		int i = 0;
		for (VersionPicker picker : versionPickers) {
			// Called before the checkbox is read, so a missing original version throws even when
			// the spinners would be used.
			Version version = picker.getOriginalProductVersion();
			Button bumpATV = bumpAllTinyVersions.get(i);
			// Checked: original 1.2.3 becomes 1.2.4 and the spinners are ignored; unchecked: the
			// spinner values are used as they stand.
			if (bumpATV.getSelection()) {
				version = new Version(version.major, version.minor, version.tiny + 1);
			} else {
				version = picker.getEditedProductVersion();
			}
			productVersions.put(picker.getProductName(), version);
			i++;
		}
		return productVersions;
	}

	/**
	 * React to changes in FESA framework version selection.
	 * 
	 * @param event Event.
	 */
	@Override
	public void handleEvent(Event event) {

		// The page is only registered on the combo, but other widgets could send events here, so
		// they are ignored.
		if (event.widget == this.fesaVersionCombo) {
			String fesaVersion = fesaVersionCombo.getText();
			FwkVersion fwkVersion = (FwkVersion) fesaVersionCombo.getData(fesaVersion);
			setCpuCompatibleText(fwkVersion);

			// Check if the plugin is up to date
			if (fwkVersion.minPluginVersion.greaterThan(this.pluginVer)) {
				// Every selection change either blocks the page with the update error or marks it
				// complete and clears the error, including the incomplete state set in
				// createControl.
				setPageComplete(false);
				setErrorMessage(Messages.getError(ErrorMessage.PLUGIN_NEEDS_UPDATE));
			} else {
				setPageComplete(true);
				setErrorMessage(null);
			}
		}
	}

	/**
	 * Applies one enabled state to every picker in the given list, which is a single group's list
	 * for both callers.
	 */
	private void enableVersionPickers(boolean enabled, List<VersionPicker> versionPickers) {
		for (VersionPicker vp : versionPickers) {
			vp.setEnabled(enabled);
		}
	}

	/**
	 * Does nothing when the CPU check was off and no label was created.
	 */
	private void setCpuCompatibleText(FwkVersion fwkVersion) {
		if (this.lCpuCompatible != null) {
			String cpuCompatibleText = "";
			Set<String> compatiblePlatforms = fwkVersion.getCompatibleCpus();
			// An empty set gives empty text, which clears any list left over from the previous
			// selection.
			if (compatiblePlatforms.size() > 0) {
				cpuCompatibleText = Messages.get(Message.VERSION_COMPATIBLE_WITH_CPUS, compatiblePlatforms.toString());
			}

			this.lCpuCompatible.setText(cpuCompatibleText);
		}

	}
}
