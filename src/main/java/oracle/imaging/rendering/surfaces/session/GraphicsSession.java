/*
 * A viewer's session on the document it shows: its parameters, its viewer, its annotations' ids
 * and security levels, and the resources it shows.
 */
package oracle.imaging.rendering.surfaces.session;

import java.awt.Image;

import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.security.SecurityLevel;

public interface GraphicsSession
{
  String getParameter(String paramName);

  Boolean getParameterBoolean(String paramName, Boolean defaultValue);

  ImagingViewer getImagingViewer();

  String getNewAnnotationId(Annotation newAnnotation);

  void annotationPropertyChanged(Annotation changedAnnot);

  SecurityLevel getDefaultSecurityLevel();

  SecurityLevel getSecurityLevelInstance(String securityData);

  Image getResourceImage(String fileName);

  String getResourceString(String key);
}
