// Stand-in for the portal platform's PageKey: a page identified by its site and name, compared by value.
package org.exoplatform.portal.mop.page;

import java.util.Objects;

import org.exoplatform.portal.mop.SiteKey;

public class PageKey {

  private static final String SEPARATOR = "::";

  private final SiteKey       site;

  private final String        name;

  public PageKey(SiteKey site, String name) {
    this.site = site;
    this.name = name;
  }

  public PageKey(String type, String siteName, String name) {
    this(new SiteKey(type, siteName), name);
  }

  /**
   * Reads a "type::siteName::name" reference, e.g. "group::/spaces/marketing::home".
   *
   * @throws IllegalArgumentException when the reference has not these three non-empty parts
   */
  public static PageKey parse(String ref) {
    int first = ref == null ? -1 : ref.indexOf(SEPARATOR);
    int last = ref == null ? -1 : ref.lastIndexOf(SEPARATOR);
    if (first <= 0 || last <= first + SEPARATOR.length() || last + SEPARATOR.length() >= ref.length()) {
      throw new IllegalArgumentException("Invalid page reference: " + ref);
    }
    return new PageKey(ref.substring(0, first),
                       ref.substring(first + SEPARATOR.length(), last),
                       ref.substring(last + SEPARATOR.length()));
  }

  /**
   * @return "type::siteName::name", e.g. "portal::test::home"
   */
  public String format() {
    return site.getTypeName() + SEPARATOR + site.getName() + SEPARATOR + name;
  }

  public SiteKey getSite() {
    return site;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PageKey other && Objects.equals(site, other.site) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(site, name);
  }

  @Override
  public String toString() {
    return format();
  }

}
