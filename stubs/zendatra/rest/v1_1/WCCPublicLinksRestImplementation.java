/*
 * Stand-in of the host server core: the public links REST implementation over the shared links
 * component's stand-in (zendatra.sharedlinks.SharedLinksHandler), as the request's user: a link of a
 * file or folder (ADD_SHARED_LINK with the fields of the request's JSON object, e.g. dRoleName;
 * 201 with the link's address), an item's links (LIST_SHARED_LINKS), one link and its item
 * (GET_SHARED_LINK), its new role (UPDATE_SHARED_LINK) and its deletion (DELETE_SHARED_LINK),
 * answered as the generic implementation answers (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCPublicLinksRestImplementation extends RestImplementationBase
{
  public Response listSharedLinksForFile(String fFileGUID, Map<String, String> params)
  {
    params.put("fFileGUID", fFileGUID);
    return answerService(params, "LIST_SHARED_LINKS");
  }

  public Response listSharedLinksForFolder(String fFolderGUID, Map<String, String> params)
  {
    params.put("fFolderGUID", fFolderGUID);
    return answerService(params, "LIST_SHARED_LINKS");
  }

  public Response createSharedLinkForFile(String fFileGUID, String createBeanJson, Map<String, String> params)
  {
    params.put("fFileGUID", fFileGUID);
    return create(createBeanJson, params);
  }

  public Response createSharedLinkForFolder(String fFolderGUID, String createBeanJson, Map<String, String> params)
  {
    params.put("fFolderGUID", fFolderGUID);
    return create(createBeanJson, params);
  }

  public Response sharedLinkInfo(String dLinkID, Map<String, String> params)
  {
    params.put("dLinkID", dLinkID);
    return answerService(params, "GET_SHARED_LINK");
  }

  public Response updateSharedLink(String dLinkID, String updateBeanJson, Map<String, String> params)
  {
    params.put("dLinkID", dLinkID);
    return answerService(withBean(updateBeanJson, params), "UPDATE_SHARED_LINK");
  }

  public Response deleteSharedLink(String dLinkID)
  {
    Map<String, String> params = new HashMap<>();
    params.put("dLinkID", dLinkID);
    return answerService(params, "DELETE_SHARED_LINK");
  }

  /** The new link, answered 201 at its address (the request's, .../publiclinks/ID). */
  Response create(String createBeanJson, Map<String, String> params)
  {
    Response answer = answerService(withBean(createBeanJson, params), "ADD_SHARED_LINK");
    if (answer.getStatus() != 200 || m_url == null)
    {
      return answer;
    }
    String location = m_url.replaceAll("/\\.by\\.(file|folder)/[^/]*$", "/" + m_binder.getLocal("dLinkID"));
    return Response.fromResponse(answer).status(Response.Status.CREATED).location(java.net.URI.create(location)).build();
  }

  /** The request's values with the fields of its JSON object, when given. */
  static Map<String, String> withBean(String json, Map<String, String> params)
  {
    if (json != null && !json.isBlank())
    {
      org.json.JSONObject bean = new org.json.JSONObject(json);
      for (String field : bean.keySet())
      {
        params.put(field, String.valueOf(bean.get(field)));
      }
    }
    return params;
  }
}
