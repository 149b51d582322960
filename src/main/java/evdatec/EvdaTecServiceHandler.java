/*
 * Service handler methods that expose and save mappings from email stream, property or header
 * names to metadata fields. The get methods read SharedObjects tables and add them to m_binder as
 * result sets. The save methods parse a newline-separated name/field list from the request and
 * rebuild the custom mapping tables from it. They then rebuild each live conversion map by keeping
 * its system rows and merging in the custom rows, store both tables in SharedObjects, and rewrite
 * evdatec_resources.hda under the component's resources directory. MSG saving sorts entries
 * into stream and property tables by their Type; EML saving uses one header table.
 */
package evdatec;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class EvdaTecServiceHandler extends ServiceHandler
{
  public void getEvdaTecMappableFields() throws DataException
  {
    String mappingType = m_binder.get("mappingType");
    DataResultSet drset = new DataResultSet();
    // Any mappingType other than "eml" selects the MSG table.
    if (mappingType.equals("eml"))
    {
      drset = SharedObjects.getTable("EvdaTecMappableFieldsEML");
    }
    else
    {
      drset = SharedObjects.getTable("EvdaTecMappableFieldsMSG");
    }
    m_binder.addResultSet("EvdaTecMappableFields", drset);
  }

  public void getEvdaTecConversionMap()
  {
    // Both sources are copied into one Name/MetadataField schema so that stream and property
    // mappings appear as a single list. Stream rows come first, then property rows.
    DataResultSet drset = new DataResultSet(new String[] {"Name", "MetadataField"});
    DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecConversionMapCustom");

    drsetTemp.first();
    while (drsetTemp.isRowPresent())
    {
      Vector v = new Vector();
      v.addElement(ResultSetUtils.getValue(drsetTemp, "StreamName"));
      v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));
      drset.addRow(v);
      drsetTemp.next();
    }

    drsetTemp = SharedObjects.getTable("EvdaTecPropertiesMapCustom");
    drsetTemp.first();

    while (drsetTemp.isRowPresent())
    {
      Vector v = new Vector();
      v.addElement(ResultSetUtils.getValue(drsetTemp, "PropertyName"));
      v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));

      drset.addRow(v);
      drsetTemp.next();
    }

    m_binder.addResultSet("MappedEvdaTec", drset);
  }

  /**
   * Builds the EML header map under the same result set name that getEvdaTecConversionMap
   * uses, so callers find either map under "MappedEvdaTec".
   */
  public void getEvdaTecEMLConversionMap()
  {
    DataResultSet drset = new DataResultSet(new String[] {"Name", "MetadataField"});
    DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMapCustom");

    drsetTemp.first();

    while (drsetTemp.isRowPresent())
    {
      Vector v = new Vector();
      v.addElement(ResultSetUtils.getValue(drsetTemp, "HeaderName"));
      v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));

      drset.addRow(v);
      drsetTemp.next();
    }

    m_binder.addResultSet("MappedEvdaTec", drset);
  }

  public void saveEvdaTecMappingsMSG() throws DataException, ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("EvdaTecMappableFieldsMSG");
    DataResultSet drsetStream = new DataResultSet();
    DataResultSet drsetProperties = new DataResultSet();
    DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecConversionMapCustom");
    // The new tables take only the columns of the custom tables, not their rows. Each save
    // therefore rebuilds the custom mappings from the request alone, and a mapping left out of the
    // request is dropped.
    drsetStream.copyFieldInfo(drsetTemp);

    drsetTemp = SharedObjects.getTable("EvdaTecPropertiesMapCustom");
    drsetProperties.copyFieldInfo(drsetTemp);


    // Action parameter 0 names the binder key that holds the submitted list.
    String strName = m_currentAction.getParamAt(0);
    String mappedFields = m_binder.get(strName);

    // The list alternates name and metadata field. For example, "Subject\nxTitle\nFrom\nxAuthor"
    // gives 4 entries and numRows 2. With 5 entries, 5/2 = 2 pairs are read and the last entry is
    // ignored.
    Vector list = StringUtils.parseArrayEx(mappedFields, '\n', '\n', true);

    String name = "";
    String metadataField = "";
    int size = list.size();
    int numRows = size / 2;

    for (int j = 0; j < numRows; j++)
    {
      // Each pass consumes the next pair from the front of the list.
      name = (String)list.remove(0);
      metadataField = (String)list.remove(0);

      int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "Name");
      // The getValue calls below read the row that findRow located. A name that is not listed in
      // the MSG mappable fields is skipped.
      Vector row = drset.findRow(indexOfValue, name);

      if (row != null)
      {
        String type = ResultSetUtils.getValue(drset, "Type");
        String desc = ResultSetUtils.getValue(drset, "Description");
        String propertyType = ResultSetUtils.getValue(drset, "PropertyType");

        // Entries whose Type is neither "stream" nor "property" are skipped.
        if (type.equals("stream"))
        {
          int index = ResultSetUtils.getIndexMustExist(drsetStream, "StreamName");
          row = drsetStream.findRow(index, name);

          // A name that repeats within one request updates the row already added instead of adding
          // a second one.
          if (row != null)
          {
            index = ResultSetUtils.getIndexMustExist(drsetStream, "MetadataField");
            drsetStream.setCurrentValue(index, metadataField);
          }
          else
          {
            // Values are placed by column position, so this relies on the custom stream table's
            // column order: name, description, metadata field, property type, then "-1" and "0".
            Vector newRow = drsetStream.createEmptyRow();
            newRow.setElementAt(name, 0);
            newRow.setElementAt(desc, 1);
            newRow.setElementAt(metadataField, 2);
            newRow.setElementAt(propertyType, 3);
            newRow.setElementAt("-1", 4);
            newRow.setElementAt("0", 5);

            drsetStream.addRow(newRow);
          }
        }
        else if (type.equals("property"))
        {
          int index = ResultSetUtils.getIndexMustExist(drsetProperties, "PropertyName");
          row = drsetProperties.findRow(index, name);

          if (row != null)
          {
            index = ResultSetUtils.getIndexMustExist(drsetProperties, "MetadataField");
            drsetProperties.setCurrentValue(index, metadataField);
          }
          else
          {
            // The property table has one column fewer than the stream table, so it ends with a
            // single "0".
            Vector newRow = drsetProperties.createEmptyRow();
            newRow.setElementAt(name, 0);
            newRow.setElementAt(desc, 1);
            newRow.setElementAt(metadataField, 2);
            newRow.setElementAt(propertyType, 3);
            newRow.setElementAt("0", 4);

            drsetProperties.addRow(newRow);
          }
        }
      }
    }

    // Removes the non-system rows from the live stream map, then merges in the rebuilt custom rows
    // keyed on StreamName. System mappings stay and user mappings are replaced.
    drsetTemp = SharedObjects.getTable("EvdaTecConversionMap");
    drsetTemp.first();
    while (drsetTemp.isRowPresent())
    {
      boolean isSystem = StringUtils.convertToBool(
          ResultSetUtils.getValue(drsetTemp, "IsSystem"), false);

      if (!isSystem)
      {
        drsetTemp.deleteCurrentRow();
      }
      else
      {
        drsetTemp.next();
      }
    }

    drsetTemp.merge("StreamName", drsetStream, false);

    // Storing both the live and custom tables makes the new mappings visible to later requests.
    SharedObjects.putTable("EvdaTecConversionMap", drsetTemp);
    SharedObjects.putTable("EvdaTecConversionMapCustom", drsetStream);


    // Repeats the keep-system-then-merge step for the property map, keyed on PropertyName.
    DataResultSet drsetTemp2 = SharedObjects.getTable("EvdaTecPropertiesMap");
    drsetTemp2.first();
    while (drsetTemp2.isRowPresent())
    {
      boolean isSystem = StringUtils.convertToBool(
          ResultSetUtils.getValue(drsetTemp2, "IsSystem"), false);

      if (!isSystem)
      {
        drsetTemp2.deleteCurrentRow();
      }
      else
      {
        drsetTemp2.next();
      }
    }

    drsetTemp2.merge("PropertyName", drsetProperties, false);

    SharedObjects.putTable("EvdaTecPropertiesMap", drsetTemp2);
    SharedObjects.putTable("EvdaTecPropertiesMapCustom", drsetProperties);

    String compHdaFilePath = ComponentLocationUtils.computeAbsoluteComponentDirectory("EvdaTec");
    String compDir = FileUtils.getDirectory(compHdaFilePath) + "/resources";
    DataBinder binder = new DataBinder();
    // The first call reads the existing resource file into the binder. After the custom tables
    // replace their result sets, the second call writes the binder back, so the file's other
    // content is kept.
    ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, false, true);

    binder.addResultSet("EvdaTecConversionMapCustom", drsetStream);
    binder.addResultSet("EvdaTecPropertiesMapCustom", drsetProperties);
    ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, true, true);
  }

  /**
   * Follows the MSG save flow with one header table and no Type split, keyed on HeaderName against
   * the EML mappable fields.
   */
  public void saveEvdaTecMappingsEML() throws DataException, ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("EvdaTecMappableFieldsEML");
    DataResultSet drsetStream = new DataResultSet();
    DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMapCustom");
    drsetStream.copyFieldInfo(drsetTemp);

    String strName = m_currentAction.getParamAt(0);
    String mappedFields = m_binder.get(strName);

    Vector list = StringUtils.parseArrayEx(mappedFields, '\n', '\n', true);

    String name = "";
    String metadataField = "";
    int size = list.size();
    int numRows = size / 2;

    for (int j = 0; j < numRows; j++)
    {
      name = (String)list.remove(0);
      metadataField = (String)list.remove(0);

      int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "Name");
      Vector row = drset.findRow(indexOfValue, name);

      if (row != null)
      {
        String propertyType = ResultSetUtils.getValue(drset, "PropertyType");

        int index = ResultSetUtils.getIndexMustExist(drsetStream, "HeaderName");
        row = drsetStream.findRow(index, name);

        if (row != null)
        {
          index = ResultSetUtils.getIndexMustExist(drsetStream, "MetadataField");
          drsetStream.setCurrentValue(index, metadataField);
        }
        else
        {
          // Positional layout of the EML custom table: header name, metadata field, property type,
          // then "-1" and "0".
          Vector newRow = drsetStream.createEmptyRow();
          newRow.setElementAt(name, 0);
          newRow.setElementAt(metadataField, 1);
          newRow.setElementAt(propertyType, 2);
          newRow.setElementAt("-1", 3);
          newRow.setElementAt("0", 4);

          drsetStream.addRow(newRow);
        }
      }
    }

    drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMap");
    drsetTemp.first();
    while (drsetTemp.isRowPresent())
    {
      boolean isSystem = StringUtils.convertToBool(
          ResultSetUtils.getValue(drsetTemp, "IsSystem"), false);

      if (!isSystem)
      {
        drsetTemp.deleteCurrentRow();
      }
      else
      {
        drsetTemp.next();
      }
    }

    // Keeps the system header rows and merges the rebuilt custom header rows keyed on HeaderName.
    drsetTemp.merge("HeaderName", drsetStream, false);

    SharedObjects.putTable("EvdaTecEMLConversionMap", drsetTemp);
    SharedObjects.putTable("EvdaTecEMLConversionMapCustom", drsetStream);

    String compHdaFilePath = ComponentLocationUtils.computeAbsoluteComponentDirectory("EvdaTec");
    String compDir = FileUtils.getDirectory(compHdaFilePath) + "/resources";
    DataBinder binder = new DataBinder();
    // Reads, updates and rewrites the same resource file as the MSG save, replacing only the EML
    // custom result set.
    ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, false, true);

    binder.addResultSet("EvdaTecEMLConversionMapCustom", drsetStream);
    ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, true, true);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=" + "dev"
        + ",releaseRevision=" + "$Rev: 168820 $";
  }
}
