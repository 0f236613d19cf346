package cern.fesa.control.configuration;

/**
 * Lab settings of the plug-in: the repository locations of the classes and deploy-units.
 */
public class LabConfigurationManager extends ConfigurationManager {

	// locations relative to the repository root, as the repository manager uses them
	private static final String CLASS = "/class";
	private static final String DEPLOY_UNIT = "/deploy-unit";

	/**
	 * Expected without a trailing slash: a root r gives r/class and r/deploy-unit.
	 */
	private String repositoryUrl;

	/**
	 * @param repositoryUrl the URL of the repository root
	 */
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getRepositoryUrlClasses() {
		return repositoryUrl + CLASS;
	}

	public String getRepositoryUrlDeployUnits() {
		return repositoryUrl + DEPLOY_UNIT;
	}

}
