// Stand-in for the platform's Listener: the base class of listeners registered in ListenerService.
package org.exoplatform.services.listener;

public abstract class Listener<S, D> {

  public abstract void onEvent(Event<S, D> event) throws Exception;

}
