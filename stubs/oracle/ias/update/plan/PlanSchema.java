/* Stand-in of the upgrade framework: a schema of the upgrade plan and its kinds of database. */
package oracle.ias.update.plan;

public class PlanSchema
{
  /** A kind of database, by the name its server gives itself. */
  public enum DbType
  {
    ORACLE("Oracle"), EBR("EBR"), SQLSERVER("Microsoft SQL Server"), DB2("DB2");

    public final String svrName;

    DbType(String svrName)
    {
      this.svrName = svrName;
    }

    /** The kind whose server name this is. */
    public static DbType forName(String svrName)
    {
      for (DbType type : values())
      {
        if (type.svrName.equalsIgnoreCase(svrName))
        {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown database type " + svrName);
    }
  }
}
