/*
 * Builds FesaDocument locations for class and deploy-unit projects by naming convention:
 * "<name>.design" or "<name>.deploy" inside "src". The "WithRoot" variants nest that relative
 * document under a directory named after the project, by passing its string form as the child
 * path. In every type dispatch, any type other than DEPLOY_UNIT_PROJECT is treated as a class
 * project.
 */
package cern.fesa.control.creation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.ProjectType;

import java.io.File;

/**
 * Utility methods for manipulation of deploy-unit/class projects.
 * 
 */
public class FesaProjectUtils
{
  public static FesaDocument getClassDocument(String projectName)
  {
    return new FesaDocument("src", projectName + ".design");
  }

  public static FesaDocument getClassDocumentWithRoot(String projectName)
  {
    return new FesaDocument(projectName, getClassDocument(projectName).toString());
  }

  public static FesaDocument getDeployUnitDocument(String projectName)
  {
    return new FesaDocument("src", projectName + ".deploy");
  }

  public static FesaDocument getDeployUnitDocumentWithRoot(String projectName)
  {
    return new FesaDocument(projectName, getDeployUnitDocument(projectName).toString());
  }

  public static FesaDocument getDocumentTypePath(String name, ProjectType type)
  {
    FesaDocument document;

    if (type.equals(ProjectType.DEPLOY_UNIT_PROJECT))
    {
      document = getDeployUnitDocumentWithRoot(name);
    }
    else
    {
      document = getClassDocumentWithRoot(name);
    }

    return document;
  }

  /**
   * Every occurrence is removed, not only a trailing one, and ".design" wins over ".deploy":
   * "Foo.design" gives "Foo", and "A.design.deploy" gives "A.deploy".
   */
  public static String getNameWithoutExtension(String documentName)
  {
    String name = documentName;

    if (documentName.contains(".design"))
    {
      name = name.replace(".design", "");
    }
    else if (documentName.contains(".deploy"))
    {
      name = name.replace(".deploy", "");
    }

    return name;
  }
 
  public static FesaDocument getProjectDocument(String name, ProjectType type)
  {
    FesaDocument document;

    if (type.equals(ProjectType.DEPLOY_UNIT_PROJECT))
    {
      document = getDeployUnitDocument(name);
    }
    else
    {
      document = getClassDocument(name);
    }

    return document;
  }

  public static FesaDocument getProjectDocumentWithRoot(String name, ProjectType type)
  {
    FesaDocument document;

    if (type.equals(ProjectType.DEPLOY_UNIT_PROJECT))
    {
      document = getDeployUnitDocumentWithRoot(name);
    }
    else
    {
      document = getClassDocumentWithRoot(name);
    }

    return document;
  }

  public static File getProjectSourceFolder(String projectName)
  {
    // This path is "src/<name>", the reverse of the "<name>/src" nesting used by the document
    // methods above.
    return new File("src" + File.separator + projectName);
  }
}
