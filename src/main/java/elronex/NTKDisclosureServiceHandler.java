package elronex;

import zendatra.common.EnvUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class NTKDisclosureServiceHandler extends ServiceHandler
{
  protected String[] m_disclosureFields =
    {"fieldName", "fieldCaption", "hasOptionList", "optListName"};
  protected String[] m_userMetaFields =
    {"umdName", "umdCaption", "umdIsOptionList", "umdOptionListKey"};

  public void getDisclosureInfo()
    throws DataException, ServiceException
  {
    // Copy option lists from useroptions table to the result.
    DataBinder optionBinder = new DataBinder();
    String userConfigDir = DirectoryLocator.getAppDataDirectory() + "users/config/";
    ResourceUtils.serializeDataBinder(userConfigDir, "useroptions.hda",
        optionBinder, false, false);
    Enumeration en = optionBinder.getOptionLists();
    while (en.hasMoreElements())
    {
      String optListName = (String)en.nextElement();
      Vector optionList = optionBinder.getOptionList(optListName);

      m_binder.addOptionList(optListName, optionList);
      DataResultSet optionSet = ntkGetResultSetFromOptionList(optionList);
      m_binder.addResultSet(optListName, optionSet);
    }

    // Extract User meta data information.
    DataResultSet disclosureSet = new DataResultSet(m_disclosureFields);
    int numFields = m_disclosureFields.length;
    DataResultSet metaSet = SharedObjects.getTable("UserMetaDefinition");

    FieldInfo[] metaInfos = ResultSetUtils.createInfoList(metaSet, m_userMetaFields, true);
    for (metaSet.first(); metaSet.isRowPresent(); metaSet.next())
    {
      String fieldName = metaSet.getStringValue(metaInfos[0].m_index);
      if (!fieldName.startsWith("u"))
        continue;
      Vector<String> row = new Vector<String>();
      row.setSize(numFields);
      for (int i = 0; i < numFields; i++)
      {
        String value = metaSet.getStringValue(metaInfos[i].m_index);
        row.setElementAt(value, i);
      }
      disclosureSet.addRow(row);
    }

    // User Name.
    DataResultSet userSet = new DataResultSet(new String[]{"dOption"});
    String userQuery = !EnvUtils.isSchemaConsolidationEnabled()
                       ? "QallUserNames" : "QallUserNamesSC";
    ResultSet rset = WorkspaceUtils.getWorkspace("user")
        .createResultSet(userQuery, null);

    // Add the user names to user list.
    for (rset.first(); rset.isRowPresent(); rset.next())
    {
      String userName = ResultSetUtils.getValue(rset, "dName");
      Vector<String> userRow = new Vector<String>();
      userRow.addElement(userName);
      userSet.addRow(userRow);
    }
    m_binder.addResultSet("UserList", userSet);

    // Add a user name disclosure field out-of-band.
    Vector<String> row = new Vector<String>();
    row.addElement("UserName");
    row.addElement("User Name");
    row.addElement("1");
    row.addElement("UserList");
    disclosureSet.addRow(row);

    // User Role.
    Vector roleList = SharedObjects.getOptList("roles");
    m_binder.addOptionList("roles", roleList);
    DataResultSet roleSet = ntkGetResultSetFromOptionList(roleList);
    m_binder.addResultSet("roles", roleSet);

    // Add a user role disclosure field out-of-band.
    row = new Vector<String>();
    row.addElement("uRoles");
    row.addElement("User Role");
    row.addElement("1");
    row.addElement("roles");
    disclosureSet.addRow(row);

    // Add a result set with label "ClauseEditorDefinitions" holding all the fields.
    m_binder.addResultSet("ClauseEditorDefinitions", disclosureSet);
  }

  /**
    * Builds a single-column "dOption" result set from an option list.
    *
    */
  public DataResultSet ntkGetResultSetFromOptionList(Vector optionList)
  {
    DataResultSet drset = new DataResultSet(new String[]{"dOption"});

    int numOptions = optionList.size();
    for(int i = 0; i < numOptions; i++)
    {
      String option = (String)optionList.elementAt(i);
      Vector<String> optionRow = new Vector<String>();
      optionRow.addElement(option);
      drset.addRow(optionRow);
    }

    return drset;
  }

  // Check if the parameter 'queryStr' contains any malicious code.
  public void checkDisclosureQuery()
  {
    String queryStr = m_binder.getLocal("queryStr");
    String errorMsg = NTKUtils.checkIdocScript(queryStr, m_service);
    if (errorMsg != null)
    {
      m_binder.putLocal("errorMessage", errorMsg);
    }
  }

	public void checkPelveTecFiles()
	{
		// Rewrites a converter export url such as ".../~exportXXX~portable..."
    // into the url of a single text file named after the export id.
		String fileUrl = m_binder.getLocal("fileUrl");
		if (fileUrl == null)
			return;
    
    int exportIndex = fileUrl.indexOf("~export");
    if (exportIndex < 0)
      return;

    String tempUrl = fileUrl.substring(0, exportIndex);

    int nextIndex = fileUrl.indexOf("~", exportIndex + 2);
    if (nextIndex < 0)
      return;
    
    String docName = fileUrl.substring(exportIndex + 8, nextIndex);
    docName = docName.toLowerCase();
    fileUrl = tempUrl + docName + ".txt";
    m_binder.putLocal("fileUrl", fileUrl);
	}

  /**
    * Construct dialog markup and script from a resource include.
    *
    */
  public void ntkConstructStandardDialog()
    throws ServiceException
  {
    String dialogIncludeName = m_binder.getLocal("dialogIncludeName");
    String setJsGlobal       = m_binder.getLocal("setJsGlobal");

    if(setJsGlobal == null) setJsGlobal = "";

    if(dialogIncludeName != null && dialogIncludeName.length() > 0)
    {
      PageMerger pm = m_service.getPageMerger();
      Properties oldProps = m_binder.getLocalData();

      // Evaluate with a fresh local property layer that falls back to the old values.
      m_binder.setLocalData(new Properties(oldProps));

      try
      {
        String result = pm.evaluateResourceInclude(dialogIncludeName);
        String[] ret = ntkParseOutHtmlAndJavascript(result);

        // Restore the old local properties.
        m_binder.setLocalData(oldProps);

        m_binder.putLocal("dialogMarkup", ret[0]);
        m_binder.putLocal("dialogScript", ret[1]);
        m_binder.putLocal("setJsGlobal",  setJsGlobal);
      }
      catch (IOException e)
      {
        SystemUtils.traceDumpException("idocscript", null, e);
        m_binder.setLocalData(oldProps);
        String msg = LocaleUtils.encodeMessage("csDialogScriptNotInitialized",
            null);
        throw new ServiceException(msg);
      }
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csDialogScriptNotInitialized",
          null);
      throw new ServiceException(msg);
    }
  }

  /**
    * Parse result of resource include. This looks larger than it is, could be
    * smaller if it looked for only '<script' then '</script>', but this way
    * won't drop leading or trailing text.
    *
    * @return A 2 element array where index 0 is the HTML page and index 1 is
    *    the JavaScript.
    */
  protected String[] ntkParseOutHtmlAndJavascript(String str)
  {
    String [] ret = new String[2];
    IdcStringBuilder html = new IdcStringBuilder();
    IdcStringBuilder js = new IdcStringBuilder();
    int start = 0;

    // Look for the first script tag, get the starting position of the html
    // text, then the javascript block and the end position of the javascript.
    while(true)
    {
      int begin1 = str.indexOf("<script", start);
      if(begin1 == -1) break;

      int begin2 = str.indexOf(">", begin1);
      if(begin2 == -1) break;

      int end = str.indexOf("</script>", begin2);
      if(end == -1) break;

      // Save off html and script.
      html.append(str.substring(start, begin1));
      js.append(str.substring(begin2 + 1, end));

      // Update start position to be the next snip of html.
      start = end + "</script>".length();
    }

    // Add on any trailing html.
    if((start < str.length()))
      html.append(str.substring(start));

    ret[0] = html.toString();
    ret[1] = js.toString();

    return ret;
  }

  /**
    * Evaluate the parameters of the current action in key/script pairs and
    * store each evaluated script as a local value under its key.
    *
    * ie,
    *
    * Call: ntkSetLocalValuesAfterEval,randomKey,<@dynamicHtml myEvent@>
    *
    * User can set variables in myEvent:
    *   <@var foo=bar@>
    */
  public void ntkSetLocalValuesAfterEval()
    throws DataException, ServiceException
  {
    Vector params = m_currentAction.getParams();

    int size = params.size();
    for(int i = 0; i < size; i++)
    {
      String key = m_currentAction.getParamAt(i);
      i++;

      if(i < size)
      {
        PageMerger pageMerger =
          (PageMerger)m_service.getCachedObject("PageMerger");

        String raw = m_currentAction.getParamAt(i);
        String value = "";
        try
        {
          value = pageMerger.evaluateScript(raw);
        }
        catch(Exception e)
        {
          // fail silently
        }

        m_binder.putLocal(key, value);
      }
    }
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
  }
}
