package cern.fesa.control.release;

import java.util.Objects;

/**
 * An environment one can release and export to, with the database environment that belongs to it.
 */
public class ReleaseEnvironment {

    private String name;
    private String databaseEnvironment;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the key of the database environment, e.g. PRO or DEV
     */
    public String getDatabaseEnvironment() {
        return databaseEnvironment;
    }

    public void setDatabaseEnvironment(final String databaseEnvironment) {
        this.databaseEnvironment = databaseEnvironment;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal only when name and database environment both match, null fields included;
        // instanceof also rejects null.
        if (!(obj instanceof ReleaseEnvironment)) {
            return false;
        }
        final ReleaseEnvironment other = (ReleaseEnvironment) obj;
        return Objects.equals(name, other.name) && Objects.equals(databaseEnvironment, other.databaseEnvironment);
    }

    /**
     * Uses the same two fields as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, databaseEnvironment);
    }

    /**
     * Shows only the name, so environments differing only in database environment print alike.
     */
    @Override
    public String toString() {
        return name;
    }

}
