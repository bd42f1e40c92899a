// Stand-in for the platform's ExoLogger: hands out Log instances backed by SLF4J loggers.
package org.exoplatform.services.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExoLogger {

  private ExoLogger() {
  }

  /**
   * A log writing to the SLF4J logger named after the class.
   */
  public static Log getLogger(Class<?> type) {
    return new Slf4jLog(LoggerFactory.getLogger(type.getName()));
  }

  private record Slf4jLog(Logger logger) implements Log {

    @Override
    public void debug(String format, Object... arguments) {
      logger.debug(format, arguments);
    }

    @Override
    public void info(String format, Object... arguments) {
      logger.info(format, arguments);
    }

    @Override
    public void warn(String format, Object... arguments) {
      logger.warn(format, arguments);
    }

    @Override
    public void warn(String message, Throwable throwable) {
      logger.warn(message, throwable);
    }

    @Override
    public void error(String format, Object... arguments) {
      logger.error(format, arguments);
    }

    @Override
    public void error(String message, Throwable throwable) {
      logger.error(message, throwable);
    }
  }

}
