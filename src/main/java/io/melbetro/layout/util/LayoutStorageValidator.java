/*
 * Confirms that a submitted layout tree reuses only storage ids found in the stored tree.
 * `validateHeldStorageIds` first walks the stored elements recursively. It puts application ids
 * and their state ids into one window set and every other element id into a container set. It then
 * walks the submitted elements the same way and throws `IllegalStateException` carrying the error
 * code at the first id not held. Ids at or below zero count as absent and are neither collected
 * nor checked.
 */
package io.melbetro.layout.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.exoplatform.commons.utils.Safe;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.CloneApplicationState;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PersistentApplicationState;

/**
 * Checks that submitted layout elements only carry storage ids already held
 * by the stored layout elements.
 */
public final class LayoutStorageValidator {

  private LayoutStorageValidator() {
    // Utility class
  }

  /**
   * Rejects any submitted element that carries a storage id not held by the
   * stored elements, or an application whose window and state ids disagree.
   * Elements without a storage id are accepted.
   */
  public static void validateHeldStorageIds(Collection<? extends ModelObject> storedElements,
                                            Collection<? extends ModelObject> submittedElements,
                                            String errorCode) {
    // With nothing submitted, the stored tree is never walked.
    if (submittedElements == null || submittedElements.isEmpty()) {
      return;
    }
    Set<Long> windowIds = new HashSet<>();
    Set<Long> containerIds = new HashSet<>();
    // A null stored collection leaves both sets empty, so any submitted positive id is rejected.
    if (storedElements != null) {
      storedElements.forEach(element -> collectHeldIds(element, windowIds, containerIds));
    }
    submittedElements.forEach(element -> checkHeldIds(element, windowIds, containerIds, errorCode));
  }

  private static void collectHeldIds(ModelObject element, Set<Long> windowIds, Set<Long> containerIds) {
    if (element == null) {
      return;
    }
    // Window id and state id share one set, so a submitted application id passes if it matches
    // either stored value.
    if (element instanceof Application application) {
      addId(windowIds, toId(application.getStorageId()));
      addId(windowIds, toStateId(application.getState()));
    } else {
      // Every non-application element adds its id to the container set, but only `Container`
      // instances are walked into.
      addId(containerIds, toId(element.getStorageId()));
      if (element instanceof Container container && container.getChildren() != null) {
        container.getChildren().forEach(child -> collectHeldIds(child, windowIds, containerIds));
      }
    }
  }

  private static void checkHeldIds(ModelObject element,
                                   Set<Long> windowIds,
                                   Set<Long> containerIds,
                                   String errorCode) {
    if (element == null) {
      return;
    }
    if (element instanceof Application application) {
      long applicationId = toId(application.getStorageId());
      long stateId = toStateId(application.getState());
      // If stored application 5 has state 5, submitting application 5 with state 7 fails the
      // second test. Submitting 5 with state 6 fails the third test even when 6 is held elsewhere.
      if ((applicationId > 0 && !windowIds.contains(applicationId))
          || (stateId > 0 && !windowIds.contains(stateId))
          || (applicationId > 0 && stateId > 0 && applicationId != stateId)) {
        throw new IllegalStateException(errorCode);
      }
    } else {
      long containerId = toId(element.getStorageId());
      if (containerId > 0 && !containerIds.contains(containerId)) {
        throw new IllegalStateException(errorCode);
      }
      if (element instanceof Container container && container.getChildren() != null) {
        container.getChildren().forEach(child -> checkHeldIds(child, windowIds, containerIds, errorCode));
      }
    }
  }

  private static long toStateId(ApplicationState state) {
    if (state instanceof PersistentApplicationState persistentState) {
      return toId(persistentState.getStorageId());
    } else if (state instanceof CloneApplicationState cloneState) {
      return toId(cloneState.getStorageId());
    }
    // Other state types yield zero, which callers treat as carrying no id.
    return 0L;
  }

  private static long toId(String storageId) {
    // Callers treat any result not above zero as no id.
    return Safe.parseLong(storageId);
  }

  private static void addId(Set<Long> ids, long id) {
    if (id > 0) {
      ids.add(id);
    }
  }
}
