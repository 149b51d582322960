/* Stand-in of the host server core: the object of a provider of users (a directory the server takes users from). */
package zendatra.provider;

public interface UserProvider
{
}
