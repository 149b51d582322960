/*
 * Navigation tool that opens the solution editor page, offered only when the imaging data source
 * is an Oracle database and the user is a solutions administrator. The constructor first probes
 * the database once through init, then sets the localized name and page URL. getRenderTool
 * combines that stored result with a permission check made on each call.
 */
package oracle.imaging.ui.model.navigation.tools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.imaging.ImagingException;
import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.ToolNode;

public class AXFSolutionEditor
    extends ImagingNavigationNode
    implements ToolNode
{
    /**
     * Starts as true, so if the data source lookup or the connection fails in init, the database
     * is assumed to be Oracle.
     */
    private boolean isOracle = true;                                           // is the database Oracle

    public AXFSolutionEditor()
    {
      init();
      super.setName( super.getResourceStrings().getCommonString( "AXF_SOLUTION_EDITOR" ) );
      super.setUrl( "SolutionBuilder.jspx" );
      super.setIconUrl( null );
    }

    /**
     * Determines whether the imaging data source is an Oracle database.
     */
    private void init()
    {
      Connection connection = null;

      try
        {
          // Looks up the data source by its JNDI name and reads the product name from a
          // short-lived connection; the finally block closes that connection whenever one was
          // opened.
          Context ctx = new InitialContext();
          DataSource dataSource =
            (DataSource)ctx.lookup( "jdbc/IPMDS" );
          connection = dataSource.getConnection();
          String databaseProductName =
            connection.getMetaData().getDatabaseProductName();

          // Is this an Oracle database?
          isOracle = databaseProductName.indexOf( "Oracle" ) > -1;
        }
      catch( SQLException sqle )
        {
          ExceptionHandler.logAndIgnoreException( sqle );
        }
      catch( NamingException ne )
        {
          ExceptionHandler.logAndIgnoreException( ne );
        }
      finally
        {
          if( connection != null )
            try
              {
                connection.close();
              }
            catch( SQLException sqle )
              {
                ExceptionHandler.logAndIgnoreException( sqle );
              }
        }
    }

    /**
     * The tool is rendered only on an Oracle database and for solutions administrators.
     * @return                                  render the tool
     */
    public Boolean getRenderTool()
    {
      try
        {
          // On a non-Oracle database the permission lookup is skipped and false is returned.
          if( isOracle )
            {
              SecurityService security = getServicesFactory().getSecurityService();
              SystemSecurity.Permissions solSysPermissions =
                security.getSystemPermissions( SystemSecurity.SystemArea.SOLUTIONS );
              // Returns the administrator flag of the SOLUTIONS system-area permissions; an
              // ImagingException while reading them is logged and also yields false.
              return solSysPermissions.getAdministrator();
            }
        }
      catch( ImagingException ie )
        {
          ExceptionHandler.logException( ie );
        }
      return false;
    }

}
