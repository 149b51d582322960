/*
 * Collects files uploaded through Trinidad into a map keyed by upload name, reading them first
 * from a request attribute and, if that is absent, from the current FacesContext. All the work
 * happens in the constructor; later calls only read the two fields. Any failure while building
 * leaves both fields null, which isEmpty reports as empty. outputDiagnostic is independent of them
 * and dumps the request's headers and raw body to a new temp file.
 */
package oracle.imaging.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.imaging.common.ExceptionHandler;

import org.apache.myfaces.trinidad.model.UploadedFile;
import org.apache.myfaces.trinidadinternal.config.upload.UploadedFiles;

/**
 * When a web browser uploads files to the server, files uploaded together are embedded as MIME
 * parts within the single file uploaded to the server.
 * This class makes it easy for servlets to access the uploaded files by name.
 * (It also generates some diagnostic text output for testing.)
 *
 */
public class HttpUploader {
  // Request attribute under which the uploaded files are stored.
  public static final String _FILES = "org.apache.myfaces.trinidadinternal.webapp.UploadedFiles";

  /**
   * Null when no upload source was found or when construction failed.
   */
  private UploadedFiles uploadedFiles;
  /**
   * Null whenever uploadedFiles is null; otherwise holds one entry per uploaded name.
   */
  private Map<String, UploadedFile> mapFiles;

  public HttpUploader(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
    try {
      // Runs before the lookups; the fallback below depends on FacesContext.getCurrentInstance,
      // which returns null when no context is current.
      FacesContextInjector.ensureCurrentFacesContextSet(servletContext, request, response);
      uploadedFiles = (UploadedFiles) request.getAttribute(_FILES);

      if (null == uploadedFiles) {
        FacesContext facesCtxt = FacesContext.getCurrentInstance();
        if (null != facesCtxt) {
          uploadedFiles = UploadedFiles.getUploadedFiles(facesCtxt);
		  }
	  	}

      if (null != uploadedFiles) {
        mapFiles = new HashMap<String, UploadedFile>();
        Iterator<String> iterFileNames = uploadedFiles.getUploadedNames();
 
		  	// Keys come from getUploadedNames; if a name appears twice, the later file replaces
		  	// the earlier one.
		  	while (iterFileNames.hasNext()) {
          String fileName = iterFileNames.next();
          mapFiles.put(fileName, uploadedFiles.getUploadedFile(fileName));
		  	}
	  	}
      else {
        mapFiles = null;
		  }
	  	}
	  	catch (Exception ex) {
        // The exception is logged rather than thrown, so construction always completes and callers
        // detect failure through isEmpty or null getters.
        ExceptionHandler.logAndIgnoreException(ex);
        uploadedFiles = null;
        mapFiles = null;
	  	}
  }

  public void outputDiagnostic(HttpServletRequest request)
      throws FileNotFoundException, IOException {
    // The temp file is kept on disk after the method returns.
    File file = File.createTempFile("HttpUploader.DiagnosticOutput.", ".txt");
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    InputStream is = null;
    BufferedInputStream bis = null;

    try {
      fos = new FileOutputStream(file);
      bos = new BufferedOutputStream(fos);

      is = request.getInputStream();
      bis = new BufferedInputStream(is);
	  	
      // Each header is written as "Name: value" followed by CRLF; getHeader gives only the first
      // value of a repeated header.
      for (Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements(); ) {
        String headerName = (String) headerNames.nextElement();
        String output = headerName + ": " + request.getHeader(headerName) + "\r\n";
        bos.write(output.getBytes());
      }

      // The body is copied one byte at a time, with the buffered streams absorbing the per-call
      // cost.
      for (int datum; -1 != (datum = bis.read()); ) {
        bos.write(datum);
      }

      bos.flush();
	  	}
    finally {
      // The nested finally closes the input streams even if closing the output streams throws.
      try {
        if (bos != null)
          bos.close();
        if (fos != null)
          fos.close();
      }
      finally {
        if (bis != null)
          bis.close();
        if (is != null)
          is.close();
      }
	  	}
  }

  /**
   * May return null; isEmpty covers both the null case and the empty-map case.
   */
  public Map<String, UploadedFile> getFilesMap() {
    return mapFiles;
  }

  public UploadedFiles getUploadedFiles() {
    return uploadedFiles;
  }

  public boolean isEmpty() {
    return ((null == mapFiles) || mapFiles.isEmpty());
  }
}
