/* Stand-in of the application server's web-service client factory: the web-service stacks a factory can be made for. */
package oracle.webservices;

public enum ImplType
{
  JRF
}
