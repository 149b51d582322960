/* Stand-in of the platform's multitenancy runtime: a tenant's context and its top directory. */
package com.oracle.jrf.mt.tenant.runtime;

public interface TenantContext
{
  String getTopLevelDir();
}
