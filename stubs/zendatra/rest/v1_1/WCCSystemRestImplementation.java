/*
 * Stand-in of the host server core: the system REST implementation's server check and document
 * types and profiles, a data source's items and the documents' configuration and metadata fields,
 * over the server's services (PING_SERVER, GET_DOCTYPES, ADD_DOCTYPE, EDIT_DOCTYPE, DELETE_DOCTYPE,
 * GET_DOCPROFILES, GET_DOCPROFILE, ADD_DOCPROFILE, EDIT_DOCPROFILE, DELETE_DOCPROFILE,
 * GET_DATARESULTSET, GET_DOC_CONFIG_INFO, GET_DOC_METADATA_INFO) with the request's values, as the
 * request's user, answered as the generic implementation answers (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCSystemRestImplementation extends RestImplementationBase
{
  public Response ping(Map<String, String> params)
  {
    return answerService(params, "PING_SERVER");
  }

  public Response getDocTypes()
  {
    return answerService(null, "GET_DOCTYPES");
  }

  public Response addDocType(Map<String, String> params)
  {
    return answerService(params, "ADD_DOCTYPE");
  }

  public Response editDocType(Map<String, String> params)
  {
    return answerService(params, "EDIT_DOCTYPE");
  }

  public Response getDocProfiles(Map<String, String> params)
  {
    return answerService(params, "GET_DOCPROFILES");
  }

  public Response getDocProfile(Map<String, String> params)
  {
    return answerService(params, "GET_DOCPROFILE");
  }

  public Response addDocProfile(Map<String, String> params)
  {
    return answerService(params, "ADD_DOCPROFILE");
  }

  public Response editDocProfile(Map<String, String> params)
  {
    return answerService(params, "EDIT_DOCPROFILE");
  }

  public Response deleteDocType(Map<String, String> params)
  {
    return answerService(params, "DELETE_DOCTYPE");
  }

  public Response deleteDocProfile(Map<String, String> params)
  {
    return answerService(params, "DELETE_DOCPROFILE");
  }

  /** The rows of the data source (whereClause, orderClause), as the result set of its name. */
  public Response getDataSourseResults(Map<String, String> params)
  {
    return answerService(params, "GET_DATARESULTSET");
  }

  public Response getDocConfigInfo(Map<String, String> params)
  {
    return answerService(params, "GET_DOC_CONFIG_INFO");
  }

  public Response getDocMetaInfo(Map<String, String> params)
  {
    return answerService(params, "GET_DOC_METADATA_INFO");
  }
}
