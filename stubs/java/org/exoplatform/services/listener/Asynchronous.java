// Stand-in for the platform's @Asynchronous: marks a listener that ListenerService runs off the caller's thread.
package org.exoplatform.services.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Asynchronous {
}
