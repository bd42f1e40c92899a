// Stand-in for the portal platform's ApplicationState: where the content and preferences of a window come from.
package org.exoplatform.portal.config.model;

public abstract class ApplicationState {
}
