/* The properties of the session's user. */
package oracle.wcc.adf.model;

public interface UserProperties
{
  /** The property's value, or null. */
  String getProperty(String name);

  /** Sets the property; null removes it. */
  void setProperty(String name, String value);

  /** The list property's values, or null. */
  java.util.ArrayList<String> getListProperty(String name);

  /** Sets the list property; null removes it. */
  void setListProperty(String name, java.util.ArrayList<String> values);
}
