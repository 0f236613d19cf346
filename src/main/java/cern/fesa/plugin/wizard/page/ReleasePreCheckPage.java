/*
 * Wizard page that runs the release pre-checks on the given FESA files each time it becomes
 * visible, and shows the results as collapsible sections in an expand bar. setVisible calls
 * runPreCheck, which rebuilds the expand bar and then runs the following steps inside the wizard
 * container: it clears the shared problems list, asks the release checker whether a release is
 * possible, checks each project's repository ignore setting, collects lab warnings, and finally
 * shows the problems grouped by level. The page is complete only when both the release checker and
 * the ignore check succeed, so lab warnings alone never block it. The problems list and
 * sortedDocuments set persist on the page and are exposed through getters.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.release.DefaultReleaseProblem;
import cern.fesa.control.release.DependencyContainer;
import cern.fesa.control.release.LabWarning;
import cern.fesa.control.release.ReleaseChecker;
import cern.fesa.control.release.ReleaseProblem;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.extensions.RepositoryCheckPageExtension;
import cern.fesa.plugin.handler.ShareOnRepositoryHandler;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleasePreCheckPage extends WizardPage {

	/**
	 * Logging
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger( ReleasePreCheckPage.class );

	/**
	 * Looked up once when the class is initialised; checkLocalFilesIgnored uses it to test and set
	 * up the ignore setting.
	 */
	private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService( RepositoryManager.class );

	/**
	 * runPreCheck passes it the selected CPUs, the shared problems list and the sortedDocuments
	 * set.
	 */
	private static final ReleaseChecker RELEASE_CHECKER = ServiceLocator.getService( ReleaseChecker.class );

	/**
	 * Each entry's project location and file location feed the ignore and lab-warning checks.
	 */
	private final List<IFile> fesaFiles;

	/**
	 * Final composite to be rendered
	 */
	private ExpandBar projectDetails;

	/**
	 * Passed to the release checker on each run; it stays an empty list until setSelectedCpus
	 * replaces it with the caller's list.
	 */
	private List<String> selectedCpus = new ArrayList<>();

	private List<String> infoMessages = new ArrayList<>();
	private List<String> warningMessages = new ArrayList<>();
	private List<String> errorMessages = new ArrayList<>();

	/**
	 * Supplies the lab warnings read by checkForLabWarnings.
	 */
	private static final RepositoryCheckPageExtension EXTENSION = ServiceLocator.getService( RepositoryCheckPageExtension.class );

	/**
	 * Handed to the release checker on every run and returned by getSortedDocuments; nothing in
	 * this class clears it between runs.
	 */
	private SortedSet<DependencyContainer> sortedDocuments = new TreeSet<DependencyContainer>();

	/**
	 * Receives problems from all checks of one run; cleared at the start of each run and read by
	 * addMessages.
	 */
	private List<ReleaseProblem> problems = new ArrayList<ReleaseProblem>();

	/**
	 * Constructor
	 */
	public ReleasePreCheckPage( final List<IFile> fesaFiles ) {
		super( Messages.get( Message.REPOSITORY_VERIFICATIONS_TITLE ) );
		setTitle( Messages.get( Message.REPOSITORY_VERIFICATIONS_TITLE ) );
		setDescription( Messages.get( Message.REPOSITORY_VERIFICATIONS_DESCRIPTION ) );
		this.fesaFiles = fesaFiles;
		// Stays incomplete until runPreCheck sets completion from the check results.
		setPageComplete( false );
	}

	/**
	 * Adds one expand item per problem level, or a single "Ready" item when there are no problems.
	 */
	private void addMessages() {

		// Indexes 0 to 3 line up with headers: error, warning, information, ready.
		Image[] images = { UIPreferences.ERROR.createImage(), UIPreferences.WARNING.createImage(), UIPreferences.INFO.createImage(), UIPreferences.VALID_DOC.createImage() };
		String[] headers = { "Error", "Warning", "Information", "Ready" };

		StringBuilder errors = new StringBuilder();
		StringBuilder warnings = new StringBuilder();
		StringBuilder info = new StringBuilder();

		// With no problems, only one expanded "Ready" section is shown, and the per-level sections
		// below are skipped.
		if ( problems.isEmpty() ) {
			Image image = images[3];
			String header = headers[3];
			Label l = new Label( projectDetails, SWT.LEFT | SWT.WRAP );
			String message = "Release can proceed:\n";
			message += "* All entities are valid\n";
			message += "* Release pre-check successful\n";
			message += "* Dependencies are available\n";
			message += "* Files are committed on repository\n";
			l.setText( message );

			final ExpandItem item = new ExpandItem( projectDetails, SWT.BAR );
			item.setText( header );
			item.setImage( image );
			// The height is the label's preferred height (-1 is SWT.DEFAULT), so the whole text
			// fits when the item is expanded.
			item.setHeight( l.computeSize( -1, -1 ).y );
			item.setControl( l );
			item.setExpanded( true );
			return;
		}

		for ( final ReleaseProblem problem : problems ) {
			// Example: a problem on document A with message m adds "A:\nm\n\n"; without a document
			// it adds only "m\n\n". A problem whose level is none of the three is dropped.
			String documentName = problem.getDocument() == null ? "" : problem.getDocument().getName() + ":\n";
			if ( problem.getLevel().equals( ReleaseProblem.Level.ERROR ) ) {
				errors.append( documentName + problem.getMessage() + "\n\n" );
			} else if ( problem.getLevel().equals( ReleaseProblem.Level.WARNING ) ) {
				warnings.append( documentName + problem.getMessage() + "\n\n" );
			} else if ( problem.getLevel().equals( ReleaseProblem.Level.INFO ) ) {
				info.append( documentName + problem.getMessage() + "\n\n" );
			}
		}

		// Sections are added in the order error, warning, information. Each appears only if it has
		// text, and each starts expanded.
		if ( !errors.toString().isEmpty() ) {
			Image image = images[0];
			String header = headers[0];
			Label l = new Label( projectDetails, SWT.LEFT | SWT.WRAP );
			l.setText( errors.toString() + "\n" );

			final ExpandItem item = new ExpandItem( projectDetails, SWT.BAR );
			item.setText( header );
			item.setImage( image );
			item.setHeight( l.computeSize( -1, -1 ).y );
			item.setControl( l );
			item.setExpanded( true );
		}

		if ( !warnings.toString().isEmpty() ) {
			Image image = images[1];
			String header = headers[1];
			Label l = new Label( projectDetails, SWT.LEFT | SWT.WRAP );
			l.setText( warnings.toString() + "\n" );

			final ExpandItem item = new ExpandItem( projectDetails, SWT.BAR );
			item.setText( header );
			item.setImage( image );
			item.setHeight( l.computeSize( -1, -1 ).y );
			item.setControl( l );
			item.setExpanded( true );
		}

		if ( !info.toString().isEmpty() ) {
			Image image = images[2];
			String header = headers[2];
			Label l = new Label( projectDetails, SWT.LEFT | SWT.WRAP );
			l.setText( info.toString() + "\n" );

			final ExpandItem item = new ExpandItem( projectDetails, SWT.BAR );
			item.setText( header );
			item.setImage( image );
			item.setHeight( l.computeSize( -1, -1 ).y );
			item.setControl( l );
			item.setExpanded( true );
		}
	}

	/**
	 * Checks whether each project's repository ignore setting is configured, configuring it and refreshing the
	 * project if not.
	 * 
	 * @return false if the check failed for a project
	 */
	private boolean checkLocalFilesIgnored() {

		// Files are checked one by one, so a project holding several files is checked once per
		// file.
		for ( IFile f : fesaFiles ) {

			IProject project = f.getProject();
			File projectFileLocation = project.getLocation().toFile();

			try {

				// A failed refresh below is recorded only as a warning and does not make this
				// method return false.
				if ( !REPOSITORY_MANAGER.isIgnoreConfigured( projectFileLocation ) ) {

					REPOSITORY_MANAGER.configureIgnore( projectFileLocation );

					try {
						ShareOnRepositoryHandler.refreshProjectSVN( project );
					} catch ( CoreException ex ) {
						LOGGER.warn( "Error refreshing project", ex );
						problems.add( new DefaultReleaseProblem( ReleaseProblem.Level.WARNING, new FesaDocument( f.getLocation().toFile() ),
                                "Error refreshing project" + ex.getMessage(), null) );
					}
				}
			} catch ( FesaException ex ) {
				LOGGER.error( "Exception checking project local files ignored", ex );
				// Records an error against the file's document, then returns false, leaving any
				// later files unchecked.
				problems.add( new DefaultReleaseProblem( ReleaseProblem.Level.ERROR, new FesaDocument( f.getLocation().toFile() ),
						"Exception checking project local files ignored " + ex.getMessage(), null ) );
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a lab warning problem for each document that has lab warnings.
	 */
	public void checkForLabWarnings() {
		// A FesaException for one file adds an error problem and moves on to the next file, so
		// this check never stops early and never changes page completion.
		for ( final IFile f : fesaFiles ) {
			FesaDocument fesaDocument = new FesaDocument( f.getLocation().toFile() );
			try {
				final String[] labWarnings = EXTENSION.getLabWarnings( fesaDocument );

				// Example: warnings w1 and w2 give the class-version-exists text, ":\n", then
				// "\tw1\tw2", with no separator after each entry.
				if ( labWarnings.length > 0 ) {
					StringBuilder message = new StringBuilder();
					message.append( Messages.getError( ErrorMessage.CLASS_VERSION_EXISTS ) + ":\n" );
					for ( String labWarning : labWarnings ) {
                        message.append("\t" + labWarning);
					}
					problems.add( new LabWarning( fesaDocument, message.toString() ) );
				}
			} catch ( final FesaException ex ) {
				LOGGER.error( "Exception checking lab warnings for projects ", ex );
				problems.add( new DefaultReleaseProblem( ReleaseProblem.Level.ERROR, new FesaDocument( f.getLocation().toFile() ),
						"Exception checking lab warnings for projects " + ex.getMessage(), null ) );
			}
		}
	}

	private void clearPreviousMessages() {
		warningMessages.clear();
		errorMessages.clear();
		infoMessages.clear();
	}

	/**
	 * Runs all release checks and shows their results.
	 */
	public void runPreCheck() {
		try {

			// The new expand bar is created on the old one's parent, so createControl must have
			// run before this.
			clearPreviousMessages();

			// Re-populate expand bar
			projectDetails = new ExpandBar( projectDetails.getParent(), SWT.V_SCROLL );
			setControl( projectDetails );

			// With fork false, the runnable runs on the UI thread, so it can build and lay out SWT
			// widgets directly; the cancel flag is false.
			getContainer().run( false, false, new IRunnableWithProgress() {
				@Override
				public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
					// Total work is twice the file count, e.g. 3 files give 6 units.
					monitor.beginTask( Messages.get( Message.REPOSITORY_VERIFICATIONS_TITLE ), fesaFiles.size() * 2 );

					final List<FesaDocument> fesaDocuments = PluginUtils.toFesaDocuments( fesaFiles );

					// Cleared inside the run so each run starts empty; the checks below append to
					// it before addMessages reads it.
					problems.clear();

					// First check documents and their dependencies
					boolean complete = RELEASE_CHECKER.isReleasePossible( fesaDocuments, selectedCpus, problems, sortedDocuments );

					// Then check supplementary requirements
					complete &= checkLocalFilesIgnored();

					// Lab warnings only add problems; they do not affect the complete flag.
					checkForLabWarnings();

					// Finally add all messages organized by category
					addMessages();

					// True only if both isReleasePossible and checkLocalFilesIgnored returned
					// true.
					setPageComplete( complete );

					projectDetails.layout();
					projectDetails.getParent().layout();
					monitor.done();
				}
			} );
		} catch ( InvocationTargetException | InterruptedException ex ) {
			// After a failed or interrupted run, the buttons are still updated below using the
			// last completion state that was set.
			ex.printStackTrace();
		}
		getWizard().getContainer().updateButtons();
	}

	@Override
	public void setVisible( boolean visible ) {
		super.setVisible( visible );
		if ( visible ) {
			// Every time the page is shown, the checks run again and the results are rebuilt.
			runPreCheck();
		}
	}

	@Override
	public void createControl( Composite parent ) {
		projectDetails = new ExpandBar( parent, SWT.V_SCROLL );
		setControl( projectDetails );
	}

	/**
	 * The caller's list is kept as is and takes effect on the next run.
	 */
	public void setSelectedCpus( List<String> selectedCpus ) {
		this.selectedCpus = selectedCpus;
	}

	/**
	 * @return the problems found by the last check
	 */
	public List<ReleaseProblem> getProblems() {
		// Returns the field's own list, which the next run clears and refills in place.
		return problems;
	}

	/**
	 * @return the sortedDocuments
	 */
	public SortedSet<DependencyContainer> getSortedDocuments() {
		// The same set instance that the release checker receives on each run.
		return sortedDocuments;
	}
}
