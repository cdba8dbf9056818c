/*
 * Calls CustomLogger.setup with WARN and a log path whose parent directories do not exist yet,
 * then checks that the file gets created and holds only messages at or above that level.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomLoggerTest {

  @TempDir
  Path tmp;

  @Test
  void writesToTheLogFileAtItsLevel() throws Exception {
    Path log = tmp.resolve("a/b/app.log");
    CustomLogger.setup(Level.WARN, log.toString());
    Logger logger = Logger.getLogger(CustomLoggerTest.class.getName());
    logger.info("below the level");
    logger.warn("at the level");
    String logged = Files.readString(log);
    assertTrue(logged.contains("at the level"), logged);
    assertFalse(logged.contains("below the level"), logged);
  }
}
