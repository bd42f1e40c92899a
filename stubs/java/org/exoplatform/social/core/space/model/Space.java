// Stand-in for the platform's Space: a space known by its numeric id.
package org.exoplatform.social.core.space.model;

public class Space {

  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

}
