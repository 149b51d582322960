/* The properties of a session whose user is not authenticated. */
package oracle.wcc.adf.model.impl;

import oracle.wcc.adf.model.UserProperties;

final class GuestUserPropertiesImpl implements UserProperties
{
}
