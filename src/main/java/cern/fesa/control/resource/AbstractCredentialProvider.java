package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the credential providers: a user is an administrator if his user name is one of the configured admins.
 */
public abstract class AbstractCredentialProvider implements CredentialProvider {

    /**
     * Empty until setAdmins is called, so nobody is an administrator by default.
     */
    private Set<String> admins = Collections.emptySet();

    /**
     * @param admins the user names of the administrators, comma separated
     */
    public void setAdmins(String admins) {
        // Example: " u1 , u2 " gives {"u1", "u2"}; trim removes outer spaces and the regex the
        // ones around commas.
        this.admins = new HashSet<>(Arrays.asList(admins.trim().split("\\s*,\\s*")));
    }

    @Override
    public boolean isAdmin() throws FesaException {
        // Exact, case-sensitive match on the user name.
        return admins.contains(getUserName());
    }

}
