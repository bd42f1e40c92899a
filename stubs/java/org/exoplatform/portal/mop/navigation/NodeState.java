// Stand-in for the portal platform's NodeState: the immutable settings of a navigation node, built by its Builder.
package org.exoplatform.portal.mop.navigation;

import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.page.PageKey;

/**
 * Holds a navigation node's settings as immutable values. The private constructor means a state is
 * only made through Builder.build(), and builder() copies every current value into a new Builder,
 * so a changed copy can be derived without touching this one.
 */
public class NodeState {

  /** A state with nothing set. */
  public static final NodeState INITIAL = new Builder().build();

  private final String          label;

  private final String          icon;

  private final String          target;

  private final long            startPublicationTime;

  private final long            endPublicationTime;

  private final Visibility      visibility;

  private final PageKey         pageRef;

  private NodeState(Builder builder) {
    this.label = builder.label;
    this.icon = builder.icon;
    this.target = builder.target;
    this.startPublicationTime = builder.startPublicationTime;
    this.endPublicationTime = builder.endPublicationTime;
    this.visibility = builder.visibility;
    this.pageRef = builder.pageRef;
  }

  /**
   * @return a builder pre-filled with this state
   */
  public Builder builder() {
    return new Builder().label(label)
                        .icon(icon)
                        .target(target)
                        .startPublicationTime(startPublicationTime)
                        .endPublicationTime(endPublicationTime)
                        .visibility(visibility)
                        .pageRef(pageRef);
  }

  public String getLabel() {
    return label;
  }

  public String getIcon() {
    return icon;
  }

  public String getTarget() {
    return target;
  }

  /**
   * @return the start of publication in milliseconds, -1 when unset
   */
  public long getStartPublicationTime() {
    return startPublicationTime;
  }

  /**
   * @return the end of publication in milliseconds, -1 when unset
   */
  public long getEndPublicationTime() {
    return endPublicationTime;
  }

  public Visibility getVisibility() {
    return visibility;
  }

  public PageKey getPageRef() {
    return pageRef;
  }

  /**
   * Builds a NodeState; publication times default to -1 and visibility to DISPLAYED.
   */
  public static class Builder {

    private String     label;

    private String     icon;

    private String     target;

    private long       startPublicationTime = -1;

    private long       endPublicationTime   = -1;

    private Visibility visibility           = Visibility.DISPLAYED;

    private PageKey    pageRef;

    public Builder label(String label) {
      this.label = label;
      return this;
    }

    public Builder icon(String icon) {
      this.icon = icon;
      return this;
    }

    public Builder target(String target) {
      this.target = target;
      return this;
    }

    public Builder startPublicationTime(long startPublicationTime) {
      this.startPublicationTime = startPublicationTime;
      return this;
    }

    public Builder endPublicationTime(long endPublicationTime) {
      this.endPublicationTime = endPublicationTime;
      return this;
    }

    public Builder visibility(Visibility visibility) {
      this.visibility = visibility;
      return this;
    }

    public Builder pageRef(PageKey pageRef) {
      this.pageRef = pageRef;
      return this;
    }

    public NodeState build() {
      return new NodeState(this);
    }

  }

}
