/*
 * Releases class and deploy-unit projects by reading the project document, choosing the delivery
 * path from the entity type (an instance document is redirected to its deploy-unit), running the
 * preparatory steps and database exports, then copying results into shared release folders. Class
 * delivery fills a per-class, per-version folder with descriptors, headers and the static library.
 * Deploy-unit delivery runs only for CPU x86_64 and builds a per-FEC folder, fills the binary
 * repository, uploads documentation and switches the FEC environment links. The header state
 * ("development", "operational", "inUse") decides which steps are forced and which follow
 * LabParameters preferences. Collaborators must be injected through the setters before any release
 * call.
 */
package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabConfigurationManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.utils.ParallelStream;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LabReleaseManager extends DefaultReleaseManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);
  /**
   * Shared instance obtained once from the ServiceLocator when the class loads; it is used only
   * for editFECversionsTextFile, while every other LabUtils call in this class is static.
   */
  private static final LabUtils LAB_UTILS = ServiceLocator.getService(LabUtils.class);
  /**
   * Placed between the make target and the CPU name in compileSourcecode, e.g. target "all" and
   * CPU "x86_64" give "... all CPU=x86_64 ...".
   */
  private static final String CPU_PARAMETER = " CPU=";
  private static final String BUILD_COMMAND = "make ";
  /**
   * Passed unchanged as the pattern argument of LabUtils.makeFileExecutable for released binaries
   * and copied start scripts.
   */
  private static final String EXECUTABLE_PATTERN = "777";
  /**
   * The three header state values compared throughout: TEST for development releases, PRO for
   * operational releases (which force every check), SEMIPRO for the in-use state that is treated
   * like PRO when configuring the FEC.
   */
  private static final String TEST = "development";
  private static final String PRO = "operational";
  private static final String SEMIPRO = "inUse";
  
  private final Version ATOMIC_RELEASE_VERSION = Version.createVersionNoCheck(5, 0, 1);

  /**
   * Template filled by StringUtils.replaceParameters with key "className", so class Foo gives
   * "Foo.html"; it is public, static and not final, so any code can change the name looked up for
   * every later upload.
   */
  public static String FESA_HTML_DOC_NAME = "${className}.html";

  /**
   * Collaborators set through the setters below; each stays null until injected, and the release
   * paths call them without null checks.
   */
  private Synchronizer synchronizer;
  private BuildManager buildManager;
	/**
	 * Also cast to LabRepositoryManager in upload2Server to obtain the upload credentials, so a
	 * different implementation there fails with ClassCastException.
	 */
	private RepositoryManager repositoryManager;
	private DataBaseManager dataBaseManager;
  private NavigatorManager fexManager;
  private ResourceLocator resourceLocator;
  /**
   * Used as a plain prefix: the uploaded file name is appended with no separator, so the value
   * must end with a slash for "Foo.html" to land inside the folder.
   */
  private String documentationUrl;

  /**
   * @param documentationUrl the WebDAV folder of the HTML documentation of the classes on the documentation web server
   */
  public void setDocumentationUrl(String documentationUrl) {
    this.documentationUrl = documentationUrl;
  }

  public String getDocumentationUrl() {
    return documentationUrl;
  }

	public void setResourceLocator(ResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

  public void setDefaultSynchronizer(Synchronizer synchronizer) {
    this.synchronizer = synchronizer;
  }

	public void setBuildManager(BuildManager buildManager) {
		this.buildManager = buildManager;
	}

  public void setRepositoryManager(RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  public void setDataBaseManager(DataBaseManager dataBaseManager) {
    this.dataBaseManager = dataBaseManager;
  }

  public void setFexManager(NavigatorManager fexManager) {
    this.fexManager = fexManager;
  }

  /**
   * Ignores the CPU and always returns the same root folder that deliverClass writes its
   * per-class, per-version folders into.
   */
  @Override
  public File getClassBinaryLocation(String cpu) {
    return new File("/common/export/fesa/fesa-equipment");
  }

  /**
   * Returns null for every CPU; deploy-unit binaries are placed by deliverDeployUnit under per-FEC
   * folders instead.
   */
  @Override
  public File getDeployUnitBinaryLocation(String cpu) {
    return null;
  }

  @Override
  public boolean precheckRelease(File projectRoot, String cpu) {
    boolean precheck = true;

    try {
      ProcessUtils.launchProcess("make check_and_create_release_basefolder " + releaseParams(cpu), projectRoot);
    } catch (Exception e) {
      LOGGER.info("Could not check if release is possible for " + projectRoot.getAbsolutePath(), e);
      precheck = false;
    }
    return precheck;
  }

  /**
   * Single-FEC release. Nothing is delivered when the version equals "DEV"; otherwise the entity
   * type picks deliverClass or the single-FEC deliverDeployUnit. An instance document that names
   * its deploy-unit is replaced by <project>/src/<name>.deploy and delivered directly, skipping
   * the switch; any other entity type throws FesaException.
   */
  @Override
  public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage) throws FesaException {
    FesaEntity entity = fesaDocument.read();
    String projectName = entity.getName();
    Version version = entity.getVersion();
    ProjectType type = null;

    if (!version.equals("DEV")){
    	LOGGER.info("Release {}, version {} ",projectName, version.toString());
    	if (entity instanceof DesignClass) {
    		type = ProjectType.CLASS_PROJECT;
    	} else if (entity instanceof DeployUnit) {
    		type = ProjectType.DEPLOY_UNIT_PROJECT;
    	} else if (entity instanceof InstantiationClass) {
    		type = ProjectType.DEPLOY_UNIT_PROJECT;
    		InstantiationClass i = (InstantiationClass) entity;
    		Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");

    		// Without the name element the method falls through to the switch with type
    		// DEPLOY_UNIT_PROJECT and the original instance document.
    		if (n!=null){
    			projectName = n.getTextContent();
    			File path = fesaDocument.getProjectPath();
    			// The deploy-unit file is expected in the src folder of the instance's project,
    			// e.g. name Foo gives <project>/src/Foo.deploy.
    			FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath()+"/src/"+projectName+".deploy"));
    			entity = fd.read();
    			LOGGER.info("Release {}, version {} ",projectName, version.toString());
    	    	deliverDeployUnit(fd, cpu, fec, RTusage);
    	    	return;
    		}
    	} else {
    		throw new FesaException("File " + fesaDocument.getName() + " is neither a class nor a deploy-unit. No delivery foreseen.");
    	}

    	// type is always set when this switch is reached, because every other entity kind threw
    	// above.
    	switch (type){
    	case CLASS_PROJECT:
    		deliverClass(fesaDocument, cpu);
    		break;
    	case DEPLOY_UNIT_PROJECT:
    		deliverDeployUnit(fesaDocument, cpu, fec, RTusage);
    		break;
    	default: LOGGER.info("Deployment: File " + fesaDocument.getName() + " is neither a class nor a deploy-unit. No delivery foreseen.");
    	}
    }
    else {
    	LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
    }

  }

  /**
   * Multi-FEC release with the same dispatch as the single-FEC variant, but deploy-units go to the
   * list variant of deliverDeployUnit, which runs the checks once and then installs for each FEC
   * in turn.
   */
  @Override
  public void release(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage) throws FesaException {
    FesaEntity entity = fesaDocument.read();
    String projectName = entity.getName();
    Version version = entity.getVersion();
    // Header state of the document passed in; on the class and deploy-unit paths it becomes the
    // state used for every FEC.
    String state = entity.getHeader().getState();
    
    ProjectType type = null;

    if (!version.equals("DEV")){
    	LOGGER.info("Release {}, version {} ",projectName, version.toString());
    	if (entity instanceof DesignClass) {
    		type = ProjectType.CLASS_PROJECT;
    	} else if (entity instanceof DeployUnit) {
    		type = ProjectType.DEPLOY_UNIT_PROJECT;
    	} else if (entity instanceof InstantiationClass) {
    		type = ProjectType.DEPLOY_UNIT_PROJECT;
    		InstantiationClass i = (InstantiationClass) entity;
    		Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");

    		if (n!=null){
    			projectName = n.getTextContent();
    			File path = fesaDocument.getProjectPath();
    			FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath()+"/src/"+projectName+".deploy"));
    			entity = fd.read();
    			LOGGER.info("Release {}, version {} ",projectName, version.toString());
    			FesaEntity e = fd.read();
    			DeployUnit du = (DeployUnit) e;

    			// check instances before releasing the deploy-units...
    			checkAndPerformDeliveryOptions(fd, du.getHeader().getState(), cpu, fecs);
    			deliverDeployUnit(fd, cpu, du.getHeader().getState(), fecs, RTusage);
    			return;
    		}
    	} else {
    		throw new FesaException("File " + fesaDocument.getName() + " is neither a class nor a deploy-unit. No delivery foreseen.");
    	}

    	switch (type){
    	case CLASS_PROJECT:
    		// Classes ignore the FEC list; deliverClass performs its own single-document checks.
    		deliverClass(fesaDocument, cpu);
    		break;
    	case DEPLOY_UNIT_PROJECT:
    		deliverDeployUnit(fesaDocument, cpu, state, fecs, RTusage);
    		break;
    	default: LOGGER.info("Deployment: File " + fesaDocument.getName() + " is neither a class nor a deploy-unit. No delivery foreseen.");
    	}
  }
    else {
    	LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
    }
  }

  /**
   * Delivers a class: returns false early for a development framework version, runs the
   * preparatory steps and database export for the header state, then copies the design file and
   * two generated XML views, the headers and the static library into <root>/<class>/<version>.
   * Returns true only after all copies; FesaException is logged and rethrown, a
   * NullPointerException becomes a FesaException with a generic message, and other runtime
   * exceptions propagate unchanged.
   */
  private boolean deliverClass(FesaDocument fesaDocument, String cpu) throws FesaException {
    boolean delivered = false;
    
    
    try {
    	
    	LOGGER.info("Delivering FESA class " + fesaDocument.getName());
    	// The document sits in <root>/src, so two parent steps give the project root used for
    	// every source path below.
    	File projectRoot = fesaDocument.getParentFile().getParentFile();
    	

    	FesaEntity entity = fesaDocument.read();

    	// check if the fesa software is not development (DEV)
    	if (entity.getFesaVersion().isDev()){
    		LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
    		return false;
    	}
      
      DesignClass fesaClass = (DesignClass)entity;
      DesignClassHeader fesaClassHeader = fesaClass.getHeader();
      String state = fesaClassHeader.getState();
      
      if (state.equals(SEMIPRO)){
    	  LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
      }

      // Checks run before any file is copied, so a failing repository check, tag, build or forced
      // export stops the delivery with nothing written.
      checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
      performDatabaseChecks(fesaDocument, state, cpu);
      
      LOGGER.info("Delivering files of {}.", fesaClass.getName());
      
      List<File> classFiles = new ArrayList<File>();
      
      // Deploy class descriptor to /common/export/fesa/fesa-equipment/$CLASS-NAME$/$VERSION
      HashMap<String, String> parameters = new HashMap<String, String>();
  		// Keys used by StringUtils.replaceParameters below; for class Foo the folder becomes
  		// <root>/Foo/<version>.
  		parameters.put("CLASS_NAME", fesaClass.getName());
  		parameters.put("CPU", cpu);
  		parameters.put("CLASS_VERSION", "" + fesaClass.getVersion());
  		parameters.put("STATE", state);
  		
  		String xmlDirectoryPath = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
  		xmlDirectoryPath = StringUtils.replaceParameters(xmlDirectoryPath, parameters);
    	  File xmlDirectory = LabUtils.createDirectoryRecursively2(xmlDirectoryPath);
    	  
    	// Pause after creating the versioned folder; the catch logs any failure of the pause under
    	// the directory message and carries on.
    	try {Thread.sleep(5000);} catch(Exception e) {LOGGER.error("Error creating directory {} : {}",xmlDirectoryPath, e.getMessage());}
    	  
    	  classFiles.add(new File(projectRoot + File.separator + "src" + File.separator + fesaClass.getName() + ".design"));
    	  classFiles.add(new File(projectRoot + File.separator + "generated" + File.separator + "xml" +
      	          File.separator + fesaClass.getName() + "InheritedView.xml"));
    	  classFiles.add(new File(projectRoot + File.separator + "generated" + File.separator + "xml" +
    	          File.separator + fesaClass.getName() + "SchedulingView.xml"));
    	  // The descriptor and both views are copied only if the folder exists; otherwise the
    	  // method logs and still continues with headers and library.
    	  if(xmlDirectory.exists()){
    		  LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), xmlDirectory);
    	  } else {
    		  LOGGER.info("Directory {} does not exist.", xmlDirectory.getAbsolutePath());
    	  }
      
      // Deploy class header files to /common/export/fesa/fesa-equipment/$CLASS-NAME$/$VERSION/include/$CLASS_NAME$
      String includeDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include", parameters);
  		// The class name is appended so headers land in include/<class>, matching the folder names
  		// copied from src/<class>.
  		includeDirectoryPath = includeDirectoryPath +  File.separator + fesaClass.getName();
    	  File includeDirectory = LabUtils.createDirectoryRecursively2(includeDirectoryPath);
      
    	  List<String> includeDirectories = new ArrayList<String>();
    	  includeDirectories.add("Common");
    	  includeDirectories.add("RealTime");
    	  includeDirectories.add("Server");
          
    	  HeaderFilter filter = new HeaderFilter();
          // copy header files from class header files
    	  File tmp;
    	  File localTmp;
          File[] headerFiles;
    	  // Copies .h files from src/<class>/Common, RealTime and Server into the same-named
    	  // subfolders under the include folder.
    	  for(String s : includeDirectories){		
      	    tmp = new File(includeDirectory.getAbsolutePath() + File.separator + s);
      	    localTmp = new File(projectRoot + File.separator + "src" + File.separator + fesaClass.getName() + File.separator + s);
      	    headerFiles = localTmp.listFiles(filter);
      	    // listFiles returns null when the source folder is missing, so both a missing and an
      	    // empty folder skip the subfolder entirely.
      	    if(headerFiles != null && headerFiles.length > 0){
                // mkdir creates only one level; the parent include folder was created recursively
                // above.
                if(!tmp.exists()){
                	tmp.mkdir();
                	LOGGER.info(tmp.getAbsolutePath() + " created.");
                }
                if(tmp.exists()){
                	LabUtils.copyFiles(headerFiles, tmp);
                }
      	    }
      	  }
    	  // also copy header files from generated code to /common/export/fesa/fesa-equipment/$CLASS-NAME$/$VERSION/include/$CLASS_NAME$/GeneratedCode
	      String generatedCodeFolder = projectRoot + File.separator + "generated" + File.separator + "cpp" +
	              File.separator + fesaClass.getName() + File.separator + "GeneratedCode";
          tmp = new File(includeDirectory.getAbsolutePath() + File.separator + "GeneratedCode");
    	  // Unlike the other subfolders, GeneratedCode is created even when no generated headers
    	  // are found.
    	  if(!tmp.exists()){
            	tmp.mkdir();
            	LOGGER.info(tmp.getAbsolutePath() + " created.");
          }
    	  localTmp = new File(generatedCodeFolder);
  	      headerFiles = localTmp.listFiles(filter);
  	      if(headerFiles != null && headerFiles.length > 0){
  	    	LabUtils.copyFiles(headerFiles, tmp);
  	      }

  	      // Deploy class library to /common/export/fesa/fesa-equipment/$CLASS-NAME$/$VERSION
  	      String libDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}", parameters);
     	  // Same path as the descriptor folder; it is created again recursively in case the
     	  // earlier creation did not take effect.
     	  File libDirectory = LabUtils.createDirectoryRecursively2(libDirectoryPath);
  	      // The list is reused, so clearing it keeps the three XML files from being copied a
  	      // second time.
  	      classFiles.clear();
  	      classFiles.add(new File(projectRoot.getAbsolutePath() + File.separator + "build" + File.separator + "lib" +
    	          File.separator + cpu + File.separator + "libfesa-class-" + fesaClass.getName() + ".a"));
        // The archive is taken from build/lib/<cpu>, e.g. x86_64 and class Foo give
        // build/lib/x86_64/libfesa-class-Foo.a.
        LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), libDirectory);
      
      delivered = true;
    } catch (FesaException e) {
      LOGGER.error(e.getMessage());
    e.printStackTrace();
    	throw e;
    } catch (Exception e) {
        String message = "Error during release of " + fesaDocument.getName();
        LOGGER.error(message);
        if (e instanceof NullPointerException)
        	throw new FesaException(message);
        else
        	throw e;
      }
    return delivered;
  }
  
  /**
   * Only for the operational state: for each class referenced by the deploy-unit, looks for the
   * HTML documentation under the class's docs folder in the workspace and uploads it with
   * delete-first; a missing file is logged and shown in a message dialog, and other classes are
   * still processed.
   */
  private boolean uploadOperationalDocumentation(DeployUnit deployUnit){
	  boolean uploaded = false;
	  String pathToClassDoc = "";
	  
	  try {
		  DeployUnitHeader fesaDeployUnitHeader = deployUnit.getHeader();
	      String state = fesaDeployUnitHeader.getState();
	      if (state.equals(PRO)){
	    	  List<DesignClassHeader> fesaClasses = deployUnit.getClasses();
	    	  for (DesignClassHeader c : fesaClasses){
	    		  LOGGER.info("Locate class documentation for " + c.getName());
	    		  // The docs path is built from the workspace root location, e.g. root /ws and
	    		  // class Foo give /ws/Foo/docs/Foo.html.
	    		  IWorkspace ws = ResourcesPlugin.getWorkspace();
	    		  pathToClassDoc = ws.getRoot().getLocation().toOSString() + File.separator + c.getName() + File.separator + "docs" + File.separator;
	    		  File docDirectory = new File(pathToClassDoc);
	    		  
	    		  HashMap<String, String> replacements = new HashMap<String, String>();
	    		  replacements.put("className", c.getName());
	    		  
	    		  String classDocFileName = StringUtils.replaceParameters(FESA_HTML_DOC_NAME, replacements);
	    		  File classHTMLDocFile = new File(docDirectory.getAbsolutePath() + File.separator + classDocFileName);
	    		  if(classHTMLDocFile.exists()){
	    			  String path2ClassDocFile = docDirectory.getAbsolutePath() + File.separator + classDocFileName;
	    			  // true requests a DELETE of the previous file first, after which
	    			  // upload2Server always issues the PUT.
	    			  if(upload2Server(path2ClassDocFile, true)){
	    				  LOGGER.info("Upload of " + path2ClassDocFile + " to " + documentationUrl + " successful.");
	    			  } else {
	    				  LOGGER.error("Upload of " + path2ClassDocFile + " to " + documentationUrl + " not successful.");
	    			  }
	    		  } else {
	    			  String errorMsg = "HTML documentation for operational class " + c.getName() + " is not existing. Please provide HTML documentation.";
	    			  LOGGER.error(errorMsg);
	    			  LabUtils.showMessage(errorMsg, "Hint", "Error");
	    		  }
	    	  }
	      }
	  } catch (FesaException e) {
			LOGGER.error(e.getMessage());
	  }
	  return uploaded;
  }

	/**
	 * Method that uploads a file with path path2File to the documentation
	 * webserver using the WebDAV protocol. If bDelete is set, the previous
	 * version is deleted first.
	 */
	public boolean upload2Server(final String path2File, boolean bDelete) {
		File uploadFile = new File(path2File);
		try {
			final String svnLogin = ((LabRepositoryManager) repositoryManager).getCredentialProvider()
					.getUserName();
			final String svnPassword = ((LabRepositoryManager) repositoryManager).getCredentialProvider()
					.getPassword();
			URL urlf = new URL(documentationUrl + uploadFile.getName());
			HttpURLConnection conn = (HttpURLConnection) urlf.openConnection();

			// Authenticator.setDefault replaces the default for the whole JVM, so every later HTTP
			// connection of the process receives these credentials when challenged.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(svnLogin, svnPassword.toCharArray());
				}
			});
			if (!bDelete) {
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Authorization",
						getBasicAuthenticationEncoding(svnLogin, svnPassword));
				conn.setDoOutput(true);
				// The file is sent as text through the platform default charset, because readFile
				// returns its content as a String.
				OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream());
				w.write(readFile(path2File));
				w.flush();
				w.close();
				int status = conn.getResponseCode();
				LOGGER.info("Upload result: " + conn.getResponseMessage());
				if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = "";
					// Reads the response body to its end and discards it before disconnecting.
					while ((line = reader.readLine()) != null) {
					}
					reader.close();
					conn.disconnect();
					LOGGER.info("Upload status OK / CREATED received");
					return true;
				} else {
					LOGGER.error("Upload of documentation to webdav server failed: " + status);
					return false;
				}
			} else {
				if (bDelete) {
					conn.setRequestMethod("DELETE");
					conn.setRequestProperty("Authorization",
							getBasicAuthenticationEncoding(svnLogin, svnPassword));
					conn.setDoOutput(true);
					// The DELETE request also carries the file content as its body.
					OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream());
					w.write(readFile(path2File));
					w.flush();
					w.close();
					int status = conn.getResponseCode();
					LOGGER.info("Upload result: " + conn.getResponseMessage());
					if (status == HttpURLConnection.HTTP_NO_CONTENT) {
						LOGGER.info("Previous version deleted from webdav server. Uploading new version...");
						return upload2Server(path2File, false);
					} else {
						LOGGER.error("Deletion of documentation on webdav server not possible: " + status + ". Uploading new version...");
						return upload2Server(path2File, false);
					}
				} else {
					return true;
				}
			}
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, "Error uploading documentation file: " + ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			LOGGER.error(ex.getMessage());
			return false;
		} catch (FesaException fe) {
			LOGGER.error(fe.getMessage());
			return false;
		}
	}
  
  /**
   * Encodes "user:password" in Base64 using the platform default charset, e.g. user "a" and
   * password "b" give "a:b" and the header value "Basic YTpi".
   */
  private static String getBasicAuthenticationEncoding(String username, String password) {
		String userPassword = username + ":" + password;
		return "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes());
	}
  
  /**
   * Reads the whole file in 4096-character chunks through the default charset; on any exception
   * the message is logged and "" is returned, so an unreadable file is uploaded with an empty
   * body.
   */
  private static String readFile (String path2File) {
	  try {
		  	String input = "";
		    FileInputStream fstream = new FileInputStream (path2File);
		    BufferedReader br = new BufferedReader (new InputStreamReader (fstream));
		    char[] buffer = new char[4096];
		    int length;
		    while ((length = br.read (buffer)) != -1) {
		    	input += new String (buffer, 0, length);
		    }
		    br.close ();
		    return input;
		} catch (Exception e) {
			LOGGER.error (e.getMessage());
			return "";
		}
	    
	}
  
  /**
   * Single-FEC deploy-unit delivery. The preparatory steps and exports (class or deploy-unit and
   * this FEC's instance) run for every CPU, but the installation runs only for "x86_64"; any other
   * CPU returns false after the checks. Installation builds <local>/<fec>/<unit>[-d], copies
   * configuration, instance, binary and start scripts, fills the binary repository, prepares FEX
   * data, uploads docs, removes old persistent data and sets the FEC environment links.
   */
  private boolean deliverDeployUnit(FesaDocument fesaDocument, String cpu, String fec, boolean RTusage) throws FesaException {
	  boolean delivered = false;
	  File projectRoot = fesaDocument.getParentFile().getParentFile();
    	  

    	FesaEntity entity = fesaDocument.read();
    	DeployUnit fesaDeployUnit = (DeployUnit) entity;
  
    	DeployUnitHeader fesaDeployUnitHeader = fesaDeployUnit.getHeader();
    	String state = fesaDeployUnitHeader.getState();
    	
    	// The FEC's test folder in the project, <project>/src/test/<fec>; its name becomes the FEC
    	// subfolder of the installation path.
    	File fecFolder = new File(fesaDocument.getProjectPath()+File.separator+"src"+File.separator+"test"+File.separator+fec);
    	if (state.equals(SEMIPRO)){
      	  LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
        }

    	try {
    		LOGGER.info("Delivering FESA deploy-unit {} for FEC {}...",fesaDocument.getName(), fec);
    		checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
    		performDatabaseChecks(fesaDocument, state, cpu);
    		performDatabaseChecksInstances(fesaDocument, state, cpu, fec);
    		
    	}
    	catch (FesaException e) {
    		throw e;
    	}
    	
    	if (cpu.equals("x86_64")) {    		

    		String installationFolderOnNFS = "/common/export/fesa/local";
    		String pathToBinaryInworkspace = projectRoot+File.separator+"build"+File.separator+"bin"+File.separator+cpu;
    		// Only the first framework location is used; an empty list throws before the inner
    		// try, so that exception escapes without being wrapped.
    		List<File> res = resourceLocator.getAllFrameworkLocations();
    		HashMap<String, String> parameters = new HashMap<String, String>();
    		parameters.put("FESA_VERSION", fesaDeployUnit.getFesaVersion().toString());
    		// E.g. location /opt/fw and framework version 4.0.0 give "/opt/fw/4.0.0/".
    		String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath() + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);
    		// framework taken from a home directory or a development version: use the local resource folders
    		if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()){
    			pathToFESAConfigurationFiles = pathToFESAConfigurationFiles + "resourcesGSI/";
    		}
    		// Both message-file paths default to the shared etc folder of the framework version;
    		// for home or development frameworks they are redirected to the two local resource
    		// subfolders.
    		String pathToFESAMessageFilesCore = StringUtils.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}", parameters);
    		String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
    		if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()){
    			pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath() + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters) + "resourcesGSI/";
    			pathToFESAMessageFilesCore = res.get(0).getAbsolutePath() + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters) + "resources/";
    		}

    		// file names
    		List<String> binFileNames = new ArrayList<String>();
    		List<String> execs = fesaDeployUnit.getExecutables();
    		String extension = "";
    		// Maps each executable kind to a suffix: server to _S, rt to _R, mixed to _M; any
    		// other kind keeps the previous suffix. For unit Foo with executable "server" the
    		// binary is Foo_S, and after the loop extension holds the last suffix, used for start
    		// scripts.
    		for (String exe : execs){

    			switch (exe) {
    			case "server":
    				extension = "_S";
    				break;
    			case "rt":
    				extension = "_R";
    				break;
    			case "mixed":
    				extension = "_M";
    				break;
    			}
    			binFileNames.add(fesaDeployUnit.getName()+extension);
    		}

    		// A DEV_FEC marker file in the FEC test folder forces a development installation
    		// whatever the header state.
    		File fecState = new File(fecFolder.getAbsolutePath()+File.separator+"DEV_FEC");


    		try {

    			// E.g. FEC folder fec1 and unit Foo give <local>/fec1/Foo, or <local>/fec1/Foo-d
    			// for a development state or a marked FEC.
    			String p = installationFolderOnNFS+File.separator+fecFolder.getName();
    			p = p+File.separator+fesaDeployUnit.getName();
    			if (state.equals(TEST) || fecState.exists()){
    				p = p + "-d";
    				LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.",fesaDeployUnit.getName(),fec);
          		}
    			
    			File folder = LabUtils.createDirectoryRecursively2(p);
    			Thread.sleep(5000);

    			// A missing folder after creation ends the delivery with a FesaException that
    			// points at group membership and permissions.
    			if(folder.exists()){
    				// Group ownership is changed to LabParameters.INSTALL_GROUP with the recursive
    				// flag set.
    				LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
    				Thread.sleep(1000);

    				// if the FESA version of the deployed deploy-unit >= 3.0.0, new configuration files are used
    				if (fesaDeployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))){
    					pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/";
    					pathToFESAConfigurationFiles = pathToFESAConfigurationFiles + fesaDeployUnit.getFesaVersion().toString();
    					copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, p);
    				}
    				
    				// The instance file DeviceData_<unit>.instance from the FEC test folder is
    				// installed as <unit>.instance.
    				String instancePath = fecFolder.getAbsolutePath()+File.separator+"DeviceData_"+fesaDeployUnit.getName()+".instance"; 
    				LabUtils.copyFile(instancePath, p+File.separator+fesaDeployUnit.getName()+".instance");
    				
    				// Every binary is copied to the same name <unit>, so with several executables
    				// the one copied last stays; each binary is also sent to the binary
    				// repository.
    				for (String binFileName : binFileNames){
    					String binaryPath = pathToBinaryInworkspace+File.separator+binFileName;
    					LabUtils.copyFile(binaryPath, p+File.separator+fesaDeployUnit.getName());
    					releaseToBinaryRepository(fecFolder, binaryPath, fesaDeployUnit, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);
    				}
    				LabUtils.makeFileExecutable(p + File.separator + fesaDeployUnit.getName(), EXECUTABLE_PATTERN);
    				LAB_UTILS.editFECversionsTextFile(fesaDocument, cpu, fec);
    				// Start scripts are selected with the suffix of the last executable kind.
    				copyDeployUnitManualStartScript64(fecFolder, p, extension);
    				
    				// make FEC data directory
    				String fecDataDirectory = "/common/fesadata/data"+File.separator+fec;
    				File fecDataDir = new File(fecDataDirectory);
    				if(!fecDataDir.exists()){
    					LabUtils.createDirectoryRecursively2(fecDataDirectory);
    				} else {
    					LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
    				}
    				// Runs after the binary install, so a failure in FEX preparation leaves the
    				// installation in place but skips docs, cleanup and environment setup.
    				copyDeployUnitFEXzipFile(fesaDocument, fecFolder, "/common/usr/fesa/htdocs/fex");
    				uploadOperationalDocumentation(fesaDeployUnit);
    				
    				// delete old persistent data of deploy-units, if available.
					String persistentDataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";
			  		// FEC is added to the map that already holds FESA_VERSION; only the FEC key
			  		// appears in this template.
			  		parameters.put("FEC", fec);
					persistentDataFolder = StringUtils.replaceParameters(persistentDataFolder, parameters);
					File pFolder = new File(persistentDataFolder);
					File[] pFile = pFolder.listFiles();
					if (pFile != null){
						for (File f : pFile){
							if (f.getName().startsWith(fesaDeployUnit.getName())){
								f.delete();
								LOGGER.info("Persistent data file {} removed.",f.getAbsolutePath());
							}
						}
					}
    			
    			// configure the FEC environment (development or operational)
    				if (state.equals(SEMIPRO)){
    					LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
      					configureFECforDirectoryServerUsage(fec, state, RTusage);
    				} else if(state.equals(TEST)){
    					LOGGER.info("Development release. Configures FEC for working in test environment.");
      					configureFECforDirectoryServerUsage(fec, state, RTusage);
    				} else if(state.equals(PRO)){
    					LOGGER.info("Operational release. Configures FEC for working in productive environment.");
    					configureFECforDirectoryServerUsage(fec, state, RTusage);
    				}
    					
    				delivered = true;
    			} else {
    				LOGGER.error("Directory {} could not be created.", folder);
    				LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.", folder);
    				throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
    			}
    		} catch (FesaException e) {
    			LOGGER.error(e.getMessage());
    			delivered = false;
    			throw e;
    		} catch (InterruptedException e) {
    			LOGGER.error(e.getMessage());
    			LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
    			delivered = false;
    			throw new FesaException(e.getMessage(),e);
    		} catch (Exception e) {
    			String message = "Errors during release of " + fesaDeployUnit.getName();
    			LOGGER.error(message);
    			delivered = false;
    			if (e instanceof NullPointerException)
    				throw new FesaException(message);
    			else {
    				LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
    				throw new FesaException(e.getMessage());
    			}
    		}
    	}
    
    return delivered;
  }

	/**
	 * Multi-FEC delivery: checks run once for all FECs with the caller's state, then each FEC is
	 * installed with the same steps as the single-FEC variant. The first failing FEC throws and
	 * the remaining FECs are not installed. With an empty list, or a CPU other than "x86_64", the
	 * method returns false after the checks.
	 */
	private boolean deliverDeployUnit(FesaDocument fesaDocument, String cpu, String state, List<String> fecs, boolean RTusage) throws FesaException {
		boolean delivered = false;
		File projectRoot = fesaDocument.getParentFile().getParentFile();

		FesaEntity entity = fesaDocument.read();
		DeployUnit fesaDeployUnit = (DeployUnit) entity;

		try {
			LOGGER.info("Delivering FESA deploy-unit {} for several FECs...perform checks once.", fesaDocument.getName());
			// Runs the preparatory steps, the class or deploy-unit export and one instance export
			// per FEC before any FEC folder is touched.
			checkAndPerformDeliveryOptions(fesaDocument, state, cpu, fecs);

		} catch (FesaException e) {
			throw e;
		}

		for (String fec : fecs) {
			// The FEC test folder <project>/src/test/<fec>, rebuilt for each FEC in the list.
			File fecFolder = new File(fesaDocument.getProjectPath() + File.separator + "src" + File.separator + "test"
					+ File.separator + fec);
			if (state.equals(SEMIPRO)) {
				LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
			}

			if (cpu.equals("x86_64")) {

				String installationFolderOnNFS = "/common/export/fesa/local";
				String pathToBinaryInworkspace = projectRoot + File.separator + "build" + File.separator + "bin"
						+ File.separator + cpu;
				List<File> res = resourceLocator.getAllFrameworkLocations();
				// The map is created per FEC, so the FEC key added later never carries over
				// between iterations.
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("FESA_VERSION", fesaDeployUnit.getFesaVersion().toString());
				String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath()
						+ StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);
				// framework taken from a home directory or a development
				// version: use the local resource folders
				if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
					pathToFESAConfigurationFiles = pathToFESAConfigurationFiles + "resourcesGSI/";
				}
				String pathToFESAMessageFilesCore = StringUtils
						.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}", parameters);
				String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
				if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
					pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath()
							+ StringUtils.replaceParameters("/${FESA_VERSION}/", parameters) + "resourcesGSI/";
					pathToFESAMessageFilesCore = res.get(0).getAbsolutePath()
							+ StringUtils.replaceParameters("/${FESA_VERSION}/", parameters) + "resources/";
				}

				// file names
				List<String> binFileNames = new ArrayList<String>();
				List<String> execs = fesaDeployUnit.getExecutables();
				String extension = "";
				for (String exe : execs) {

					switch (exe) {
					case "server":
						extension = "_S";
						break;
					case "rt":
						extension = "_R";
						break;
					case "mixed":
						extension = "_M";
						break;
					}
					binFileNames.add(fesaDeployUnit.getName() + extension);
				}

				File fecState = new File(fecFolder.getAbsolutePath() + File.separator + "DEV_FEC");

				try {

					String p = installationFolderOnNFS + File.separator + fecFolder.getName();
					p = p + File.separator + fesaDeployUnit.getName();
					// Same rule as the single-FEC variant: development state or a DEV_FEC marker
					// gives the -d folder.
					if (state.equals(TEST) || fecState.exists()) {
						p = p + "-d";
						LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.",fesaDeployUnit.getName(),fec);
					}

					File folder = LabUtils.createDirectoryRecursively2(p);
					Thread.sleep(5000);

					if (folder.exists()) {
						LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
						Thread.sleep(1000);

						// if the FESA version of the deployed deploy-unit >=
						// 3.0.0, new configuration files are used
						if (fesaDeployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))) {
							pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/";
							pathToFESAConfigurationFiles = pathToFESAConfigurationFiles
									+ fesaDeployUnit.getFesaVersion().toString();
							copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore,
									pathToFESAMessageFilesGSI, p);
						}

						String instancePath = fecFolder.getAbsolutePath() + File.separator + "DeviceData_"
								+ fesaDeployUnit.getName() + ".instance";
						LabUtils.copyFile(instancePath, p + File.separator + fesaDeployUnit.getName() + ".instance");

						// Each listed binary overwrites <unit> in the FEC folder in turn and is
						// also offered to the binary repository.
						for (String binFileName : binFileNames) {
							String binaryPath = pathToBinaryInworkspace + File.separator + binFileName;
							LabUtils.copyFile(binaryPath, p + File.separator + fesaDeployUnit.getName());
							releaseToBinaryRepository(fecFolder, binaryPath, fesaDeployUnit,
									pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);
						}
						LabUtils.makeFileExecutable(p + File.separator + fesaDeployUnit.getName(), EXECUTABLE_PATTERN);
						LAB_UTILS.editFECversionsTextFile(fesaDocument, cpu, fec);
						copyDeployUnitManualStartScript64(fecFolder, p, extension);

						// make FEC data directory
						String fecDataDirectory = "/common/fesadata/data" + File.separator + fec;
						File fecDataDir = new File(fecDataDirectory);
						if (!fecDataDir.exists()) {
							LabUtils.createDirectoryRecursively2(fecDataDirectory);
						} else {
							LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
						}
						copyDeployUnitFEXzipFile(fesaDocument, fecFolder, "/common/usr/fesa/htdocs/fex");
						uploadOperationalDocumentation(fesaDeployUnit);
						
						// delete old persistent data of deploy-units, if available.
						String persistendataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";
				  		parameters.put("FEC", fec);
						persistendataFolder = StringUtils.replaceParameters(persistendataFolder, parameters);
						File pFolder = new File(persistendataFolder);
						File[] pFile = pFolder.listFiles();
						if (pFile != null){
							for (File f : pFile){
								if (f.getName().startsWith(fesaDeployUnit.getName())){
									f.delete();
									LOGGER.info("Persistent data file {} removed.",f.getAbsolutePath());
								}
							}
						}

						// configure the FEC environment (development or
						// operational)
						if (state.equals(SEMIPRO)) {
							LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
							configureFECforDirectoryServerUsage(fec, state, RTusage);
						} else if (state.equals(TEST)) {
							LOGGER.info("Development release. Configures FEC for working in test environment.");
							configureFECforDirectoryServerUsage(fec, state, RTusage);
						} else if (state.equals(PRO)) {
							LOGGER.info("Operational release. Configures FEC for working in productive environment.");
							configureFECforDirectoryServerUsage(fec, state, RTusage);
						}

						// Only the last FEC's outcome is returned, since any earlier failure has
						// already thrown.
						delivered = true;
					} else {
						LOGGER.error("Deploy-unit directory {} could not be created.", folder);
						LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.", folder);
						throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
					}
				} catch (FesaException e) {
					LOGGER.error(e.getMessage());
					delivered = false;
					throw e;
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage());
					LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
					delivered = false;
					throw new FesaException(e.getMessage(), e);
				} catch (Exception e) {
					String message = "Errors during release of " + fesaDeployUnit.getName();
					LOGGER.error(message);
					delivered = false;
					if (e instanceof NullPointerException)
						throw new FesaException(message);
					else {
						LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
						throw new FesaException(e.getMessage());
					}
				}
			}
		}

		return delivered;
	}

  /**
   * Runs the repository check, tag creation, source synchronization and compilation in that order.
   * For "operational" all steps are forced and the tag is created; for other states each step can
   * be switched off by its LabParameters DONT_ flag and no tag is made. A FesaException from any
   * step stops the later ones, so a failed repository check prevents the tag.
   */
  private void checkAndPerformDeliveryOptions(FesaDocument fesaDocument, String state, String cpu) throws FesaException {
	  
	try {
		  
		if (state.equals(PRO)) {
			LOGGER.info("Operational release of {}. Expert preferences will be ignored.",fesaDocument.getName());
		} 

		// check repository   
		LOGGER.trace("Check SVN repository option: " + !LabParameters.DONT_CHECK_REPOSITORY);
		if (state.equals(PRO))
			checkRepository(fesaDocument);
		else if (!LabParameters.DONT_CHECK_REPOSITORY)
			checkRepository(fesaDocument);
		else
			LOGGER.info("Repository check is turned off in the expert preferences for non-operational FESA software.");

		// create svn tag (not dependent on the CHECK_REPOSITORY option. Tag will be created for operational FESA software)
		if (state.equals(PRO))
			createTag(fesaDocument);        

		LOGGER.info("Delivering " + fesaDocument.getName());

		// synchronize source code
		LOGGER.trace("Synchronize source code option: " + !LabParameters.DONT_GENERATE_SOURCES);
		if (state.equals(PRO))
			synchronizeSourcecode(fesaDocument);
		else if (!LabParameters.DONT_GENERATE_SOURCES)
			synchronizeSourcecode(fesaDocument);
		else 
			LOGGER.info("Synchronization of source code is turned off in the expert preferences for non-operational FESA software.");

		// compile source code
		LOGGER.trace("Compile source code option: " + !LabParameters.DONT_COMPILE_SOURCES);
		if (state.equals(PRO))
			compileSourcecode(fesaDocument, cpu);
		else if (!LabParameters.DONT_COMPILE_SOURCES)
			compileSourcecode(fesaDocument, cpu);
		else
			LOGGER.info("Compilation of source code is turned off in the expert preferences for non-operational FESA software.");
	} catch (FesaException e) {
		throw e;
	}
  }
  
  /**
   * Exports the class or deploy-unit to the database. For "operational" the export is forced and
   * its failure aborts the release; otherwise it runs only when EXPORT_TO_DATABASE is set, and a
   * failure is merely logged.
   */
  private void performDatabaseChecks(FesaDocument fesaDocument, String state, String cpu) throws FesaException {
	  try {
		  // check database
		  LOGGER.trace("Export to database option (class/deploy-unit): " + !LabParameters.EXPORT_TO_DATABASE);
		  if (state.equals(PRO))
			  dataBaseManager.export(fesaDocument,cpu);
		  else if (LabParameters.EXPORT_TO_DATABASE){
			 try{
				 dataBaseManager.export(fesaDocument,cpu);
			 }
			 catch (FesaException e) {
				 LOGGER.error(e.getMessage());
			 }
		  }
		  else
			  LOGGER.info("Export to database skipped. Option is turned off in the expert preferences for non-operational FESA software.");
	  } catch (FesaException e) {
		  throw e;
	  }
  }
  
  /**
   * Exports the first instance file found for this FEC when the state is "operational" or
   * EXPORT_TO_DATABASE is set, and only for deploy-unit documents. A missing FEC folder or no
   * instance files silently skips the export; an export failure is only logged, even for
   * operational releases, while a failure reading the document propagates.
   */
  private void performDatabaseChecksInstances(FesaDocument fesaDocument, String state, String cpu, String fec) throws FesaException {
	  try {
		  // check database -- export the first instance file found in the FEC directory to the database
		  LOGGER.trace("Export to database option (instance): " + !LabParameters.EXPORT_TO_DATABASE);
		  FesaEntity entity;
		  if (state.equals(PRO) || LabParameters.EXPORT_TO_DATABASE){
			  entity = fesaDocument.read();
			  if (entity instanceof DeployUnit){
					String projectName = entity.getName();
					File fecDirectory = LabUtils.getFECDirectory(projectName, fec);
					if (fecDirectory !=  null) {
						List<File> instances = LabUtils.findInstanceFiles(fecDirectory);
						// Only the first file returned by findInstanceFiles is exported; further
						// instance files in the folder are ignored.
						if (instances.size() > 0){
							FesaDocument instanceDoc = new FesaDocument(instances.get(0));
							FesaEntity entityI = instanceDoc.read();
							if (entityI instanceof InstantiationClass){
								try {
									LOGGER.info("");
									dataBaseManager.export(instanceDoc);
									LOGGER.info("");
								}
								catch (FesaException e) {
									// the delivery goes on even if the instance could not be exported
									LOGGER.error("Instance {} NOT exported to database.", instanceDoc.getName());
									LOGGER.error(e.getMessage());
								}									
							}
						}
					}
				}
			} 
	  } catch (FesaException e) {
		  throw e;
	  }
  }
  
  /**
   * Multi-FEC form of the checks: the preparatory steps and the class or deploy-unit export run
   * once, then the instance export runs for each FEC, but only when the document is a deploy-unit.
   */
  private void checkAndPerformDeliveryOptions(FesaDocument fesaDocument, String state, String cpu, List<String> fecs) throws FesaException {
	  checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
	  performDatabaseChecks(fesaDocument, state, cpu);
	  
	  FesaEntity entity = fesaDocument.read();
	  
	  if (entity instanceof DeployUnit){
		  for (String fec : fecs){
				performDatabaseChecksInstances(fesaDocument, state, cpu, fec);
		  }
	  }
  }

  /**
   * Fails the release when the project root is not a working copy or when projectStatus reports
   * any file, each of which is logged first. A null document only logs and returns, so the check
   * counts as passed.
   */
  private void checkRepository(FesaDocument fesaDocument) throws FesaException {
  	if (fesaDocument == null) {
  		LOGGER.error("No fesa document for repository check.");
  		return;
  	}

  	File projectRoot = fesaDocument.getParentFile().getParentFile();
  	FesaEntity entity = fesaDocument.read();
  	String projectName = entity.getName();
    if (!repositoryManager.isProjectWorkingCopy(projectRoot))
    {
	  LOGGER.error("Not under version control: " + projectName);
	  throw new FesaException("(Operational) FESA project " + projectName + " is not under version control.");
    }
    
  	// Any file in the returned list makes the project unreleasable; an empty list passes.
  	List<File> files =  repositoryManager.projectStatus(projectRoot);
  	if (files.size() > 0) {
  		for (File f : files) {
  			LOGGER.error("Not under version control: "+ f.getAbsolutePath());
  		}
        throw new FesaException("(Operational) FESA project " + projectName + " contains files that are not under version control.");
  	}
  }

  /**
   * Hands the document to the injected synchronizer with false as the second argument; the name
   * and root are read only for the log line, and a null document returns without error.
   */
  private void synchronizeSourcecode(FesaDocument fesaDocument) throws FesaException {
  	if (fesaDocument == null) {
  		LOGGER.error("No fesa document for source code synchronization.");
  		return;
  	}

  	try {  		
		File projectRoot = fesaDocument.getParentFile().getParentFile();
		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();
		LOGGER.info("Synchronize source code of {} in {}", projectName, projectRoot);
		synchronizer.synchronize(fesaDocument,false);
	} catch (FesaException e) {
		throw e;
	}
}

  /**
   * Runs the build manager's clean target, then "make -j <threads> <target> CPU=<cpu> <options>"
   * in the project root, e.g. 4 threads, target all, CPU x86_64 and empty options give "make -j 4
   * all CPU=x86_64 ". A failing clean skips the build; runtime, interruption and I/O errors are
   * rethrown as FesaException with the message only.
   */
  private void compileSourcecode(FesaDocument fesaDocument, String cpu) throws FesaException {
  	if (fesaDocument == null) {
  		LOGGER.error("No fesa document for source code compilation.");
  		return;
  	}

    FesaEntity entity = fesaDocument.read();
    String projectName = entity.getName();
  	try {
			// first, make clean
			LOGGER.info("Cleaning build directories of " + projectName);
			ProcessUtils.launchProcess("make " + buildManager.getMakeTargetClean(), fesaDocument.getParentFile().getParentFile());

		LOGGER.info("Compiling source code of " + projectName);
		String options = buildManager.getBuildOptions();
		int nbThreads = buildManager.getNumberOfThreads();
		String buildCommand	= "make -j " + nbThreads + " " + buildManager.getMakeTargetBuild() + CPU_PARAMETER + cpu + " " + options;
			ProcessUtils.launchProcess(buildCommand, fesaDocument.getParentFile().getParentFile());
		} catch (RuntimeException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage(),e.fillInStackTrace());
			throw new FesaException(e.getMessage());
		}
  }

 /**
   * Create a tag for the operational version of a FESA software (class or deploy-unit) by calling SVN.
   *
   * @return true if the tag already existed
   * @throws FesaException: Throws exception, if tag could not be created.
   */
  private boolean createTag(FesaDocument fesaDocument) throws FesaException {
  	if (fesaDocument == null) {
  		LOGGER.error("No fesa document for tag creation.");
  		return false;
  	}

  	File projectRoot = fesaDocument.getProjectPath();

  	FesaEntity entity = fesaDocument.read();
    String projectName = entity.getName();
    Version version = entity.getVersion();
    ProjectType type = null;

    
    if (entity instanceof DesignClass) {
  		type = ProjectType.CLASS_PROJECT;
  	} else if (entity instanceof DeployUnit) {
  		type = ProjectType.DEPLOY_UNIT_PROJECT;
  	} else {
  		throw new FesaException("File " + fesaDocument.getName() + " is neither a class nor a deploy-unit");
  	}

    try {
    	// When the tag is missing, the trunk is copied to tags/<version in SVN format> under the
    	// class or deploy-unit repository URL; when it exists only a warning is logged.
    	boolean tagExists = repositoryManager.doesTagExist(projectName, type, version);
    	
	  	if (!tagExists) {
	  		String cmd = "";
	  		LabConfigurationManager cfgManager = ServiceLocator.getService(LabConfigurationManager.class);
			if (entity instanceof DesignClass) {
				// The commit message contains no spaces because Runtime.exec(String) splits the
				// command on whitespace, so a spaced message would become separate arguments.
				String message = "AutomaticTagCreatedDuringReleaseOfOperationalVersion"+version.toSVNFormat();
		  	  	cmd = "svn copy --parents "+ cfgManager.getRepositoryUrlClasses() + "/" + projectName + "/trunk " + cfgManager.getRepositoryUrlClasses() + "/" + projectName + "/tags/" + version.toSVNFormat() +" -m "+message;
		  	} else if (entity instanceof DeployUnit) {
		  		String message = "AutomaticTagCreatedDuringReleaseOfOperationalVersion"+version.toSVNFormat();
		  		cmd = "svn copy --parents "+ cfgManager.getRepositoryUrlDeployUnits() + "/" + projectName + "/trunk " + cfgManager.getRepositoryUrlDeployUnits() + "/" + projectName + "/tags/" + version.toSVNFormat() +" -m "+message;
		  	}
	  		
		  	// The command runs in the parent of the project folder; --parents creates a missing
		  	// tags folder on the server side.
		  	Process process = Runtime.getRuntime().exec(cmd, null, projectRoot.getParentFile());
		  	// Both output streams are consumed while waiting, since a child process can stall when
		  	// its pipe buffers fill.
		  	ParallelStream output = new ParallelStream(process.getInputStream());
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			output.start();
			errors.start();
			process.waitFor();
			
			int code = process.exitValue();
			// A non-zero exit code fails the tag; this FesaException, like any other exception in
			// the try, is rewrapped below as "Could not create tag" with the original as cause.
			if (code != 0) {
				LOGGER.error("tag creation: {}",code);
				throw new FesaException("Tag creation for " + projectName + " failed with exit code " + code);
			}
	  	} else {
	  		String msg = "Tag for operational version " + projectName + " of " + version.toSVNFormat() + " already exists.";
	  		LOGGER.warn(msg);
	  	}
	  	
	  	return tagExists;
    } catch (Exception e) {
      throw new FesaException("Could not create tag for " + fesaDocument, e);
    }
  }

  // copy the manual start scripts found in the FEC folder to the given location and make them executable
  private void copyDeployUnitManualStartScript64(File fec, String location, String extension){
	  // Copies files named startManually_*.sh containing the suffix, so an empty suffix matches
	  // every start script. A failed copy is only logged, and the executable bit is still applied
	  // to the expected destination path. An empty location or null folder only logs an error.
	  if(fec != null && !location.isEmpty()){
		  for(File f : fec.listFiles()){
			  if(f.isFile() && f.getName().startsWith("startManually_") && f.getName().endsWith(".sh") && f.getName().contains(extension)){
				  
				  String startScriptAtDestination = location + File.separator + f.getName();
				  
				  try{
					  LabUtils.copyFile(f.getAbsolutePath(), location);
				  } 
				  catch (Exception e) {
					  LOGGER.error("Error while copying start script to {}.",location);
				  }
				  LabUtils.makeFileExecutable(startScriptAtDestination, EXECUTABLE_PATTERN);
			  }
		  }
	  } else {
		  LOGGER.error("Parameter not provided.");
	  }
  }
  
  // prepare the FEX data of each instance and copy the zip files describing the available FEX functionality to the given location
  private void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location) throws FesaException, InterruptedException{
	  // Two passes over the FEC folder: every .instance file is first prepared by the FEX manager
	  // with a two-second pause after each, then the folder is listed again so .zip files present
	  // after preparation are copied. Copy failures are only logged; an interruption of the pause
	  // propagates.
	  if((deployUnit != null) && (fec != null) && !location.isEmpty()){
		  for(File f : fec.listFiles()){
			  LOGGER.trace("File found in {}: {}",fec.getName(), f.getName());
			  if(f.isFile() && f.getName().endsWith(".instance")){
				  FesaDocument instance = new FesaDocument(f.getAbsolutePath());
				  fexManager.prepare(instance);
				  Thread.sleep(2000);
			  }
		  }
		  for(File f : fec.listFiles()){
			  LOGGER.trace("File found in {}: {}",fec.getName(), f.getName());
			  if(f.isFile() && f.getName().endsWith(".zip")){
				  try{
					  LabUtils.copyFile(f.getAbsolutePath(), location);
				  } 
				  catch (Exception e) {
					  LOGGER.error("Error while copying FEX zip file to {}.",location);
				  }
			  }
		  }
	  } else {
		  LOGGER.error("Parameter not provided.");
	  }
  }
  
  /**
   * Exports every class referenced by the deploy-unit (from <class path>/src/<class>.design), then
   * the deploy-unit, then DeviceData_<unit>.instance of the FEC, always with CPU "x86_64". The
   * first FesaException stops the sequence and returns false; a document that is not a deploy-unit
   * fails the cast with a runtime exception.
   */
  public boolean exportAllToDatabase(FesaDocument fesaDocument, String fec){
	  try {
		  FesaEntity entity = fesaDocument.read();
		  // get referenced classes and export them to database
		  DeployUnit fesaDeployUnit = (DeployUnit) entity;
		  File fecFolder = new File(fesaDocument.getProjectPath()+File.separator+"src"+File.separator+"test"+File.separator+fec);
		  FesaDocument d;
		  List<DesignClassHeader> classes = fesaDeployUnit.getClasses();
		  for (DesignClassHeader fesaClass : classes){
			  LOGGER.info("Exporting FESA class {}, ({}) to database.", fesaClass.getName(), fesaClass.getVersion().toString());
			  d = new FesaDocument(fesaClass.getPath()+File.separator+"src"+File.separator+fesaClass.getName()+".design");
			  dataBaseManager.export(d,"x86_64");
		  }
		  LOGGER.info("Exporting FESA deploy-unit {}, ({}) to database.", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());
		  dataBaseManager.export(fesaDocument,"x86_64");
		  
		  // get instance
		  String instanceFile = fecFolder.getAbsolutePath()+File.separator+"DeviceData_"+fesaDeployUnit.getName()+".instance"; 
		  FesaDocument i = new FesaDocument(instanceFile);
		  LOGGER.info("Exporting FESA instance {}, (for deploy-unit {} ({})) to database.", i.getName(), fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());
		  dataBaseManager.export(i,"x86_64");
		  
		  return true;
		  
	  } catch (FesaException e) {
		  LOGGER.error(e.getMessage());
		  return false;
	  } 
  }
  
  // checks whether the document (class, deploy-unit or instance) uses subsets
  private boolean checkSubsets (FesaDocument fesaDocument){
	  boolean b = false;
	  try {
		  // handle document...
		  FesaEntity entity = fesaDocument.read();
		  if (entity instanceof DesignClass){
			  DesignClass d = (DesignClass) entity;
			  return (d.getSubsetNames().isEmpty()) ? false : true;
		  }
		  else if (entity instanceof DeployUnit){
			  DeployUnit fesaDeployUnit = (DeployUnit) entity;
			  List<DesignClassHeader> classes = fesaDeployUnit.getClasses();
			  for (DesignClassHeader fesaClass : classes){
				  b = getSubsets(fesaClass).isEmpty() ? false : true;
			  }
			  return b;
		  }
		  else if (entity instanceof InstantiationClass){
			  InstantiationClass i = (InstantiationClass) entity;
			  // The relative path selects subset nodes under every class element of the
			  // instantiation unit.
			  List<Node> l = i.getNodes("instantiation-unit/classes/*/device-instance/configuration/subset");
			  b = (l.isEmpty()) ? false : true;
			  return b;
		  }
		  return b;
	  } catch (FesaException e) {
		  LOGGER.error(e.getMessage());
	  }
	  return false;
  }
  
  /**
   * Loads the class's design file from <path>/src/<name>.design and returns its subset names; any
   * exception is logged and null is returned, so callers must expect null.
   */
  SortedSet<String> getSubsets (DesignClassHeader designClass) {
		try {
			DesignClassHeader designHeader = designClass;
			String path = designHeader.getPath();
			FesaDocument d = new FesaDocument(
					path + File.separator + "src" + File.separator + designHeader.getName() + ".design");
			DesignClass design = (DesignClass) d.read();

			SortedSet<String> subsets = design.getSubsetNames();
			return subsets;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
  
  
  // FEC configuration: operational vs. development
  private void configureFECforDirectoryServerUsage(String fecName, String environment, boolean RTusage){
	  if (!fecName.isEmpty() && !environment.isEmpty())
	  {
		  String fecDirectoryBasePath = "/common/export/nfsinit/";
		  String fecDirectoryPath = fecDirectoryBasePath + fecName;
		  String symbolicLinkNameDev = "50_fesa_dev";
		  String symbolicLinkNamePro = "50_fesa";
		  String symbolicLinkNameProOLD = "50_fesa_pro";
		  // Targets are relative, so they resolve against the FEC folder and point into the global
		  // folder beside it.
		  String fesa_environment_script_dev = "../global/fesa_64bit_dev_environment";
		  String fesa_environment_script_pro = "../global/fesa_64bit_pro_environment";
		  String fesa_environment_script_dev_noRT = "../global/fesa_64bit_dev_environment_noRT";
		  String fesa_environment_script_pro_noRT = "../global/fesa_64bit_pro_environment_noRT";
 		  // create directory, if not available
		  File fecDirectoryNFSinit = new File(fecDirectoryPath);
		  if(!fecDirectoryNFSinit.exists()){
				try{
					LabUtils.createDirectoryRecursively2(fecDirectoryPath);
					try {Thread.sleep(5000);}catch(InterruptedException e){LOGGER.error(e.getMessage());}
				}
				catch(NullPointerException e){
					LOGGER.warn("Directory {} could not be created, probably due to missing access rights in {}.", fecDirectoryPath, fecDirectoryBasePath);
				}
				
				catch(Exception e){
					LOGGER.warn("Directory {} could not be created: {}", fecDirectoryPath, e.getMessage());
				}
			}
		  
		  // Checked again because creation above may have failed; without the folder only a
		  // warning is logged.
		  if(fecDirectoryNFSinit.exists()){
		  switch (environment){
		  // E.g. FEC fec1 with RTusage false gives the link fec1/50_fesa pointing to
		  // ../global/fesa_64bit_pro_environment_noRT.
		  case SEMIPRO:
			  try{
				  // remove existing symbolic links
				  LOGGER.info("Removing symbolic link for usage of development environment {} in {}.", symbolicLinkNameDev,fecDirectoryPath);
				  	  // All three names are removed first, so that after the new link only one
				  	  // environment link is left in the folder.
				  	  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
					  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
					  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
					  LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.", symbolicLinkNamePro,fecDirectoryPath);
					  if (RTusage){
						  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro, symbolicLinkNamePro);
		  				  LOGGER.info("RT functionality is enabled. (Script {} is used.)",fesa_environment_script_pro);
					  }
					  else {
						  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT, symbolicLinkNamePro);
		  				  LOGGER.info("RT functionality is disabled. (Script {} is used.)",fesa_environment_script_pro_noRT);
					  }
					  LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);
				  	}
			  catch (IOException e) {LOGGER.error(e.getMessage());}
			  
			  catch (InterruptedException e1) {LOGGER.error(e1.getMessage());}
			  break;
		  case PRO:
			  try{
				  // remove existing symbolic links
				  LOGGER.info("Removing symbolic link for usage of development environment {} in {}.", symbolicLinkNameDev,fecDirectoryPath);
				  	  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
					  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
					  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
					  LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.", symbolicLinkNamePro,fecDirectoryPath);
					  if (RTusage){
						  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro, symbolicLinkNamePro);
		  				  LOGGER.info("RT functionality is enabled. (Script {} is used.)",fesa_environment_script_pro);
					  }
					  else {
						  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT, symbolicLinkNamePro);
		  				  LOGGER.info("RT functionality is disabled. (Script {} is used.)",fesa_environment_script_pro_noRT);
					  }
					  LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);
				  	}
			  catch (IOException e) {LOGGER.error(e.getMessage());}
			  
			  catch (InterruptedException e1) {LOGGER.error(e1.getMessage());}
			  break;
		  case TEST:
			  try{
			  // remove existing symbolic links
				  LOGGER.info("Removing symbolic link for usage of operational environment {} in {}.", symbolicLinkNamePro,fecDirectoryPath);
				  // Both operational names are removed so the FEC cannot keep an operational link
				  // alongside the development one.
				  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
				  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
				  LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
			  LOGGER.info("Creating symbolic link for usage of development/test environment {} in {}.", symbolicLinkNameDev,fecDirectoryPath);
				  if (RTusage){
					  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev, symbolicLinkNameDev);
	  				  LOGGER.info("RT functionality is enabled. (Script {} is used.)",fesa_environment_script_dev);
				  }
				  else {
					  LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev_noRT, symbolicLinkNameDev);
	  				  LOGGER.info("RT functionality is disabled. (Script {} is used.)",fesa_environment_script_dev_noRT);
				  }
			  LOGGER.info("Development/test environment will be used on FEC {}.", fecName);
			  }
			  catch(Exception e){
				  LOGGER.error(e.getMessage());
			  }
			  break;
		  }
		  } else {
			  LOGGER.warn("Could not configure NFSINIT directory {}. You are probably not a member of the 'fesa' group.", fecDirectoryPath);
		  }
	  }
  }
  
  /**
   * Copies cmw.cfg and log.cfg from the configuration path, messages.cfg from the first message
   * path and messagesLab.cfg from the second. fesa.fec.cfg is installed as fesa.cfg only when the
   * target has none, so a customised file survives later releases. The first exception is logged
   * and skips the remaining copies.
   */
  private void copyConfigurationFiles(String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore, String pathToFESAMessageFilesGSI, String to){
	  try{
		  LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "cmw.cfg", to + File.separator + "cmw.cfg");
		  LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "log.cfg", to + File.separator + "log.cfg");
		  // copy the 'fesa.fec.cfg' file only if fesa.cfg does not exist in the FEC release folder
		  String toFesaCfg = to+ File.separator + "fesa.cfg"; 
		  File fesaCfg = new File (toFesaCfg);
		  if (!fesaCfg.exists()){
			  LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "fesa.fec.cfg", to+ File.separator + "fesa.cfg");
			  LOGGER.info("File {} did not exist yet.", toFesaCfg);
		  } else {
			  LOGGER.info("File {} already exists. May contain custom configuration, not replaced by default file.",toFesaCfg);
		  }
		  LabUtils.copyFile(pathToFESAMessageFilesCore + File.separator + "messages.cfg", to + File.separator + "messages.cfg");
		  LabUtils.copyFile(pathToFESAMessageFilesGSI + File.separator + "messagesLab.cfg", to + File.separator + "messagesLab.cfg");

  	  } catch(Exception e){
  		  LOGGER.error(e.getMessage());
  	  }
  }
  
  /**
   * Records the deploy-unit in the deployment info file: builds an entry from name, version,
   * framework version, state, -1 and a timestamp of the current time, inserts it and writes the
   * changed document back. The returned result tells releaseToBinaryRepository whether to copy the
   * binary. Returns null when the file is missing, the document cannot be read or any exception
   * occurs.
   */
  private DSConfigResult updateDSConfiguration(DeployUnit fesaDeployUnit){
	    try{
	    	File DSinfo = DSConfigurationXMLAPI.getOrCreateInfoFile();
			if ((DSinfo != null) && DSinfo.exists()){
			    // The pattern yields a 15-character timestamp, date digits then time digits
			    // separated by an underscore.
			    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			    Date date = new Date();			    
			    String timestamp = dateFormat.format(date);
				DSDeployUnit du = new DSDeployUnit(fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString(), fesaDeployUnit.getFesaVersion().toString(), fesaDeployUnit.getHeader().getState(), -1, timestamp);
				Document document = DSConfigurationXMLAPI.getDocument(DSinfo);
				if (document == null) {
				    return null;
				}
				DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertDeployUnit(document, du);
				Document changedDocument = dsConfigResult.getDocument();
				XmlUtils.writeDocument(DSinfo, changedDocument);
				return dsConfigResult;
			}
		    return null;
	     } catch(Exception e){
		  LOGGER.error(e.getMessage());
	  }
	    return null;
  }
  
  /**
   * Fills <repository>/<unit>/<version> with configuration, binary and start scripts. Development
   * releases copy whenever the deployment info result asks for it, overwriting earlier files;
   * operational releases copy only when the version folder does not exist yet, so an existing
   * operational version is never replaced. Other states copy nothing. Every exception is logged at
   * trace level only.
   */
  private void releaseToBinaryRepository(File fecFolder, String binaryPath, DeployUnit fesaDeployUnit, String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore, String pathToFESAMessageFilesGSI){
	  String binaryRepository = "/common/usr/fesa/binary-repository/deploy-units/";
	  try{
		  String duDirectory = binaryRepository + File.separator + fesaDeployUnit.getName()+ File.separator + fesaDeployUnit.getVersion();
		  String state = fesaDeployUnit.getHeader().getState();
		  File duDir = new File(duDirectory);
		  
		  List<String> execs = fesaDeployUnit.getExecutables();
			String extension = "";
			// The suffix of the last executable kind is kept and used to select start scripts.
			for (String exe : execs){
				
				switch (exe) {
				case "server": extension = "_S";break;
				case "rt": extension = "_R";break;
				case "mixed": extension = "_M";break;
				}
			}
		  
		  if (state.equals(TEST)){ 
			  // deploy DSConfiguration.xml
			  DSConfigResult dsConfigResult = updateDSConfiguration(fesaDeployUnit);
			  // A null result, e.g. a missing info file, skips the copy for development releases.
			  if ((dsConfigResult != null) && dsConfigResult.isCopyBinary()){
				  if(!duDir.exists()){
					  duDir.mkdirs();
					  Thread.sleep(1000);
				  }
				  copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, duDirectory);
				  String binary = duDirectory + File.separator + fesaDeployUnit.getName();
				  LabUtils.copyFile(binaryPath, binary);
				  LabUtils.makeFileExecutable(binary, EXECUTABLE_PATTERN);
				  copyDeployUnitManualStartScript64(fecFolder, duDirectory, extension);
				  LOGGER.trace("Binary repository filled with {} ({})",fesaDeployUnit.getName(),fesaDeployUnit.getVersion().toString());
			  }
		  } else if (state.equals(PRO)){
			  if(!duDir.exists()){
				  duDir.mkdirs();
				  Thread.sleep(1000);
				  // For operational releases the info file is updated only on the first release of
				  // a version, and its result does not affect the copy.
				  updateDSConfiguration(fesaDeployUnit);
				  copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, duDirectory);
				  String binary = duDirectory + File.separator + fesaDeployUnit.getName();
				  LabUtils.copyFile(binaryPath, binary);
				  LabUtils.makeFileExecutable(binary, EXECUTABLE_PATTERN);
				  copyDeployUnitManualStartScript64(fecFolder, duDirectory, extension);
				  LOGGER.trace("Binary repository filled with {} ({})",fesaDeployUnit.getName(),fesaDeployUnit.getVersion().toString());
			  } else {
				  LOGGER.trace("Operational FESA software {} in binary repository will not be overwritten.", fesaDeployUnit.getName());
			  }
		  }
	  }
  
  		catch(Exception ex){
  			LOGGER.trace(ex.getMessage());
  		}
	  
  }

  @Override
