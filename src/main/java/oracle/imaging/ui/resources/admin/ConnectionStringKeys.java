/*
 * The string keys of the connection administration screens' bundle (ConnectionStrings). The
 * bundle's rows name their keys as literals, and no caller reads a key from here.
 */
package oracle.imaging.ui.resources.admin;

public interface ConnectionStringKeys
{
}
