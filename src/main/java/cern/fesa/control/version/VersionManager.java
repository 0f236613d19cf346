/*
 * Lists installed framework and codegen versions by scanning the directories supplied by the
 * resource locator, taking each directory name as a version. The credential provider and resource
 * locator setters must be called before any lookup. Framework scanning filters unreleased versions
 * by admin status and reads a per-version minimum plugin version. It can also tag each version
 * with the CPUs whose framework directory holds a same-named entry. Result sets are sorted in
 * descending order so the latest-version helpers take the first suitable element, and every lookup
 * rescans the file system.
 */
package cern.fesa.control.version;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving data about FESA versions and other resources
 */
public class VersionManager {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(VersionManager.class);

  /**
   * Marker file: its presence inside a version directory marks that version unreleased.
   */
  private static final String HIDE_FWK_FILE = ".unreleased";

  /**
   * File inside a version directory whose content is parsed as the minimum plugin version.
   */
  private static final String MIN_PLUGIN_VERSION_FILE = ".plugin_version_min";

  public final static String PLUGIN_NEEDS_UPDATE = "plugin needs update";

  private CredentialProvider credentialProvider;

  private ResourceLocator resourceLocator;

  /**
   * Built by setEnabledId; stays null until that method is called.
   */
  private VersionRange enabledIdVersionRange;
  
  /**
   * When true, getAvailableFesaVersions also tags each version with its compatible CPUs.
   */
  private boolean checkCpuCompatibility;
  
  public boolean isCheckCpuCompatibility() {
    return checkCpuCompatibility;
  }

  public void setCheckCpuCompatibility(boolean checkCpuCompatibility) {
    this.checkCpuCompatibility = checkCpuCompatibility;
  }

  /**
   * Sets a {@link CredentialProvider}
   * @param credentialProvider a {@link CredentialProvider}
   */
  public void setCredentialProvider(CredentialProvider credentialProvider) {
    this.credentialProvider = credentialProvider;
  }

  /**
   * Sets a {@link ResourceLocator}
   * @param resourceLocator a {@link ResourceLocator}
   */
  public void setResourceLocator(ResourceLocator resourceLocator) {
    this.resourceLocator = resourceLocator;
  }

