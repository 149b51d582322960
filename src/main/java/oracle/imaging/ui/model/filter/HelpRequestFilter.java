/*
 * Servlet filter that wraps every request so that one string rewrite is applied to the query
 * string, request URI and URL, parameter names and parameter values before downstream code reads
 * them. The wrapper rewrites on each read and leaves the wrapped request unchanged, so code
 * holding the unwrapped request sees the raw values.
 */
package oracle.imaging.ui.model.filter;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HelpRequestFilter
implements Filter {
  private FilterConfig filterConfig = null;

  public void init(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;
  }
  
  public void destroy() {
    this.filterConfig = null;
  }
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
  throws IOException, ServletException {
    // Every request is wrapped and passed on; the filter never stops a request. The cast in the
    // wrapper constructor throws ClassCastException for a non-HTTP request.
    FilteredRequest filteredRequest = new FilteredRequest(request);
    chain.doFilter(filteredRequest, response);
  }

  private class FilteredRequest
  extends HttpServletRequestWrapper {   
    public FilteredRequest(ServletRequest request) {
      super((HttpServletRequest)request);  
    }
 
    public String getQueryString() {
      return sanitize(super.getQueryString());
    }

    public String getRequestURI() {
      return sanitize(super.getRequestURI());
    }

    public StringBuffer getRequestURL() {
      StringBuffer incomingURL =
        new StringBuffer(sanitize(super.getRequestURL().toString()));
      return incomingURL;
    }
    
    // strips eval(...), quoted javascript: values and the word "script"
    private String sanitize(String param) {
      // Null input is returned unchanged. The eval pattern is greedy, so in "a eval(x) b (y) c"
      // everything from "eval(" through the last ")" is removed, leaving "a  c".
      if(param != null) {
        String previous;
        do {
          previous = param;
          param = param.replaceAll("eval\\((.*)\\)", "");
          // Matches a quote, optional whitespace, "javascript:" in any case, and everything up to
          // the last quote. The whole match is replaced with two double quotes.
          param = param.replaceAll("[\\\"\\'][\\s]*((?i)javascript):(.*)[\\\"\\']",
                                   "\"\"");
          // Runs last, so any remaining word "script", alone or ending "javascript" or "vbscript",
          // in any case is deleted; for example, "JavaScript" becomes "Java", "description" stays.
          param = param.replaceAll("(?i)(\\b|java|vb)script\\b", "$1");
        } while(!param.equals(previous));
      }
      return param;
    }

    public String getParameter(String paramName) {
      return sanitize(super.getParameter(paramName));
    }

    public Map<String, String[]> getParameterMap() {
      // The TreeMap sorts entries by sanitized parameter name, and the returned map cannot be
      // modified.
      Map<String, String[]> allParameters = new TreeMap<String, String[]>();
      Enumeration e = super.getParameterNames();
      while(e.hasMoreElements()) {
        String paramName = (String)e.nextElement();
        String [] paramValues = getParameterValues(paramName);
        allParameters.put(sanitize(paramName), paramValues);
      }
      return Collections.unmodifiableMap(allParameters);
    }

    public Enumeration<String> getParameterNames() {
      Vector<String> allParameterNames = new Vector<String>();
      Enumeration e = super.getParameterNames();
      while(e.hasMoreElements()) {
          allParameterNames.add(sanitize((String)e.nextElement()));
      }
      return allParameterNames.elements();   
    }

    public String[] getParameterValues(String name) {
      if(super.getParameterValues(name) == null) {
        return null;
      }
      // Each value is sanitized separately into a new array of the same length; a missing
      // parameter gives null.
      String[] paramValues = new String[super.getParameterValues(name).length];
      int count = 0;
      for(String paramValue : super.getParameterValues(name)) {
        paramValues[count] = sanitize(paramValue);
        count++;
        }
        return paramValues;
    }       
  }
}
