/*
 * The web views' content proxy servlet (/wccproxy, UrlUtils' content proxy address), here its
 * temporary upload commands, which the browser's upload sends a dropped file to: u (a post) stages
 * the request's body as a new temporary upload file of the user (UploadHelper) and answers its
 * token, which the upload dialog's progress event hands to CheckInUploadBean; du deletes the
 * staged file of the token given. The proxy's other commands are not among these.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.wcc.adf.vc.upload.UploadHelper;

public class ContentProxyServlet extends HttpServlet
{
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    UploadHelper helper = UploadHelper.getInstance();
    if ("/u".equals(request.getPathInfo()) && "POST".equals(request.getMethod()))
    {
      String token = helper.createNewFile();
      if (helper.append(token, request.getInputStream()) < 0 || !helper.completeUpload(token))
      {
        helper.delete(token);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      response.setContentType("text/plain;charset=UTF-8");
      response.getWriter().print(token);
    }
    else if ("/du".equals(request.getPathInfo()))
    {
      helper.delete(request.getParameter("token"));
    }
    else
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