  public void setEnabledId(String idSequence) {
    // Splits on commas without trimming, so "1.0.0, 2.0.0" hands " 2.0.0" to the Version
    // constructor.
    String[] ids = idSequence.split(",");
    Version[] versions = new Version[ids.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        versions[i] = new Version(ids[i]);
      } catch (FesaException e) {
        // An id that fails to parse is logged, and its slot stays null in the array given to
        // VersionRange.
        LOGGER.error("Failed to create version {}. check your spring property value", ids[i]);
      }
    }
    this.enabledIdVersionRange = new VersionRange(versions);
  }

  /**
   * Relies on the set being in descending order. It returns the first element that is not a dev
   * version, or simply the first element when includeDev is true. It returns null when nothing
   * qualifies, e.g. only dev versions with includeDev false.
   */
  private Version getLatestVersion(SortedSet<Version> versions, boolean includeDev) {
    for (Version version : versions) {
      if (!version.isDev() || includeDev) {
        return version;
      }
    }
    return null;
  }

  /**
   * Gets all FESA versions found in the framework locations. Unreleased versions are only included if the user is
   * an admin, in which case they are marked as hidden.
   * 
   * @return all the fesa versions available
   */
  public SortedSet<FwkVersion> getAvailableFesaVersions() {
    // Reverse natural order puts the highest version first; entries that compare equal are kept
    // once, and TreeSet.add keeps the first one, so an earlier location wins.
    SortedSet<FwkVersion> availableVersions = new TreeSet<FwkVersion>(Collections.reverseOrder());
    boolean isAdmin = false;
    try {
      isAdmin = credentialProvider.isAdmin();
    } catch (FesaException e) {
      // If the admin check fails, isAdmin stays false and unreleased versions are skipped.
      LOGGER.error("Could not determine if user is admin");
    }
    List<File> frameworkLocations = resourceLocator.getAllFrameworkLocations();
    for (int i = 0; i < frameworkLocations.size(); i++) {
      File framework = frameworkLocations.get(i);
      Set<File> versions = FileUtils.listDirectories(framework);
      for (File v : versions) {
        try {
          boolean isUnreleased = new File(v, HIDE_FWK_FILE).exists();
          Version minPluginVersion = new Version(0, 0, 0);
          // Only the first location counts as local, and only when a local base resources location
          // exists.
          boolean local = resourceLocator.hasLocalBaseResourcesLocation() && i == 0;
          boolean hidden = isAdmin && isUnreleased;
          // Non-admins never see unreleased versions; admins get them flagged hidden.
          if (isUnreleased && !isAdmin) {
            continue;
          }
          File minversionFile = new File(v, MIN_PLUGIN_VERSION_FILE);
          // Without a readable, parseable file the minimum stays 0.0.0.
          if (minversionFile.exists()) {
            try {
              minPluginVersion = new Version(FileUtils.readFile(minversionFile));
            } catch (IOException e) {
              LOGGER.error("Could not read file {}", minversionFile.getName());
            } catch (FesaException e) {
              LOGGER.error("Could not get version from file");
            }
          }
          availableVersions.add(new FwkVersion(v.getName(), minPluginVersion, local, hidden));
        } catch (FesaException e) {
          // When building the entry fails it is logged and skipped, and the scan goes on with the
          // next directory.
          LOGGER.error("Could not create framework version {}", v.getName());
        }
      }
    }
    if (checkCpuCompatibility) {
      BuildManager buildmanager = ServiceLocator.getService(BuildManager.class);
      String[] cpus = buildmanager.getCpuList();
      for (String cpu : cpus) {
        try {
          File cpuFrameworkDirectory = resourceLocator.getCpuFrameworkLocation(cpu);
          Set<String> cpuVersions = getCpuVersionsAsString(cpuFrameworkDirectory);
          // A version is compatible with a CPU when that CPU's framework location lists a
          // directory named exactly as the version's toString().
          for (FwkVersion version : availableVersions) {
            if (cpuVersions.contains(version.toString())) {
              version.addCompatibleCpu(cpu);
            }
          }
        } catch (FesaException e) {
          // A failing CPU lookup only skips that CPU; the others are still checked.
          LOGGER.error("Could not check compatibility for CPU {}", cpu);
        }
      }
      return availableVersions;
    } else {
      return availableVersions;
    }
  }

  /**
   * Collects the names of the directories listed under the CPU framework location, for exact
   * string matching against versions.
   */
  private Set<String> getCpuVersionsAsString(File cpuFrameworkDirectory) {
    Set<String> cpuVersionsAsString = new HashSet<String>();
    Set<File> cpuVersions = FileUtils.listDirectories(cpuFrameworkDirectory);
    for (File file : cpuVersions) {
      cpuVersionsAsString.add(file.getName());
    }
    return cpuVersionsAsString;
  }

  /**
   * Gets the latest FESA version.
   * @return the {@link Version} object representing the latest FESA version
   */
  public FwkVersion getLatestFesaVersion() {
    // Rescans every framework location on each call and returns the first non-dev version in
    // descending order, or null when there is none.
    SortedSet<FwkVersion> availableVersions = getAvailableFesaVersions();
    for (FwkVersion version : availableVersions) {
      if (!version.isDev()) {
        return version;
      }
    }
    return null;
  }

  private SortedSet<Version> getAllVersionsFromLocations(List<File> locations) {
    SortedSet<Version> availableVersions = new TreeSet<Version>(Collections.reverseOrder());
    for (int i = 0; i < locations.size(); i++) {
      File directory = locations.get(i);
      Set<File> versions = FileUtils.listDirectories(directory);
      for (File v : versions) {
        try {
          // Directory names that don't parse as versions are logged and skipped.
          availableVersions.add(new Version(v.getName()));
        } catch (FesaException e) {
          LOGGER.error("Could not create version {} from directory {}", v.getName(), directory);
        }
      }
    }

    return availableVersions;
  }

  public FwkVersion getFwkVersionFromVersion(Version version) {
    // Does a full rescan and a linear search; returns null when nothing matches.
    Iterable<FwkVersion> availableVersions = getAvailableFesaVersions();
    for (FwkVersion fwkVersion : availableVersions) {
      if (version.equals(fwkVersion)) {
        return fwkVersion;
      }
    }
    return null;
  }

  /**
   * Gets all the versions of codegen-core-standalone available
   * @return a {@link SortedSet} with all available codegen-core-standalone versions
   */
  public SortedSet<Version> getAvailableCodegenCoreStandaloneVersions() {
    return getAllVersionsFromLocations(resourceLocator.getAllCodegenCoreStandaloneLocations());
  }

  /**
   * Gets all the versions of codegen-standalone available
   * @return a {@link SortedSet} with all available codegen-standalone versions
   */
  public SortedSet<Version> getAvailableCodegenStandaloneVersions() {
    return getAllVersionsFromLocations(resourceLocator.getAllCodegenStandaloneLocations());
  }

  /**
   * Gets the latest version of codegen-core-standalone available
   * @param includeDev whether development versions are considered
   * @return the {@link Version} representing the latest codegen-core-standalone version
   */
  public Version getLatestCodegenCoreStandaloneVersion(boolean includeDev) {
    SortedSet<Version> availableVersions = getAvailableCodegenCoreStandaloneVersions();
    return getLatestVersion(availableVersions, includeDev);
  }

  /**
   * Gets the latest version of codegen-standalone available
   * @param includeDev whether development versions are considered
   * @return the latest version of codegen-standalone available
   */
  public Version getLatestCodegenStandaloneVersion(boolean includeDev) {
    SortedSet<Version> availableVersions = getAvailableCodegenStandaloneVersions();
    return getLatestVersion(availableVersions, includeDev);
  }

  public VersionRange getEnabledIdVersionRange() {
    return enabledIdVersionRange;
  }

}
