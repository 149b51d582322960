/*
 * Keeps who may do what in each system area.
 */
package oracle.imaging.security;

public interface SystemSecurityProvider
{
}
