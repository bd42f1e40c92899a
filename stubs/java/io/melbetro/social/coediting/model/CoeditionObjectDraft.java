// Stand-in for the host's CoeditionObjectDraft: the revision a user is editing for an object.
package io.melbetro.social.coediting.model;

public class CoeditionObjectDraft {

  private String revision;

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

}
