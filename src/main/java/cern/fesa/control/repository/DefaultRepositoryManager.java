/*
 * Stores FESA projects in a Subversion repository through SVNKit. It builds repository URLs for
 * class and deploy-unit projects under trunk or tags, and uses them to check whether projects and
 * tags exist, delete tags, import and check out projects, commit, add files, read working-copy
 * status and branch names, and set the svn:ignore and svn:mime-type properties. One lazily created
 * SVNClientManager is shared by all operations. Nearly every public method calls createClient when
 * it is null, and createClient tries default authentication before falling back to the credential
 * provider. repositoryUrl must be set before any call that builds a URL or connects, and
 * resetConnection drops the client so the next call reconnects.
 */
package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultRepositoryManager implements RepositoryManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRepositoryManager.class);

	/**
	 * Newline-separated names written as svn:ignore by configureIgnore and checked one by one in
	 * isIgnoreConfigured; splitting on "\n" yields four entries.
	 */
	private static final String IGNORE = "bin\n" + "build\n" + "precompiled\n" + "generated";

	/**
	 * Folder segments placed after the project name by createRemoteURL; TAGS is used for tag
	 * checks and deletion, and TRUNK for sharing.
	 */
	private static final String TRUNK = "trunk/";
	private static final String BRANCHES = "branches/";
	private static final String TAGS = "tags/";

	// location relative to repository root
	private static final String CLASS = "/class";
	private static final String DEPLOY_UNIT = "/deploy-unit";

	/**
	 * Base repository URL parsed by createRemoteURL and checkCredential; getProjectBranch also
	 * uses its path to locate the branches folder.
	 */
	private String repositoryUrl;
	/**
	 * Null until createClient succeeds, and set back to null by resetConnection.
	 */
	private SVNClientManager client;

	/**
	 * Consulted only when authentication with the default stored credentials fails in
	 * createClient.
	 */
	private CredentialProvider credentialProvider;

	/**
	 * @param repositoryUrl the repositoryUrl to set
	 */
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}
	
	/**
	 * @param credentialProvider the credentialProvider to set
	 */
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	@Override
	public String getProjectsRepositoryLocation(ProjectType projType) throws FesaException {
		try {
			// An empty project name makes createRemoteURL stop after the project-type folder, so
			// the result is the base URL followed by /class or /deploy-unit, in decoded form.
			return createRemoteURL("", projType).toDecodedString();
		} catch (SVNException | FesaException e) {
			throw new FesaException("Could not create repository location", e);
		}
	}

	@Override
	public boolean doesProjectExist(String projectName, ProjectType projectType) throws FesaException {
		LOGGER.debug("Check if project with name {} already exists in repository", projectName);
		if (client == null) {
			createClient();
		}
		try {
			SVNURL url = createRemoteURL(projectName, projectType);
			// The repository is opened at the project URL, so the empty relative path checks that
			// URL itself; revision -1 means HEAD. Any node kind other than NONE, file or
			// directory, counts as existing.
			if (SVNNodeKind.NONE == client.createRepository(url, false).checkPath("", -1L)) {
				return false;
			}
		} catch (SVNException e) {
			throw new FesaException(
					new StringBuilder().append("Could not check if project with name ").append(projectName)
							.append(" already exists in repository").toString(), e);
		}
		return true;
	}

	@Override
	public boolean doesProjectExist(String url) throws FesaException {
		LOGGER.debug("Check if URL {} exists in repository", url);
		if (client == null) {
			createClient();
		}
		try {
			// The URL must already be URI-encoded; a malformed one raises SVNException, which is
			// wrapped below.
			SVNURL svnURL = SVNURL.parseURIEncoded(url);
			if (SVNNodeKind.NONE == client.createRepository(svnURL, false).checkPath("", -1L)) {
				return false;
			}
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not check if URL ").append(url)
					.append(" exists in repository").toString(), e);
		}
		return true;
	}

	@Override
	public boolean doesTagExist(String projectName, ProjectType projectType, Version version) throws FesaException {
		LOGGER.debug("Check if project {} is already tagged for version {}", projectName, version);
		if (client == null) {
			createClient();
		}
		try {
			// The resulting URL has the form base/class/<project>/tags/<version in SVN format>, or
			// /deploy-unit instead of /class.
			SVNURL url = createRemoteURL(projectName, projectType, TAGS, version);
			if (SVNNodeKind.NONE == client.createRepository(url, false).checkPath("", -1L)) {
				return false;
			}
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not check if project ").append(projectName)
					.append(" is already tagged for version ").append(version).toString(), e);
		}
		return true;
	}

	@Override
	public void deleteTag(String projectName, ProjectType projectType, Version version, String commitMessage)
			throws FesaException {
		LOGGER.debug("Delete {} project tag with version {}", projectName, version);
		if (client == null) {
			createClient();
		}
		try {
			SVNURL url = createRemoteURL(projectName, projectType, TAGS, version);
			// Deletes directly on the server as a single commit with the given message; no working
			// copy is involved.
			client.getCommitClient().doDelete(new SVNURL[] { url }, commitMessage);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not delete ").append(projectName)
					.append(" tag ").append(version).toString(), e);
		}
	}

	@Override
	public boolean isProjectWorkingCopy(File projectRoot) throws FesaException {
		LOGGER.debug("Check if {} is a working copy", projectRoot.getName());
		if (client == null) {
			createClient();
		}
		try {
			// The returned text is compared with the literal "Unversioned directory" to tell that
			// the folder is not under version control; any other ID counts as a working copy.
			String id = client.getWCClient().doGetWorkingCopyID(projectRoot, "");
			return !id.equals("Unversioned directory");
		} catch (SVNException e) {
			throw new FesaException(
					new StringBuilder().append("Could not check if ").append(projectRoot).append(" is a working copy").toString(), e);
		}
	}

	@Override
	public String getProjectBranch(File projectRoot) throws FesaException {
		LOGGER.debug("Check if {} is in a branch", projectRoot.getName());

		// isProjectWorkingCopy creates the client if needed, which is why client is used below
		// without a null check.
		if (isProjectWorkingCopy(projectRoot)) {
			try {
				// Get project SVN URL. Note that svn:externals links would point to other folder & repository
				SVNURL repoUrl = client.getWCClient().doInfo(projectRoot, SVNRevision.HEAD).getURL();

				String repoPath = repoUrl.getPath();
				// Only URL paths are compared, so scheme and host play no part. Because
				// "branches/" is concatenated directly, a base URL path of "/repo/" gives
				// "/repo/branches/".
				String branchesPath = new URL(repositoryUrl).getPath() + BRANCHES;
				
				if (!repoPath.startsWith(branchesPath)) {
					// The project is not in a branch
					return null;
				}

				// Example: "/repo/branches/class/Foo/dev" becomes "class/Foo/dev", the last slash
				// is at 9, branchStartIndex is 10, and the branch name is "dev". A path with no
				// slash gives 0, and a trailing slash gives an empty name; both are rejected.
				repoPath = repoPath.substring(branchesPath.length());
				int branchStartIndex = 1 + repoPath.lastIndexOf('/');
				String branchName = repoPath.substring(branchStartIndex);
				
				if (branchStartIndex == 0 || branchName.length() == 0 || branchName.indexOf('/') != -1) {
					throw new FesaException(new StringBuilder().append("Could not extract branch name from string ").append(repoPath).toString());
				}
				
				return branchName;
			} catch (Exception e) {
				throw new FesaException(
						new StringBuilder().append("Could not check if ").append(projectRoot).append(" is a branch").toString(), e);
			}
		}
		// A folder that is not a working copy reports no branch instead of failing.
		return null;
	}

	@Override
	public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
		return getProjectBranch(projectRoot) != null;
	}

	@Override
	public List<File> projectStatus(File projectRoot) throws FesaException {
		LOGGER.debug("Check status for {}", projectRoot.getName());
		if (client == null) {
			createClient();
		}

		// Get the canonical file to fix make sure it is truly the root (e.g. in the case of symbolic links)
		final File projectCanonical;
		try {
			projectCanonical = projectRoot.getCanonicalFile();
		} catch (IOException e) {
			final String message = new StringBuilder().append("Error getting canonical path of ").append(projectRoot.getPath()).toString();
			LOGGER.error(message, e);
			// The IOException is logged here but not attached to the thrown exception.
			throw new FesaException(message);
		}

		// Filled by the handler while doStatus runs. Entries are relative to the project root when
		// the conversion below succeeds.
		final List<File> fileList = new ArrayList<>();
		// create a handler to collect files
		ISVNStatusHandler handler = new ISVNStatusHandler() {
			@Override
			public void handleStatus(SVNStatus status) throws SVNException {
				SVNStatusType statusType = status.getContentsStatus();
				// Only the contents status is read, so entries that are normal or ignored are
				// skipped, and property-only changes are not reported.
				if (statusType != SVNStatusType.STATUS_NORMAL && statusType != SVNStatusType.STATUS_IGNORED) {
					File f = status.getFile();
					if (f.isAbsolute()) {
						// convert the absolute path into one relative to the project root
						try {
							f = f.getCanonicalFile();
							if (f.getPath().startsWith(projectCanonical.getPath())) {
								// The +1 drops the separator. For example, root "/w/p" and file
								// "/w/p/src/a.xml" give "src/a.xml".
								f = new File(f.getPath().substring(projectCanonical.getPath().length() + 1));
							} else {
								// On a mismatch, the absolute canonical path is kept in the list.
								LOGGER.warn(
										new StringBuilder().append("Expected file ").append(f.getPath()).append(" to start with ")
												.append(projectCanonical.getPath()).toString());
							}
						} catch (IOException e) {
							final String message = new StringBuilder().append("Error getting canonical path of ")
									.append(f.getPath()).toString();
							LOGGER.error(message, e);
							// FIXME how should we handle this?
						}
					}
					// Paths that SVNKit already reports as relative are added unchanged.
					fileList.add(f);
				}
			}
		};
		try {
			// Status is computed locally without contacting the server, at full depth, reporting
			// only non-trivial entries and excluding ignored ones.
			client.getStatusClient().doStatus(projectRoot, null, SVNDepth.INFINITY, false, false, false, true,
					handler, null);
		} catch (SVNException e) {
			throw new FesaException(
					new StringBuilder().append("Could not check status for ").append(projectRoot.getName()).toString(), e);
		}
		return fileList;
	}

	@Override
	public void shareProject(File projectRoot, ProjectType projectType, boolean createLayout) throws FesaException {
		LOGGER.debug("Share project {} in repository", projectRoot.getName());
		if (client == null) {
			createClient();
		}
		// The directory name becomes the project name, so the target is .../<type
		// folder>/<directory name>/trunk.
		String projectName = projectRoot.getName();
		try {
			SVNURL url = createRemoteURL(projectName, projectType);
			String commitMessage = new StringBuilder().append("Share project ").append(projectName)
					.append(" into fesa repository").toString();
			shareProject(projectRoot, url, commitMessage, createLayout);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not share project ")
					.append(projectRoot.getName()).append(" in repository").toString(), e);
		}
	}

	protected void shareProject(File projectRoot, SVNURL url, String commitMessage, boolean createLayout)
			throws FesaException {
		if (client == null) {
			createClient();
		}
		// EMPTY imports only the directory itself, leaving the remote trunk empty, while INFINITY
		// imports the whole tree.
		SVNDepth depth = SVNDepth.EMPTY;
		if (createLayout) {
			depth = SVNDepth.INFINITY;
		}
		SVNCommitClient commitClient = client.getCommitClient();
		try {
			// Imports with no extra properties, applying global ignores and skipping unknown node
			// types.
			commitClient.doImport(projectRoot, url, commitMessage, null, true, true, depth);

			// Checkout to the root of the project folder so that one can commit the evolution
			SVNUpdateClient updateClient = client.getUpdateClient();
			// Checking out over the existing folder turns it into a working copy. Unversioned
			// local files are allowed to stay in place as obstructions.
			updateClient.doCheckout(url, projectRoot, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);

			// Runs after the checkout because setting svn:ignore and deleting ignored folders both
			// need a working copy.
			configureIgnore(projectRoot);
			if (!createLayout) {
				// the files that were not imported are scheduled for addition, to be committed by the user
				client.getWCClient().doAdd(projectRoot, true, false, false, SVNDepth.INFINITY, false, false);
			}
			// Runs after the add step so that the descriptor file is under version control, either
			// imported or scheduled for addition, before its property is set.
			configureXMLMIMEFileType(projectRoot);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not share project ")
					.append(projectRoot.getName()).append(" in repository").toString(), e);
		}
	}

	@Override
	public void checkout(String url, File destination) throws FesaException {
		if (client == null) {
			createClient();
		}
		try {
			SVNUpdateClient updateClient = client.getUpdateClient();
			SVNURL svnURL = SVNURL.parseURIEncoded(url);
			// Checks out HEAD into the destination at full depth and allows unversioned files
			// already there.
			updateClient.doCheckout(svnURL, destination, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not checkout URL ").append(url)
					.append(" to destination ").append(destination.getAbsolutePath()).toString(), e);
		}
	}

	@Override
	public void commit(File path, String commitMessage, boolean recursive) throws FesaException {
		if (client == null) {
			createClient();
		}
		try {
			SVNCommitClient commitClient = client.getCommitClient();
			final SVNDepth depth;
			// A non-recursive commit uses IMMEDIATES, so the path and its direct children are
			// committed.
			if (recursive) {
				depth = SVNDepth.INFINITY;
			} else {
				depth = SVNDepth.IMMEDIATES;
			}
			// Commits without keeping locks, without revision properties or changelists, and
			// without force.
			commitClient.doCommit(new File[] { path }, false, commitMessage, null, null, false, false, depth);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not commit ").append(path.getAbsolutePath()).toString(), e);
		}
	}

	@Override
	public void add(File[] files) throws FesaException {
		LOGGER.debug("Add files {} in repository", (Object) files);
		if (client == null) {
			createClient();
		}
		try {
			SVNWCClient wcClient = client.getWCClient();
			// Force and parent climbing are enabled, so paths that are already versioned do not
			// fail and unversioned parent folders are added as well.
			wcClient.doAdd(files, true, false, true, SVNDepth.INFINITY, true, false, true);
		} catch (SVNException e) {
			throw new FesaException("Could not add files in repository", e);
		}
	}

	@Override
	public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
		if (client == null) {
			createClient();
		}
		SVNWCClient wcClient = client.getWCClient();
		try {
			SVNPropertyData propertyData = wcClient.doGetProperty(projectRoot, SVNProperty.IGNORE, null, null);
			// A null result means svn:ignore is not set on the project root at all.
			if (propertyData == null) {
				LOGGER.debug("SVN property {} is not configured for {}", SVNProperty.IGNORE, projectRoot.getName());
				return false;
			}

			String[] ignoredTokens = getDefaultSVNIgnore().split("\n");
			String value = propertyData.getValue().getString();

			for (String token : ignoredTokens) {
				// This is a substring test: a value of "bin\nbuild\nprecompiled\ngenerated\n*.o"
				// passes, and so would one that merely contains each word inside longer entries.
				if (!value.contains(token)) {
					// we could be more thorough and check tokens are in the
					// list but the svn:ignore property can actually contain a
					// mix of regx/filters/glob so instead we just check if the
					// string is included
					LOGGER.debug("SVN property {} for {} does not contain {}", SVNProperty.IGNORE, projectRoot.getName(),
							token);
					return false;
				}
			}

			return true;
		} catch (SVNException e) {
			throw new FesaException(
					new StringBuilder().append("Could not get ").append(SVNProperty.IGNORE).append(" property for ")
							.append(projectRoot.getName()).toString(),
					e);
		}
	}

	@Override
	public void configureIgnore(File projectRoot) throws FesaException {
		configureIgnore(projectRoot, getDefaultSVNIgnore());
	}

	@Override
	public void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException {
		if (client == null) {
			createClient();
		}
		// The whole string becomes the property value, replacing any existing svn:ignore rather
		// than merging with it.
		SVNPropertyValue svnIgnore = SVNPropertyValue.create(svnIgnoreString);
		SVNWCClient wcClient = client.getWCClient();
		try {
			String[] ignoredTokens = svnIgnoreString.split("\n");

			for (String token : ignoredTokens) {
				// Each token is treated as a path directly under the root. Any existing one is
				// scheduled for deletion from version control, without force and not as a dry run.
				File igonredFile = new File(projectRoot, token);
				if (igonredFile.exists()) {
					try {
						wcClient.doDelete(igonredFile, false, false);
					} catch (SVNException e) {
						// ignore if folder that should exist but does not - e.g. bin
					}
				}
			}

			// Set on the root only (EMPTY depth), so the patterns match names directly inside the
			// project folder.
			wcClient.doSetProperty(projectRoot, SVNProperty.IGNORE, svnIgnore, false, SVNDepth.EMPTY, null, null);
		} catch (SVNException e) {
			throw new FesaException(new StringBuilder().append("Could not configure SVN ignore settings for ")
					.append(projectRoot.getName()).toString(), e);
		}
	}

	@Override
	public void connect() throws FesaException {
		if (client == null) {
			createClient();
		}
	}

	@Override
	public void checkCredential(String userName, String password) throws FesaException {
		LOGGER.debug("Check credential for user {}", userName);
		// Builds an authentication manager from the given user name and password only for the
		// check. Nothing is stored and the cached client is left unchanged.
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(userName, password);
		checkCredential(authManager);
	}

	@Override
	public void resetConnection() {
		LOGGER.debug("Reset connection to repository");
		// The next operation that needs the client will authenticate again through createClient.
		client = null;
	}

	protected void checkCredential(ISVNAuthenticationManager authManager) throws FesaException {
		try {
			SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);
			SVNRepository repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authManager);
			// Contacts the server; both an authentication failure and an unreachable repository
			// end up as a FesaException.
			repository.testConnection();
		} catch (SVNException e) {
			throw new FesaException("Repository authentification failed", e);
		}
	}

	protected void createClient() throws FesaException {
		LOGGER.debug("Create connection to repository");
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// The default manager relies on credentials cached in the standard Subversion
		// configuration area.
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager();
		try {
			checkCredential(authManager);
		} catch (FesaException e) {
			// try again using credential provider
			String userName = credentialProvider.getUserName();
			String password = credentialProvider.getPassword();
			authManager = SVNWCUtil.createDefaultAuthenticationManager(userName, password);
			checkCredential(authManager);
		}
		// Assigned only after a successful check, so a failed createClient leaves client null and
		// a later call tries again.
		client = SVNClientManager.newInstance(options, authManager);
	}

	protected SVNURL createRemoteURL(String projectName, ProjectType projectType) throws SVNException, FesaException {
		return createRemoteURL(projectName, projectType, TRUNK, null);
	}

	protected SVNURL createRemoteURL(String projectName, ProjectType projectType, String folder, Version version)
			throws SVNException, FesaException {
		SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);
		// Every type other than CLASS_PROJECT is placed under /deploy-unit.
		if (projectType == ProjectType.CLASS_PROJECT) {
			url = url.appendPath(CLASS, true);
		} else {
			url = url.appendPath(DEPLOY_UNIT, true);
		}
		// The project name and folder are appended only for a non-empty name, but a version is
		// appended even when the name is empty.
		if (projectName != null && !projectName.isEmpty()) {
			url = url.appendPath(projectName + "/", true);
			url = url.appendPath(folder + "/", true);
		}

		if (version != null) {
			url = url.appendPath(version.toSVNFormat(), true);
		}
		return url;
	}

	@Override
	public void configureXMLMIMEFileType(File projectRoot) throws FesaException {
		if (client == null) {
			createClient();
		}
		String projectPath = projectRoot.getAbsolutePath();
		String projectName = projectRoot.getName();
		// Looks for src/<name>.design first and falls back to src/<name>.deploy. The fallback file
		// is not checked for existence, so if it is missing the property call fails with an
		// SVNException.
		String filePath = projectPath + File.separator + "src" + File.separator + projectName + ".design";
		File fesaXMLFile = new File(filePath);
		if (!fesaXMLFile.exists()) {
			filePath = projectPath + File.separator + "src" + File.separator + projectName + ".deploy";
			fesaXMLFile = new File(filePath);
		}
		if (fesaXMLFile != null) {
			SVNPropertyValue svnMIMEType = SVNPropertyValue.create("text/xml");
			SVNWCClient wcClient = client.getWCClient();
			try {
				// Sets svn:mime-type to text/xml on that single file only.
				wcClient.doSetProperty(fesaXMLFile, SVNProperty.MIME_TYPE, svnMIMEType, false, SVNDepth.EMPTY, null, null);
			} catch (SVNException e) {
				throw new FesaException(new StringBuilder().append("Could not configure SVN ignore settings for ")
						.append(projectRoot.getName()).toString(), e);
			}
		}
	}

	@Override
	public String getDefaultSVNIgnore() {
		return IGNORE;
	}

	@Override
	public String getBeansRepositoryLocation() {
		return null; // no beans repository available
	}

    @Override
    public boolean isUserAuthenticated(String projectName) {
        // Reports false for every project name.
        return false;
    }

}
