/*
 * Holds the Finnish message texts for the WCC update plugin in one static table of key and text
 * pairs, handed to the inherited base class through getContents. Callers look up a key and
 * substitute values into its numbered placeholders. The keys match the other language tables, so
 * the same key yields the Finnish wording here. idcVersionInfo is not tied to the table and always
 * reports one fixed revision string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Stores nothing per instance; all behaviour comes from the shared static table and the two
 * methods below.
 */
public class WCCResourceBundle_fi extends ComponentResourceBundle
{

  /**
   * Hands back the static array directly, so repeated calls return the same object and no copy is
   * made.
   */
  protected Object[][] getContents() {
    return this.contents;
  }

  /**
   * Returns the same constant string on every call whatever arg is, null included; the argument is
   * never read.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Pairs run key then text, and the order has no effect on the content. The key that appears
   * twice, WCC_AUTOINSTALL_FILE_NOT_FOUND, has identical text both times. WCC_SCHEMA_PASSWORD
   * expects the value at {0} and the schema name tag at {1}, the same positions used by the other
   * two-argument schema entries. The four suffixed WCC_INVALID_DOMAINDIR keys carry the code,
   * cause, action and type for that condition.
   */
  static final Object[][] contents = { { "WCC_IBR_DOMAIN_DIR_LABEL", "Hakemisto" }, { "WCC_IBR_DOMAIN_DIR_DESC", "Syötä toimialuehakemisto, jossa on Oracle WebCenter Content  - Inbound Refinery" }, { "WCC_ZENDATRA_FILE_FOUND", "Tiedosto Zendatra.cfg löytyy hakemistosta {0}" }, { "WCC_COMPONENT_HDA_FILE_NOT_FOUND", "Tiedostoa Component.hda ei löydy hakemistosta {0}" }, { "WCC_AUTOINSTALL_FILE_FOUND", "Tiedosto autoinstall.cfg löytyy hakemistosta {0}" }, { "WCC_ZENDATRA_FILE_NOT_FOUND", "Tiedostoa Zendatra.cfg EI löydy hakemistosta {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Tiedostoa autoinstall.cfg EI löydy hakemistosta {0}" }, { "WCC_AUTOINSTALL_FILE_NOT_FOUND", "Tiedostoa autoinstall.cfg EI löydy hakemistosta {0}" }, { "WCC_REGISTRY_NOT_FOUND", "Rekisteriä {0} ei löydy" }, { "WCC_INVALID_SCHEMA_VERSION", "Kaavan versio {0} ei ole sallittu" }, { "WCC_ALREADY_UPGRADED", "Kaava {0} on jo päivitetty, kun päivitetään versioon {1}" }, { "WCC_UPGRADE_ERROR", "Virhe päivitettäessä ja pinojäljitys on {0}" }, { "WCC_UPGRADE_DATASOURCE_REQUIRED", "Toimialue {0} on päivitettävä" }, { "WCC_UPGRADE_PLUGIN_INSTANT", "getPluginInstantiationCount kutsui. Palautti arvon 1" }, { "WCC_BIN_DIR_CREATED", "Bin-hakemisto on luotu: {0}" }, { "WCC_CONFIG_DIR_CREATED", "Kokoonpanohakemisto on luotu: {0}" }, { "WCC_CONFIG_FILE_CREATED", "config.cfg on luotu" }, { "WCC_COMPONENT_HDA_CREATED", "components.hda on luotu" }, { "WCC_IS_TEMP_FILE_DELETED", "Onko TempFile {0} poistettu?" }, { "WCC_IS_ZENDATRA_RENAME_DONE", "Onko Zendatra.cfg nimetty uudelleen: {0}?" }, { "WCC_SCHEMA_VERSION", "Kaavan versio rekisteristä: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_SCHEMA_STATUS", "Kaavan tila rekisteristä: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_SCHEMA_OWNER", "Kaavan omistaja rekisteristä: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_SCHEMA_STATE", "Kaava on päivitetty: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_UPGRADED", "Kaava päivitetty kaavan nimen tunnisteelle: {0}" }, { "WCC_UPGRADE_VALID", "Kaavan päivitys on sallittu kaavan nimen tunnisteelle: {0}" }, { "WCC_SQL_ERROR", "SQL-virhe päivitettäessä, ja jäljitys on: {0}" }, { "WCC_IDC_ERROR", "Tapahtumavirhe päivitettäessä, ja jäljitys on: {0}" }, { "WCC_UNKNOWN_ERROR", "Tuntematon virhe päivitettäessä, ja jäljitys on: {0}" }, { "WCC_ORACLE_HOME_DIR", "Oraclen kotihakemisto on: {0}" }, { "WCC_SOURCE_BIN_DIR", "Lähde-bin-hakemisto on: {0}" }, { "WCC_TARGET_HOME_DIR", "Kohde-bin-hakemisto on: {0}" }, { "WCC_DB_UNKNOWN_DRIVER", "Käytössä on tuntematon tietokanta-ajuri:  {0}" }, { "WCC_DB_TYPE", "Tietokantatyyppi on: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_DB_DRIVER", "Tietokanta-ajuri on: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_DB_CONNECT_STRING", "Tietokantayhteyden merkkijono on: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_SCHEMA_USER", "Tietokantakaavan käyttäjä on: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_SCHEMA_PASSWORD", "Tietokantakaavan käyttäjän salasana on: {0} kaavan nimen tunnisteelle: {1}" }, { "WCC_MIGRATE_ITEMS_NUM", "Siirrettyjen alkioiden määrä on: {0}" }, { "WCC_MIGRATE_ITEM_CURRENT_INDEX", "Nykyisen hakemiston alkio siirron aikana: {0}" }, { "WCC_INVALID_DOMAINDIR", "Käyttäjän antama toimialuehakemisto ei ole sallittu - {0} " }, { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001" }, { "WCC_INVALID_DOMAINDIR-CAUSE", "Käyttäjän antama toimialuehakemisto ei ole sallittu" }, { "WCC_INVALID_DOMAINDIR-ACTION", "Määritä sallittu toimialuehakemisto" }, { "WCC_INVALID_DOMAINDIR-TYPE", "INCIDENT_ERROR" } };
}
