/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.user.model;

public interface ColumnType
{
  String getColumnName();

  String getDisplayName();
}
