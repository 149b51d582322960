/* The properties of the session's user. */
package oracle.wcc.adf.model;

public interface UserProperties
{
}
