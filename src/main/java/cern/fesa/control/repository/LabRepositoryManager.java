package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;

/**
 * The lab repository manager: it gives access to the credentials it connects with.
 */
public class LabRepositoryManager extends DefaultRepositoryManager {

	/**
	 * Own copy, because the superclass field is private; the setter keeps both in step.
	 */
	private CredentialProvider credentialProvider;

	@Override
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		super.setCredentialProvider(credentialProvider);
		this.credentialProvider = credentialProvider;
	}

	/**
	 * @return the credential provider of the repository
	 */
	public CredentialProvider getCredentialProvider() {
		return credentialProvider;
	}

}
