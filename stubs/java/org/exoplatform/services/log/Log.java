// Stand-in for the platform's Log: the logging facade handed out by ExoLogger, SLF4J style.
package org.exoplatform.services.log;

/**
 * Logging facade; a Throwable given as the last argument is logged as the
 * event's throwable.
 */
public interface Log {

  void debug(String format, Object... arguments);

  void info(String format, Object... arguments);

  void warn(String format, Object... arguments);

  void warn(String message, Throwable throwable);

  void error(String format, Object... arguments);

  void error(String message, Throwable throwable);

}
