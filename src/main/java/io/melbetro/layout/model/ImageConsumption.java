package io.melbetro.layout.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * Carries one apply's image work through the styling flattening: which upload
 * ids it consumed and where each must land.
 */
public class ImageConsumption {

  public static final String UPLOAD_NOT_FOUND = "does not exist: upload";

  public static final String UPLOAD_USED_TWICE = "upload id used twice";

  public static final String REFUSAL_PREFIX = "value is not accepted for styling.";

  public static final String PLACEHOLDER = "upload_";

  private final String keyPrefix;

  private final Predicate<String> staged;

  private final Map<String, ImageTarget> targets = new LinkedHashMap<>();

  private final Map<String, String> urls = new LinkedHashMap<>();

  private final List<AttachedImage> attached = new ArrayList<>();

  public ImageConsumption(String keyPrefix, Predicate<String> staged) {
    this.keyPrefix = keyPrefix;
    this.staged = staged;
  }

  /**
   * With no key prefix, every claim is refused with IllegalArgumentException before any upload
   * lookup.
   */
  public static ImageConsumption none() {
    return new ImageConsumption(null, id -> false);
  }

  /**
   * Claims an upload for a styling property and returns the placeholder that
   * stands in its place.
   */
  public String claim(String uploadId, String objectType, String elementStorageId, String path) throws ObjectNotFoundException {
    String id = StringUtils.trimToNull(uploadId);
    // A blank upload id is refused the same way as a missing prefix, before the staged check.
    if (id == null || keyPrefix == null) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path);
    }
    if (!staged.test(id)) {
      throw new ObjectNotFoundException(UPLOAD_NOT_FOUND);
    }
    // an upload id can be claimed only once
    if (targets.containsKey(id)) {
      throw new IllegalArgumentException(UPLOAD_USED_TWICE);
    }
    // The target id is the prefix plus the element storage id, or the upload id when there is no
    // storage id. For example, prefix "page" and storage id "42" give "page_42".
    targets.put(id, new ImageTarget(objectType, keyPrefix + "_" + (elementStorageId == null ? id : elementStorageId)));
    return PLACEHOLDER + id;
  }

  public Map<String, ImageTarget> getTargets() {
    return Collections.unmodifiableMap(targets);
  }

  public boolean isEmpty() {
    return targets.isEmpty();
  }

  /**
   * Key by the trimmed upload id, since placeholders carry the trimmed id and resolve looks up
   * that suffix.
   */
  public void setUrl(String uploadId, String url) {
    urls.put(uploadId, url);
  }

  /**
   * Turns a placeholder into the URL that was recorded for it. A value without
   * placeholder, or one naming an id with no recorded URL, is returned as given.
   */
  public String resolve(String value) {
    if (value != null && value.startsWith(PLACEHOLDER)) {
      String url = urls.get(value.substring(PLACEHOLDER.length()));
      if (url != null) {
        return url;
      }
    }
    return value;
  }

  public void addAttached(AttachedImage image) {
    attached.add(image);
  }

  public List<AttachedImage> getAttached() {
    return Collections.unmodifiableList(attached);
  }
}
