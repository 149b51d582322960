/*
 * Stand-in of the host server core: the app links REST implementation over the shared links
 * component's stand-in (zendatra.sharedlinks.SharedLinksHandler), as the request's user: a link of
 * a file or folder for a user (ADD_APP_LINK: dAssignedUser and dRoleName from the request's values
 * or its JSON object) and a new access token for the holder of its refresh token
 * (REFRESH_APP_LINK_TOKEN: refreshToken), answered as the link (appLinkID, assignedUser, role,
 * accessToken, refreshToken) or as the error the service reported.
 */
package zendatra.rest.v1_1;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.core.Response;
import zendatra.data.ResultSet;
import zendatra.rest.JsonUtils;

public class WCCAppLinksRestImplementation extends RestImplementationBase
{
  public Response createAppLinkForFile(String fFileGUID, String createBeanJson, Map<String, String> params)
  {
    params.put("fFileGUID", fFileGUID);
    return answerLink(WCCPublicLinksRestImplementation.withBean(createBeanJson, params), "ADD_APP_LINK");
  }

  public Response createAppLinkForFolder(String fFolderGUID, String createBeanJson, Map<String, String> params)
  {
    params.put("fFolderGUID", fFolderGUID);
    return answerLink(WCCPublicLinksRestImplementation.withBean(createBeanJson, params), "ADD_APP_LINK");
  }

  public Response refreshAppLinkAccessToken(String appLinkId, String refreshBeanJson, Map<String, String> params)
  {
    params.put("dAppLinkID", appLinkId);
    WCCPublicLinksRestImplementation.withBean(refreshBeanJson, params);
    if (params.containsKey("refreshToken"))
    {
      params.put("dAppLinkRefreshToken", params.get("refreshToken"));
    }
    return answerLink(params, "REFRESH_APP_LINK_TOKEN");
  }

  Response answerLink(Map<String, String> params, String service)
  {
    Response answer = answerService(params, service);
    if (answer.getStatus() != 200)
    {
      return answer;
    }
    ResultSet link = m_binder.getResultSet("AppLink");
    link.first();
    Map<String, Object> bean = new LinkedHashMap<>();
    String[][] names = {{"appLinkID", "dAppLinkID"}, {"assignedUser", "dAssignedUser"}, {"role", "dRoleName"},
      {"accessToken", "dAppLinkAccessToken"}, {"refreshToken", "dAppLinkRefreshToken"}};
    for (String[] name : names)
    {
      bean.put(name[0], link.getStringValueByName(name[1]));
    }
    return Response.ok(JsonUtils.convertBeanToJSON(bean), javax.ws.rs.core.MediaType.APPLICATION_JSON).build();
  }
}
