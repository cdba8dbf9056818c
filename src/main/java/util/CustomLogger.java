package util;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * sets up the root logger of log4j, so that every class's logger writes to the console and to the log file
 */
public class CustomLogger {
  private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n";

  public static void setup(Level level, String logLocation) {
    Logger rootLogger = Logger.getRootLogger();
    rootLogger.setLevel(level);
    rootLogger.addAppender(new ConsoleAppender(new PatternLayout(PATTERN)));
    try {
      // log4j creates the missing parent directories of the log file
      rootLogger.addAppender(new FileAppender(new PatternLayout(PATTERN), logLocation, true));
    } catch (IOException e) {
      rootLogger.error("Can't open the log file : " + logLocation, e);
    }
  }
}
