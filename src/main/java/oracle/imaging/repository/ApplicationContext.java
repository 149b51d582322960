/*
 * What the repository keeps about an application, as names and values: the id of its repository
 * connection (REPOSITORY_ID) and the repository's names for its fields.
 */
package oracle.imaging.repository;

import java.util.HashMap;

public class ApplicationContext extends HashMap<String, String>
{
  private static final long serialVersionUID = 1L;

  public static final String REPOSITORY_ID = "REPOSITORY_ID";
}
