/*
 * The table of a list-of-values model: its rows, and a column for each of its attributes in their
 * order, labelled by the attribute's column name, with its width where one is given.
 */
package oracle.imaging.axf.web.coding.lovmodelsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.adf.view.rich.model.ColumnDescriptor;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.TableModelImpl.ColumnDescriptorImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;

public class TableModelImpl extends TableModel
{
  private final CollectionModel collectionModel;
  private final List<ColumnDescriptor> descriptors = new ArrayList<ColumnDescriptor>();

  public TableModelImpl(CollectionModel collectionModel, List<String> attributes, Map<String, String> columnNames,
                        Map<String, Integer> columnWidths)
  {
    this.collectionModel = collectionModel;
    for (String attribute : attributes)
    {
      Integer width = columnWidths.get(attribute);
      descriptors.add(width != null && width > 0 ? new ColumnDescriptorImpl(attribute, columnNames.get(attribute), width)
                                                 : new ColumnDescriptorImpl(attribute, columnNames.get(attribute)));
    }
  }

  public CollectionModel getCollectionModel()
  {
    return collectionModel;
  }

  public List<ColumnDescriptor> getColumnDescriptors()
  {
    return descriptors;
  }
}
