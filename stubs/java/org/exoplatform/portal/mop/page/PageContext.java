// Stand-in for the portal platform's PageContext: a page key with its page-level state.
package org.exoplatform.portal.mop.page;

public class PageContext {

  private final PageKey   key;

  private final PageState state;

  public PageContext(PageKey key, PageState state) {
    this.key = key;
    this.state = state;
  }

  public PageKey getKey() {
    return key;
  }

  public PageState getState() {
    return state;
  }

}
