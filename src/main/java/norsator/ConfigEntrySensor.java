/*
 * Owns a lazily created singleton exposing four integer DMS states for configuration counts under
 * the CS_ConfigEntry noun below /dmsConfigEntry. ConfigEntryQuery reaches it through getInstance
 * on every polling round and sets each count with one update call.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
* DMS sensor for configuration entry metrics.
* @version $Revision: 98047 $
*/
public class ConfigEntrySensor
{
  private static volatile ConfigEntrySensor configEntrySensor;
  /**
   * Lock object guarding only the first construction in getInstance.
   */
  private static Object singletonConfigEntrySensor = new Object();

  // Hierarchy
  /** dmsConfigEntry: top level noun  */
  protected Noun dmsConfigEntry = Noun.create("/dmsConfigEntry");

  /** CS_ConfigEntry: general noun  */
  protected Noun genConfigEntry = Noun.create(dmsConfigEntry, "CS_ConfigEntry", "CS_ConfigEntry");

  /** envKeyCount : number of environment keys  */
  private State envKeyCount;

  /** ovtnCfgValsCount : number of overwritten config values  */
  private State ovtnCfgValsCount;

  /** ignoredSettingsCount : number of ignored settings  */
  private State ignoredSettingsCount;

  /** removedSettingsCount: number of removed settings  */
  private State removedSettingsCount;

  /**
   * Gets singleton configuration entry object
   */
  public static ConfigEntrySensor getInstance()
  {
    if (configEntrySensor == null)
    {
      // The outer test skips locking once the sensor exists. The inner test, under the lock, stops
      // two first callers from both building it and registering the nouns and states twice.
      synchronized (singletonConfigEntrySensor)
      {
        if (configEntrySensor == null)
        {
          configEntrySensor = new ConfigEntrySensor();
        }
      }
    }

    return configEntrySensor;
  }


  /**
   * Default Constructor
   */
  private ConfigEntrySensor()
  {
    // Each state is created once and attached to genConfigEntry, which field initialization has
    // already built before this body runs.
    envKeyCount = State.create(genConfigEntry, "envKeyCount", (byte) 3, "", "Number of environment keys");
    ovtnCfgValsCount =  State.create(genConfigEntry, "ovtnCfgValsCount", (byte) 3, "", "Number of overwritten config values");
    ignoredSettingsCount =  State.create(genConfigEntry, "ignoredSettingsCount", (byte) 3, "", "Number of ignored settings");
    removedSettingsCount =  State.create(genConfigEntry, "removedSettingsCount", (byte) 3, "", "Number of removed settings");
  }

  public void updateEnvKeyCount(int envKeyCount)
  {
    // Each setter overwrites the state with the latest total rather than adding to it, so callers
    // must pass complete counts.
    this.envKeyCount.update(envKeyCount);
  }

  public void updateOvtnCfgValsCount(int ovtnCfgValsCount)
  {
    this.ovtnCfgValsCount.update(ovtnCfgValsCount);
  }

  public void updateIgnoredSettingsCount(int ignoredSettingsCount)
  {
    this.ignoredSettingsCount.update(ignoredSettingsCount);
  }

  public void updateRemovedSettingsCount(int removedSettingsCount)
  {
    this.removedSettingsCount.update(removedSettingsCount);
  }

  
  /**
   * Version Info method.
   * @param unused
   * @return string of version information.
   */
  public static Object idcVersionInfo(final Object unused)
  {
    return("releaseInfo=dev,releaseRevision=$Rev: 98047 $");
  }


} // class ConfigEntrySensor()
