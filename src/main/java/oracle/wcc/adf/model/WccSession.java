/* The session of one user of the model. */
package oracle.wcc.adf.model;

import oracle.stellent.ridc.IdcContext;

public interface WccSession
{
  IdcContext getIdcContext(WccInstance wccInstance);
  String getUsernameAsAuthenticated();
  String getUsernameForWccInstance(WccInstance wccInstance);
  LocalizationPreferences getLocalizationPreferences();
  UserProperties getUserProperties();
}
