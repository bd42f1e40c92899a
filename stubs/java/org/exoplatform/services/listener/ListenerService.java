// Stand-in for the platform's ListenerService: listeners kept in memory by event name and called on broadcast.
package org.exoplatform.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.stereotype.Component;

@Component
public class ListenerService {

  private static final Log                     LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  public void addListener(String eventName, Listener<?, ?> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Calls the listeners of the event in registration order; a listener marked
   * {@link Asynchronous} runs on another thread. A failing listener is logged.
   */
  public <S, D> void broadcast(String eventName, S source, D data) {
    Event<S, D> event = new Event<>(eventName, source, data);
    for (Listener<?, ?> listener : listeners.getOrDefault(eventName, List.of())) {
      if (listener.getClass().isAnnotationPresent(Asynchronous.class)) {
        CompletableFuture.runAsync(() -> call(listener, event));
      } else {
        call(listener, event);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <S, D> void call(Listener<?, ?> listener, Event<S, D> event) {
    try {
      ((Listener<S, D>) listener).onEvent(event);
    } catch (Exception e) {
      LOG.warn("Listener {} failed on event {}", listener.getClass().getName(), event.getEventName(), e);
    }
  }

}
