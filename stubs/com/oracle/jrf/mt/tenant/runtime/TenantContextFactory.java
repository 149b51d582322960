/* Stand-in of the platform's multitenancy runtime: the server has no tenants, so there is no tenant context. */
package com.oracle.jrf.mt.tenant.runtime;

public class TenantContextFactory
{
  private static final TenantContextFactory instance = new TenantContextFactory();

  public static TenantContextFactory getInstance()
  {
    return instance;
  }

  public TenantContext getTenantContext()
  {
    return null;
  }
}
