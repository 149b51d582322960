/*
 * Supplies the Greek text for the WCC upgrade plugin's messages as a fixed table of key and
 * message pairs. getContents hands the superclass the static contents array, so every lookup reads
 * from that one table. Messages with {0} or {1} are filled in with the caller's arguments by
 * position. idcVersionInfo stands apart from the table and only reports a build label.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

/**
 * Holds no instance state: all text lives in the static table, so every instance gives the same
 * lookups.
 */
public class WCCResourceBundle_el extends ComponentResourceBundle
{
  /**
   * Returns the array itself rather than a copy, so a caller that writes into a row changes that
   * message for every later lookup through this class.
   */
  protected Object[][] getContents()
  {
    // Each row is a two-element array whose first element is the key and second the localized
    // value.
    return contents;
  }

  /**
   *@return String containing the release info.
   */
  public static Object idcVersionInfo(Object AClass)
  {
    // The AClass argument is never read, so the result is the same for any input, null included:
    // the pieces join into "releaseInfo=dev,releaseRevision=$Rev: 152214 $".
    return "releaseInfo=" + "dev"+ ",releaseRevision=" + "$Rev: 152214 $";
  }

  /**
   * The table is built once when the class loads. final fixes only the reference, not the rows. In
   * the {0} and {1} placeholders, read as java.text.MessageFormat patterns, the index is the
   * position in the argument list. For example, WCC_SCHEMA_VERSION given ("11.1", "WCC") puts 11.1
   * where {0} stands and WCC where {1} stands. Keys ending in -ID, -CAUSE, -ACTION and -TYPE add
   * an identifier, cause, suggested action and type to the base WCC_INVALID_DOMAINDIR message, so
   * the base key and its suffix keys need to stay in step when edited.
   */
  static final Object[][] contents =
  {
    {
      "WCC_IBR_DOMAIN_DIR_LABEL",
      "Κατάλογος"
    },
    {
      "WCC_IBR_DOMAIN_DIR_DESC",
      "Εισαγάγετε τον κατάλογο τομέα που περιέχει το Oracle WebCenter Content - Inbound Refinery"
    },
   
    {
      "WCC_ZENDATRA_FILE_FOUND",
      "Το αρχείο Zendatra.cfg βρίσκεται στο {0}"
    },

    {
      "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
      "Το αρχείο Component.hda δεν βρίσκεται στο {0}"
    },

    {
      "WCC_AUTOINSTALL_FILE_FOUND",
      "Το αρχείο autoinstall.cfg βρίσκεται στο {0}"
    },
     {
      "WCC_ZENDATRA_FILE_NOT_FOUND",
      "Το αρχείο Zendatra.cfg file ΔΕΝ βρίσκεται στο {0}"
    },
    {
      "WCC_AUTOINSTALL_FILE_NOT_FOUND",
      "Το αρχείο autoinstall.cfg ΔΕΝ βρίσκεται στο {0}"
    },
    {
      "WCC_AUTOINSTALL_FILE_NOT_FOUND",
      "Το αρχείο autoinstall.cfg ΔΕΝ βρίσκεται στο {0}"
    },
    {
      "WCC_REGISTRY_NOT_FOUND",
      "Το μητρώο {0} δεν βρέθηκε"
    },
    {
      "WCC_INVALID_SCHEMA_VERSION",
      "η έκδοση σχήματος {0} δεν είναι έγκυρη"
    },
    {
      "WCC_ALREADY_UPGRADED",
      "Το σχήμα {0} έχει ήδη αναβαθμιστεί κατά την αναβάθμιση στο {1}"
    },
    {
      "WCC_UPGRADE_ERROR",
      "Παρουσιάστηκε σφάλμα κατά την αναβάθμιση και το ίχνος στοίβας είναι {0}"
    },
    {
      "WCC_UPGRADE_DATASOURCE_REQUIRED",
      "Απαιτείται αναβάθμιση για τον τομέα {0}"
    },
    {
      "WCC_UPGRADE_PLUGIN_INSTANT",
      "Κλήθηκε το getPluginInstantiationCount. Επιστρέφεται η τιμή 1"
    },
    {
      "WCC_BIN_DIR_CREATED",
      "Δημιουργήθηκε κατάλογος Bin: {0}"
    },
    {
      "WCC_CONFIG_DIR_CREATED",
      "Δημιουργήθηκε κατάλογος διαμόρφωσης:  {0}"
    },
    {
      "WCC_CONFIG_FILE_CREATED",
      "Δημιουργήθηκε το αρχείο config.cfg"
    },
    {
      "WCC_COMPONENT_HDA_CREATED",
      "Δημιουργήθηκε το αρχείο components.hda"
    },
    {
      "WCC_IS_TEMP_FILE_DELETED",
      "Διαγράφηκε το TempFile; : {0}"
    },
    {
      "WCC_IS_ZENDATRA_RENAME_DONE",
      "Ολοκληρώθηκε η μετονομασία του Zendatra.cfg; : {0}"
    },
    {
      "WCC_SCHEMA_VERSION",
      "Έκδοση σχήματος από το μητρώο: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_SCHEMA_STATUS",
      "Κατάσταση σχήματος από το μητρώο: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_SCHEMA_OWNER",
      "Κάτοχος σχήματος από το μητρώο: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_SCHEMA_STATE",
      "Το σχήμα αναβαθμίστηκε: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
     {
      "WCC_UPGRADED",
      "Το σχήμα αναβαθμίστηκε για την ετικέτα ονόματος σχήματος: {0}"
    },
    {
      "WCC_UPGRADE_VALID",
      "Η αναβάθμιση του σχήματος είναι έγκυρη για την ετικέτα ονόματος σχήματος: {0}"
    },
    {
      "WCC_SQL_ERROR",
      "Παρουσιάστηκε σφάλμα SQL κατά την αναβάθμιση και το ίχνος είναι: {0}"
    },
    {
      "WCC_IDC_ERROR",
      "Παρουσιάστηκε σφάλμα περιστατικού κατά την αναβάθμιση και το ίχνος είναι: {0}"
    },
    {
      "WCC_UNKNOWN_ERROR",
      "Παρουσιάστηκε άγνωστο σφάλμα κατά την αναβάθμιση και το ίχνος είναι: {0}"
    },
    {
      "WCC_ORACLE_HOME_DIR",
      "Ο αρχικός κατάλογος Oracle είναι: {0}"
    },
    {
      "WCC_SOURCE_BIN_DIR",
      "Ο κατάλογος προέλευσης bin είναι: {0}"
    },
    {
      "WCC_TARGET_HOME_DIR",
      "Ο κατάλογος προορισμού bin είναι: {0}"
    },
    {
      "WCC_DB_UNKNOWN_DRIVER",
      "Χρησιμοποιείται άγνωστο πρόγραμμα οδήγησης βάσης δεδομένων:  {0}"
    },
    {
      "WCC_DB_TYPE",
      "Ο τύπος βάσης δεδομένων είναι: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_DB_DRIVER",
      "Το πρόγραμμα οδήγησης βάσης δεδομένων είναι: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_DB_CONNECT_STRING",
      "Η συμβολοσειρά σύνδεσης βάσης δεδομένων είναι: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_SCHEMA_USER",
      "Ο χρήστης σχήματος βάσης δεδομένων είναι: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_SCHEMA_PASSWORD",
      "Ο κωδικός πρόσβασης χρήστη σχήματος βάσης δεδομένων είναι: {0} για την ετικέτα ονόματος σχήματος: {1}"
    },
    {
      "WCC_MIGRATE_ITEMS_NUM",
      "Ο αριθμός των στοιχείων που μετεγκαταστάθηκαν είναι: {0}"
    },
    {
      "WCC_MIGRATE_ITEM_CURRENT_INDEX",
      "Στοιχείο στον τρέχοντα δείκτη κατά τη μετεγκατάσταση: {0}"
    },
    {
      "WCC_INVALID_DOMAINDIR",
      "Ο κατάλογος τομέα που δόθηκε από το χρήστη δεν είναι έγκυρος - {0} "
    },
    {
      "WCC_INVALID_DOMAINDIR-ID",
      "WCC-0001"
    },
    {
      "WCC_INVALID_DOMAINDIR-CAUSE",
      "Ο κατάλογος τομέα που δόθηκε από το χρήστη δεν είναι έγκυρος"
    },
    {
      "WCC_INVALID_DOMAINDIR-ACTION",
      "Καταχωρίστε έναν έγκυρο κατάλογο τομέα"
    },
    {
      "WCC_INVALID_DOMAINDIR-TYPE",
      "INCIDENT_ERROR"
    }
 };
}
