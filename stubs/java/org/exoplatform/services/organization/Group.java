// Stand-in for the platform's organization Group.
package org.exoplatform.services.organization;

public interface Group {

  String getId();

  String getLabel();

}
