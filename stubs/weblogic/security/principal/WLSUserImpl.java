/* Stand-in of the application server's user principal. */
package weblogic.security.principal;

public class WLSUserImpl
{
}