public void releaseDependentEntities (List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, 
		boolean stage) throws FesaException {
  }
  
  /**
   * this class is used for sorting during release. Do not use it for any other purpose
   * and do not expose it to the public
   * The sorting order is determined by embedded DependencyContainer.compareTo()
   */
  private static class FesaDocumentWithCpu implements Comparable<FesaDocumentWithCpu> {
	  public final FesaDocument fesaDocument;
	  public final Set<String> cpus;
	  
	  private final DependencyContainer container;
	  
	  public FesaDocumentWithCpu(FesaDocument fesaDocument, Set<String> cpus) {
		  this.fesaDocument = fesaDocument;
		  this.cpus = cpus;
		  this.container = new DependencyContainer(this.fesaDocument);
	  }

	@Override
	public int compareTo(FesaDocumentWithCpu o) {
		return this.container.compareTo(o.container);
	}
  }
  
  /**
   * This method is used during release. It checks whether the set contains a document of the given DesignClass
   * @param sortedDocuments - contains FesaDocumentWithCpu
   * @param designClass - DesignClassHeader candidate for release
   * @param cpu - corresponding CPU name
   * @return true if document from sortedDocuments contains the designClass
   * @throws FesaException 
   */
  private boolean containsDependency(SortedSet<FesaDocumentWithCpu> sortedDocuments, DesignClassHeader designClass, String cpu) throws FesaException {
	  for (FesaDocumentWithCpu container : sortedDocuments) {
		  if (cpu == null || container.cpus.contains(cpu)) {
			  FesaDocument fesaDocument = container.fesaDocument;
			  FesaEntity entity = fesaDocument.read();
			  if (entity instanceof DesignClass) {
				  if (entity.getName().equals(designClass.getName()) && entity.getVersion().equals(designClass.getVersion())) {
					  return true;
				  }
			  }
		  }
	  }
	  
	  return false;
  }

  /**
   * Removes those entities from the fesaDocuments list and the cpusSets list that are already released to the given CPU name. Use this method just before the actual release process.
   * @throws FesaException 
   */
  private void removeAlreadyReleased(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets) throws FesaException {
	  
	  if (fesaDocuments.size() != cpusSets.size()) {
		  throw new FesaException("FesaDocument list size doesn't match cpus list size: " + fesaDocuments.size() +
				  			      " vs " + cpusSets.size());
	  }
	  
	  Iterator<FesaDocument> fesaDocsIterator = fesaDocuments.iterator();
	  Iterator<Set<String>> cpusSetsIterator = cpusSets.iterator();
	  
	  while (fesaDocsIterator.hasNext()) {
		  FesaDocument fesaDocument = fesaDocsIterator.next();
		  Set<String> cpus = cpusSetsIterator.next();  
		  
		  FesaEntity entity = fesaDocument.read();
		  ProjectType type = (entity instanceof DesignClass) ? ProjectType.CLASS_PROJECT : ProjectType.DEPLOY_UNIT_PROJECT;
		  
		  Iterator<String> cpusIterator = cpus.iterator();
		  while (cpusIterator.hasNext()) {
			  String cpu = cpusIterator.next();
			  
			  if (isReleased(entity.getName(), entity.getVersion(), type, cpu)) {
				  cpusIterator.remove();
				  LOGGER.info("{} {} for {} is already released and is removed from the list", entity.getName(), entity.getVersion(), cpu);
			  }
		  }
		  
		  if (cpus.size() == 0) {
			  fesaDocsIterator.remove();
			  LOGGER.info("{} {} is already released for all requested CPUs and is removed from the list", entity.getName(), entity.getVersion());
		  }
	  }
  }
  
  /**
   * Creates SortedSet of FesaDocumentWithCpu elements for future sorting that is done by {@link DependencyContainer#compareTo}.
   */
  private SortedSet<FesaDocumentWithCpu> sortForRelease(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets) {
	  List<FesaDocumentWithCpu> containers = new ArrayList<FesaDocumentWithCpu>();
	  List<DependencyContainer> ranked = new ArrayList<DependencyContainer>();
	  
	  Iterator<FesaDocument> fesaDocsIterator = fesaDocuments.iterator();
	  Iterator<Set<String>> cpusSetsIterator = cpusSets.iterator();
	  
	  while (fesaDocsIterator.hasNext()) {
		  FesaDocument fesaDocument = fesaDocsIterator.next();
		  Set<String> cpus = cpusSetsIterator.next();
		  
		  FesaDocumentWithCpu container = new FesaDocumentWithCpu(fesaDocument, cpus);
		  containers.add(container);
		  ranked.add(container.container);
	  }
	  DependencyContainer.rank(ranked);
	  
	  return new TreeSet<FesaDocumentWithCpu>(containers);
  }

  /**
   * Accepts any entry whose name ends in ".h", case-sensitively, so .hpp or .H files are not
   * copied and a directory with such a name would be accepted.
   */
  private class HeaderFilter implements FileFilter{

	public boolean accept(File pathname) {
		String fileName = pathname.getName();
		if (fileName.endsWith(".h")) {
			return true;
		}
		return false;
	}
	  
  }
  
}
