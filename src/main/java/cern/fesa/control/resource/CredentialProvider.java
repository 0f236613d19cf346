package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * Provides the credentials of the user.
 */
public interface CredentialProvider {

    /**
     * Used by the repository manager when the default SVN credentials fail.
     */
    String getUserName() throws FesaException;

    String getPassword() throws FesaException;

    /**
     * @return true if the user is a FESA administrator
     */
    boolean isAdmin() throws FesaException;

}
