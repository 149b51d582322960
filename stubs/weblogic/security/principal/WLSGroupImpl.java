/* Stand-in of the application server's group principal. */
package weblogic.security.principal;

public class WLSGroupImpl
{
}
