// Stand-in for the portal platform's Visibility: how a navigation node is shown.
package org.exoplatform.portal.mop;

public enum Visibility {
  DISPLAYED, HIDDEN, SYSTEM, TEMPORAL, DRAFT
}
