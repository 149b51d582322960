/*
 * Supplies the Romanian text for the upgrade plugin's messages as a fixed table of key and message
 * pairs. The table is built once in a static field and handed out unchanged by getContents, so the
 * superclass reads strings from it by key. The constructor only defers to the superclass. A
 * separate static method returns a fixed release-information string and touches nothing else.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * This class defines the Romanian messages of the WCC UCM Upgrade
 * Plugin. It extends the ComponentResourceBundle. This bundle follows what is
 * called the "class variant" convention. Resource bundle names constructed
 * from Java classes have the following convention:
 * ResourceBundleClassName_<locale>.
 */

public class WCCResourceBundle_ro
  extends ComponentResourceBundle
{
  /**
   * Static and independent of any instance; the argument is never read, so any value, including
   * null, gives the same result.
   */
  public static Object idcVersionInfo(final Object ignored) {
    // The result is one string of comma-separated name=value pairs, returned as an Object, so
    // callers that need the individual parts must split it themselves.
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Takes no arguments and does nothing beyond the superclass constructor, so the class can be
   * created by name without extra setup.
   */
  public WCCResourceBundle_ro() {
    super();
  }

  /**
   * Returns the static array itself rather than a copy, so every instance shares the same rows and
   * any change made to them would be seen by all later lookups.
   */
  protected Object[][] getContents() {
    return WCCResourceBundle_ro.contents;
  }

  /**
   * Each row is a two-element pair: the first element is the lookup key and the second is the
   * Romanian text. Texts with {0} or {1} keep those markers for arguments supplied when the
   * message is filled in; for example, WCC_ALREADY_UPGRADED takes the schema as {0} and the
   * version being upgraded to as {1}, while WCC_CONFIG_FILE_CREATED takes none. The last five rows
   * share the base key WCC_INVALID_DOMAINDIR and use the suffixes -ID, -CAUSE, -ACTION and -TYPE
   * to carry the message's code, cause, suggested action and kind.
   */
  static final Object[][] contents =
    { { "WCC_IBR_DOMAIN_DIR_LABEL", "Director"
      },
      { "WCC_IBR_DOMAIN_DIR_DESC",
        "Introduceţi directorul de domeniu, ce conţine serverul Oracle WebCenter Content - Inbound Refinery"
      },
      { "WCC_ZENDATRA_FILE_FOUND",
        "Fişierul Zendatra.cfg a fost găsit în {0}"
      },
      { "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
        "Fişierul Component.hda nu a fost găsit în {0}"
      },
      { "WCC_AUTOINSTALL_FILE_FOUND",
        "Fişierul autoinstall.cfg a fost găsit în {0}"
      },
      { "WCC_ZENDATRA_FILE_NOT_FOUND",
        "Fişierul Zendatra.cfg nu a fost găsit în {0}"
      },
      { "WCC_AUTOINSTALL_FILE_NOT_FOUND",
        "Fişierul autoinstall.cfg nu a fost găsit în {0}"
      },
      { "WCC_AUTOINSTALL_FILE_NOT_FOUND",
        "Fişierul autoinstall.cfg nu a fost găsit în {0}"
      },
      { "WCC_REGISTRY_NOT_FOUND",
        "Registry-ul {0} nu a fost găsit"
      },
      { "WCC_INVALID_SCHEMA_VERSION",
        "Versiunea schemei {0} nu este validă"
      },
      { "WCC_ALREADY_UPGRADED",
        "Schema {0} este upgradată deja când se upgradează la {1}" },
      { "WCC_UPGRADE_ERROR",
        "Eroare la upgradare şi urmărirea stivei este {0}" },
      { "WCC_UPGRADE_DATASOURCE_REQUIRED",
        "Upgradarea este obligatorie pt. domeniul {0}"
      },
      { "WCC_UPGRADE_PLUGIN_INSTANT",
        "getPluginInstantiationCount a fost apelată; returnează valoarea 1"
      },
      { "WCC_BIN_DIR_CREATED",
        "Directorul bin a fost creat: {0}"
      },
      { "WCC_CONFIG_DIR_CREATED",
        "Directorul de configurare a fost creat: {0}"
      },
      { "WCC_CONFIG_FILE_CREATED",
        "config.cfg a fost creat"
      },
      { "WCC_COMPONENT_HDA_CREATED",
        "components.hda a fost creat"
      },
      { "WCC_IS_TEMP_FILE_DELETED",
        "A fost şters TempFile?: {0}"
      },
      { "WCC_IS_ZENDATRA_RENAME_DONE",
        "A fost finalizată redenumirea Zendatra.cfg?: {0}"
      },
      { "WCC_SCHEMA_VERSION",
        "Versiunea schemei din registry-ul: {0} pt. tagul numelui de schemă: {1}"
      },
      { "WCC_SCHEMA_STATUS",
        "Starea schemei din registry-ul: {0} pt. tagul numelui de schemă: {1}"
      },
      { "WCC_SCHEMA_OWNER",
        "Responsabilul schemei din registry-ul: {0} pt. tagul numelui de schemă: {1}"
      },
      { "WCC_SCHEMA_STATE",
        "Schema a fost upgradată: {0} pt. tagul numelui de schemă: {1}"
      },
      { "WCC_UPGRADED",
        "Schema a fost upgradată pt. tagul numelui de schemă: {0}"
      },
      { "WCC_UPGRADE_VALID",
        "Upgradarea schemei este validă pt. tagul numelui de schemă: {0}"
      },
      { "WCC_SQL_ERROR",
        "A survenit o eroare SQL la upgradare, iar urmărirea este: {0}"
      },
      { "WCC_IDC_ERROR",
        "A survenit o eroare incident la upgradare, iar urmărirea este: {0}"
      },
      { "WCC_UNKNOWN_ERROR",
        "A survenit o eroare necunoscută la upgradare, iar urmărirea este: {0}"
      },
      { "WCC_ORACLE_HOME_DIR",
        "Directorul Oracle Home este: {0}"
      },
      { "WCC_SOURCE_BIN_DIR",
        "Directorul binului sursă este: {0}"
      },
      { "WCC_TARGET_HOME_DIR",
        "Directorul binului destinaţie este: {0}"
      },
      { "WCC_DB_UNKNOWN_DRIVER",
        "Este utilizat un driver BD necunoscut: {0}"
      },
      { "WCC_DB_TYPE",
        "Tipul BD este: {0} pot. tagul numelui de schemă: {1}"
      },
      { "WCC_DB_DRIVER",
        "Driverul BD este: {0} pot. tagul numelui de schemă: {1}"
      },
      { "WCC_DB_CONNECT_STRING",
        "Şirul de conectare BD este: {0} pot. tagul numelui de schemă: {1}"
      },
      { "WCC_SCHEMA_USER",
        "Utilizatorul schemei BD este: {0} pot. tagul numelui de schemă: {1}"
      },
      { "WCC_SCHEMA_PASSWORD",
        "Parola utilizatorului schemei BD este: {0} pot. tagul numelui de schemă: {1}"
      },
      { "WCC_MIGRATE_ITEMS_NUM",
        "Numărul de elemente migrate este: {0}"
      },
      { "WCC_MIGRATE_ITEM_CURRENT_INDEX",
        "Elementul de la indexul curent în cursul migrării: {0}"
      },
      { "WCC_INVALID_DOMAINDIR",
        "Directorul de domeniu specificat de utilizator nu este valid - {0} "
      },
      { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001"
      },
      { "WCC_INVALID_DOMAINDIR-CAUSE",
        "Directorul de domeniu specificat de utilizator nu este valid"
      },
      { "WCC_INVALID_DOMAINDIR-ACTION",
        "Introduceţi un director de domeniu valid"
      },
      { "WCC_INVALID_DOMAINDIR-TYPE",
        "INCIDENT_ERROR"
      }
    };
}
