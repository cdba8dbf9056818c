/*
 * Runs App.main in a child JVM with the test's own java binary and classpath, and sends its merged
 * stdout and stderr to a file in the temp directory. One test checks the two help forms and an
 * unknown option through the printed text and the exit codes. The other starts the server with
 * every option set, connects over TCP, sends STATUS, and checks both the reply and the log file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * the command line as App.main parses it, in a JVM of its own since App.main exits
 */
class AppTest {

  @TempDir
  Path tmp;

  private Process start(String... args) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "unnamed.App"));
    command.addAll(Arrays.asList(args));
    // Redirecting to a file truncates it on each start, so the console file only ever holds the
    // latest process's output.
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("console").toFile()).start();
  }

  private String output(Process process) throws Exception {
    // Blocks until the child exits, so for the server process it is called only after destroy.
    process.waitFor();
    return Files.readString(tmp.resolve("console"));
  }

  @Test
  void helpAndUnknownOption() throws Exception {
    // The "help" action and the "-h" flag must both print the usage, which lists --log_location,
    // and exit with 0.
    for (String help : new String[] {"help", "-h"}) {
      Process process = start(help);
      assertTrue(output(process).contains("--log_location"));
      assertEquals(0, process.exitValue());
    }
    Process process = start("--bogus");
    assertTrue(output(process).contains("Unknown option: --bogus"));
    assertEquals(1, process.exitValue());
  }

  @Test
  void startsWithOptions() throws Exception {
    int port = ServerTest.freePort();
    Path log = tmp.resolve("logs/app.log");
    Process process = start("--port", "" + port, "--confd", tmp.toString(), "--log_level", "DEBUG",
            "--log_location", log.toString());
    try {
      Socket socket = null;
      // Retries up to 100 times at 100 ms intervals, about ten seconds, while the child JVM starts
      // up and opens the port.
      for (int i = 0; socket == null && i < 100; i++) {
        try {
          socket = new Socket("localhost", port);
        } catch (IOException e) {
          Thread.sleep(100);
        }
      }
      try (Socket client = socket) {
        new PrintStream(client.getOutputStream(), true).println("{\"instruction\":\"STATUS\"}");
        String answer = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        assertTrue(answer.contains("\"code\":0"), answer);
      }
      String logged = Files.readString(log);
      assertTrue(logged.contains("App has started"), logged);
      // The DEBUG line is present only if the --log_level DEBUG option took effect.
      assertTrue(logged.contains("DEBUG App - A new client has been connected"), logged);
    } finally {
      // destroy stops the server, which otherwise never exits; the output check afterwards can
      // then return.
      process.destroy();
    }
    assertTrue(output(process).contains("App has started"));
  }
}
