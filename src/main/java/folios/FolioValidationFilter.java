/*
 * Runs as a filter during folio processing and validates the current node only when the cached
 * filter parameter names the begin-node validation step. The node type, folio binder and node id
 * come from objects cached in the execution context, and node properties are read through
 * FolioDataHelper. Any failed rule raises a ServiceException with a localized message. Binders
 * flagged as templates are skipped entirely.
 */
package folios;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.shared.FilterImplementor;

import java.util.Map;

public class FolioValidationFilter implements FilterImplementor
{
  public ExecutionContext m_cxt;
  public DataBinder m_binder;
  public Workspace m_workspace;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // CONTINUE is returned on every path that does not throw.
    int result = FilterImplementor.CONTINUE;
    m_workspace = ws;
    m_binder = binder;
    m_cxt = cxt;

    if(DataUtils.getBoolean(m_binder, "isTemplate", false) == true)
    {
      return result; // noop if this is a template
    }
    String param = (String)cxt.getCachedObject("filterParameter");
    if(param.equals("folioIteratorFilterBeginNode_validateFolio"))
    {
      result = validateFolio();
    }
    return result;
  }

  public int validateFolio() throws DataException, ServiceException
  {
    // Entries of type "node" pass without checks; every other type has its external link and
    // required content validated.
    String type = (String)m_cxt.getCachedObject("NodeType");
    DataBinder folioBinder = (DataBinder)m_cxt.getCachedObject("FolioBinder");
    if(type.equals("node"))
    {
      return FilterImplementor.CONTINUE;
    }
     String id = (String)m_cxt.getCachedObject("NodeID");
     Map props = FolioDataHelper.getNodeProperties(folioBinder, id);
     validateExternalLinkTarget(props);
     // If we are marked not to allow empty content, validate the content target
     if(!StringUtils.convertToBool((String)props.get("xcst:allowEmpty"), true))
    {
      // A missing xcst:allowEmpty counts as true, so content is required only when that property
      // is set to a false value. For example, with allowEmpty false and no xcsd:dDocName or
      // xcsd:dID, a node still passes if isExternalItem is true and externalTarget is set.
      boolean isEmpty = false;

      //Content is empty when neither xcsd:dDocName nor xcsd:dID is set,
      //unless it is an external item with a link target
      String docName = (String)props.get("xcsd:dDocName");
      if(docName == null || docName.length() == 0)
      {
        String dID = (String)props.get("xcsd:dID");
        if(dID == null || dID.length() == 0)
        {
          isEmpty = true;
        }
      }
      if(StringUtils.convertToBool((String)props.get("xcst:isExternalItem"), false))
      {
        String target = (String)props.get("xcst:externalTarget");
        if(target != null && target.length() > 0)
        {
          isEmpty = false;
        }
      }
      if(isEmpty)
      {
        String msg = LocaleUtils.encodeMessage("csCpdNodeMissingRequiredContent",
            null, LocaleUtils.encodeMessage((String)props.get("xcst:name"), null));
        throw new ServiceException(msg);
      }
    }

    return FilterImplementor.CONTINUE;
  }

  /**
   * This method validates that external folio links are valid urls.
   * @param props
   */
  protected void validateExternalLinkTarget(Map props) throws ServiceException
  {
    if(!StringUtils.convertToBool((String)props.get("xcst:isExternalItem"), false))
    {
      return;
    }
    String target = (String)props.get("xcst:externalTarget");
    if(target == null || target.length() == 0)
    {
      return;
    }
    // A missing or empty xcst:externalType is validated as a link. Any type other than "link",
    // compared without regard to case, is not checked.
    String externalType = (String)props.get("xcst:externalType");
    if(null != externalType && externalType.length() > 0)
    {
      //If external type is set then only validate when it is 'link'
      if(!("link".equalsIgnoreCase(externalType))) return;
    }
    if(!Validation.isValidURL(target))
    {
      //not valid url; error out
      String msg = LocaleUtils.encodeMessage("wwCpdInvalidInput", null);
      throw new ServiceException(msg);
    }

  }

  /**
   * Returns a fixed release description string; the argument is not used.
   */
  public static Object idcVersionInfo (Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175662 $";
  }

}
