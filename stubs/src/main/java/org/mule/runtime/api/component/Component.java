/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.component;

import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.Location;

public interface Component {

  Object getAnnotation(QName name);

  Map<QName, Object> getAnnotations();

  void setAnnotations(Map<QName, Object> annotations);

  ComponentLocation getLocation();

  Location getRootContainerLocation();
}
