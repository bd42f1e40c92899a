// Stand-in for the portal platform's TransientApplicationState: the state of a window not stored yet, with its content id and preferences.
package org.exoplatform.portal.config.model;

import org.exoplatform.portal.pom.spi.portlet.Portlet;

public class TransientApplicationState extends ApplicationState {

  private final String contentId;

  private Portlet      contentState;

  public TransientApplicationState(String contentId) {
    this.contentId = contentId;
  }

  public TransientApplicationState(String contentId, Portlet contentState) {
    this.contentId = contentId;
    this.contentState = contentState;
  }

  public String getContentId() {
    return contentId;
  }

  public Portlet getContentState() {
    return contentState;
  }

  public void setContentState(Portlet contentState) {
    this.contentState = contentState;
  }

}
