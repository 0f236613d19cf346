/*
 * Wizard page that shows the documents to be released as a tree, each with its dependencies, plus
 * a label naming the CPUs chosen for the release. createControl must run first, because
 * populateData and setSelectedCpus both use the tree and label it builds. populateData runs on the
 * UI thread inside the wizard container. It empties the tree, adds one top node per dependency
 * container in the set's order, and under each a "Depends on:" node listing associations and then
 * compositions. A dependency named in a LocalClassVersionNotUsed problem for the same document is
 * marked with a warning suffix and a yellow background.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.release.DependencyContainer;
import cern.fesa.control.release.LocalClassVersionNotUsed;
import cern.fesa.control.release.ReleaseProblem;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseSummaryPage extends WizardPage {

	/**
	 * Logging
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger( ReleaseSummaryPage.class );

	/**
	 * Holds the set from the last populateData call; the runnable iterates it in its sorted order.
	 */
	private SortedSet<DependencyContainer> fesaDocuments;

	private Composite container;
	private Tree dependencyTree;
	private Label selectedCpusLabel;

	/**
	 * Constructor
	 */
	public ReleaseSummaryPage() {
		super( Messages.get( Message.RELEASE_SUMMARY_TITLE ) );
		setTitle( Messages.get( Message.RELEASE_SUMMARY_TITLE ) );
		setDescription( Messages.get( Message.RELEASE_SUMMARY_DESCRIPTION ) );
		setPageComplete( false );
	}

	/**
	 * Removes every item, so repeated populateData calls rebuild the tree rather than adding more
	 * nodes.
	 */
	private void resetTree() {
		dependencyTree.removeAll();
	}

	@Override
	public void createControl( final Composite parent ) {
		// Create UI
		this.container = new Composite( parent, SWT.NONE );
		GridLayout layout = new GridLayout( 1, false );
		this.container.setLayout( layout );
		this.container.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, true ) );

		this.dependencyTree = new Tree( this.container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI );
		this.dependencyTree.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

		// Sits below the tree in the one-column grid; its text comes from setSelectedCpus.
		this.selectedCpusLabel = new Label( container, SWT.NONE );

		setControl( container );
	}

	class ClassVersion {

		private String name;
		private Version version;

		public ClassVersion( final String name, final Version version ) {
			this.name = name;
			this.version = version;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the version
		 */
		public Version getVersion() {
			return version;
		}
	}

	/**
	 * @return names of the dependencies of the document for which a local class version is not used
	 */
	private List<String> getUnusedLocalClasses( final FesaDocument document, final List<ReleaseProblem> problems ) {
		final List<String> result = new ArrayList<String>();
		// Keeps only LocalClassVersionNotUsed problems whose document equals the given one.
		// Returns an empty list when none match, and keeps duplicates.
		for ( final ReleaseProblem problem : problems ) {
			if ( problem instanceof LocalClassVersionNotUsed ) {
				final LocalClassVersionNotUsed data = (LocalClassVersionNotUsed) problem;
				if ( data.getDocument().equals( document ) )
					result.add( data.getDependencyName() );
			}
		}
		return result;
	}

	/**
	 * Populate data into tree
	 */
	public void populateData( final SortedSet<DependencyContainer> sortedDocuments, final List<ReleaseProblem> problems ) {
		// The runnable below reads this field rather than the parameter.
		this.fesaDocuments = sortedDocuments;

		try {
			getContainer().run( false, false, new IRunnableWithProgress() {
				@Override
				public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
					// Total work is twice the document count, e.g. 4 documents give 8 units.
					monitor.beginTask( Messages.get( Message.RELEASE_SUMMARY_TITLE ), fesaDocuments.size() * 2 );

					resetTree();

					Image classImage = UIPreferences.CLASS_PROJECT.createImage();
					Image deployImage = UIPreferences.DEPLOY_PROJECT.createImage();

					for ( final DependencyContainer depContainer : fesaDocuments ) {

						try {
							// If a document below throws FesaException, it is logged and the loop
							// goes on with the next container.
							FesaDocument fesaDocument = depContainer.fesaDocument;

							TreeItem item = new TreeItem( dependencyTree, SWT.NONE );
							item.setExpanded( true );
							// The node is created before the document is read, so if reading
							// fails, the node stays in the tree without text.
							item.setText( fesaDocument.getProjectName() + " " + fesaDocument.read().getVersion() );
							// Class projects get the class icon; any other project type gets the
							// deploy icon.
							if ( fesaDocument.getProjectType() == ProjectType.CLASS_PROJECT )
								item.setImage( classImage );
							else
								item.setImage( deployImage );

							// The test is on getDependencies, while the children come from
							// getAssociations and getCompositions.
							if ( !depContainer.getDependencies().isEmpty() ) {
								TreeItem depends = new TreeItem( item, SWT.NONE );
								depends.setExpanded( true );
								depends.setText( "Depends on:" );

								// Computed once per document and used for both the association and
								// the composition children.
								List<String> unusedLocalClasses = getUnusedLocalClasses( fesaDocument, problems );
								Image associationImage = UIPreferences.ASSOCIATION.createImage();
								for ( DesignClassHeader dep : depContainer.getAssociations() ) {
									TreeItem child = new TreeItem( depends, SWT.NONE );
									child.setExpanded( true );
									child.setText( dep.getName() + " " + dep.getVersion() );
									child.setImage( associationImage );

									// A match by name turns the text into "<name> <version> -
									// Warning: ..." with white text on dark yellow; the same
									// marking is applied to compositions below.
									if ( unusedLocalClasses.contains( dep.getName() ) ) {
										child.setText( child.getText() + " - Warning: local class available with a different version!" );
										child.setForeground( dependencyTree.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
										child.setBackground( dependencyTree.getDisplay().getSystemColor( SWT.COLOR_DARK_YELLOW ) );
									}
								}

								Image compositionImage = UIPreferences.CLASS_PROJECT.createImage();
								for ( DesignClassHeader dep : depContainer.getCompositions() ) {
									TreeItem child = new TreeItem( depends, SWT.NONE );
									child.setExpanded( true );
									child.setText( dep.getName() + " " + dep.getVersion() );
									child.setImage( compositionImage );

									if ( unusedLocalClasses.contains( dep.getName() ) ) {
										child.setText( child.getText() + " - Warning: local class available with a different version!" );
										child.setForeground( dependencyTree.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
										child.setBackground( dependencyTree.getDisplay().getSystemColor( SWT.COLOR_DARK_YELLOW ) );
									}
								}
							}

						} catch ( FesaException e ) {
							LOGGER.error( Messages.getError( ErrorMessage.RELEASE_SUMMARY_NOT_POSSIBLE ), e );// continue
						}
					}

					dependencyTree.layout();
					container.layout();
					container.getParent().layout();
					monitor.done();
					// Set to true even if some documents failed to read, since those failures are
					// only logged.
					setPageComplete( true );
				}
			} );
		} catch ( InvocationTargetException | InterruptedException ex ) {
			// Only a failure of the run itself leaves the page incomplete.
			LOGGER.error( Messages.getError( ErrorMessage.RELEASE_SUMMARY_TREE_NOT_POPULATED ), ex );
			setPageComplete( false );
		}
	}

	public void setSelectedCpus( final List<String> selectedCpus ) {
		// Example: ["a","b"] shows "Releasing for CPU(s): a, b", while an empty list clears the
		// label. The label must already exist from createControl.
		if ( !selectedCpus.isEmpty() ) {
			selectedCpusLabel.setText( "Releasing for CPU(s): " + String.join( ", ", selectedCpus ) );
		} else {
			selectedCpusLabel.setText( "" );
		}
		// Lays out the container again so the label resizes to its new text.
		selectedCpusLabel.getParent().layout();
	}
}
