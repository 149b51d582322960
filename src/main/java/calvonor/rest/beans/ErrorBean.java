/* The problem details (type, title, error code, detail) of a refused REST request, answered as JSON. */
package calvonor.rest.beans;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class ErrorBean
{
  private String type;
  private String title;
  private Integer errorCode;
  private String detail;

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public Integer getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(Integer errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getDetail()
  {
    return detail;
  }

  public void setDetail(String detail)
  {
    this.detail = detail;
  }

  /** The response of the status with this bean as its JSON body. */
  public Response getResponse(Status status)
  {
    return Response.status(status).entity(this).type(MediaType.APPLICATION_JSON).build();
  }
}
