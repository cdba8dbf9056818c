/*
 * Starts an RMI registry and a JMX connector server on a free loopback port, exporting the
 * platform MBean server with a test Counter MBean added, and writes a matching instance yaml two
 * levels deep in a class-wide temp confd. Before each test a fresh App is built from "--confd
 * <temp dir>", so no state carries over between tests in the App itself. Most tests build an
 * instruction message and feed it straight to ServerThread.parseInstruction, then parse the JSON
 * reply. clientSessions instead drives real sockets through an accept loop.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * the five instructions against a real JMX connector server on loopback, through App and ServerThread
 */
class ServerTest {

  /**
   * Standard MBean naming: the interface named after the class plus "MBean" exposes getValue as
   * the attribute "Value", which the yaml's first include reads.
   */
  public interface CounterMBean {
    int getValue();
  }

  public static class Counter implements CounterMBean {
    public int getValue() {
      return 42;
    }
  }

  /**
   * Static, so one directory is shared by every test in the class, and files written by one test
   * remain for the tests that run later.
   */
  @TempDir
  static Path confd;
  static int jmxPort;
  static String id;
  static JMXConnectorServer target;
  App app;

  static int freePort() throws Exception {
    // Port 0 lets the OS pick a free port; the socket is closed before returning, so the number is
    // free for the caller to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static void writeInstance(Path dir, int port) throws Exception {
    Files.createDirectories(dir);
    // The file name without ".yaml" is the instance id. One include matches the Counter; the other
    // names a bean that does not exist, so LS_MISMATCH has something to report.
    Files.writeString(dir.resolve("jvm_localhost_" + port + ".yaml"), String.join("\n",
            "instance: {type: jvm, host: localhost, port: " + port + "}",
            "basic_collection: {memoryUsage: true, threadInfo: true, garbageCollectInfo: true}",
            "custom_collection:",
            "  - include: {domain: test, bean: type=Counter, attribute: {Value: {metric_type: gauge, alias: counter.value}}}",
            "  - include: {domain: nothing, bean: type=None, attribute: {Value: {metric_type: gauge, alias: none.value}}}"));
  }

  static void startTarget() throws Exception {
    target = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"),
            Collections.singletonMap("jmx.remote.jndi.rebind", "true"), ManagementFactory.getPlatformMBeanServer());
    target.start();
  }

  @BeforeAll
  static void setUpTarget() throws Exception {
    // Makes the exported RMI stubs advertise localhost, so connections stay on loopback.
    System.setProperty("java.rmi.server.hostname", "localhost");
    jmxPort = freePort();
    id = "jvm_localhost_" + jmxPort;
    // The registry runs on the same port that the yaml names, which is where the jndi part of the
    // service URL looks up "jmxrmi".
    LocateRegistry.createRegistry(jmxPort);
    ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), new ObjectName("test:type=Counter"));
    startTarget();
    // The file sits under nested/deeper, so RELOAD only finds it by searching sub-directories.
    writeInstance(confd.resolve("nested/deeper"), jmxPort);
  }

  @AfterAll
  static void stopTarget() throws Exception {
    target.stop();
  }

  @BeforeEach
  void setUpApp() {
    AppCommand command = new AppCommand();
    // The JCommander constructor parses the arguments into command at once; every option except
    // --confd keeps its default.
    new JCommander(command, "--confd", confd.toString());
    app = new App(command);
  }

  JsonObject send(String instruction, String data) {
    // data is spliced in unescaped, so it must hold no quote or backslash.
    String message = "{\"instruction\":\"" + instruction + "\",\"data\":\"" + data + "\"}";
    return JsonParser.parseString(new ServerThread(null, app).parseInstruction(message)).getAsJsonObject();
  }

  @Test
  void reloadAndCollect() throws Exception {
    assertEquals(0, send("RELOAD", id).get("code").getAsInt());
    // Threads are snapshotted first, so any default-named "pool-" thread seen afterwards was
    // created during this COLLECT.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    JsonObject answer = send("COLLECT", id);
    // the COLLECT's worker thread ends with its task
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
        thread.join(2000);
        assertFalse(thread.isAlive(), thread.getName());
      }
    }
    assertEquals(0, answer.get("code").getAsInt());
    JsonObject data = answer.getAsJsonObject("data");
    // Metrics are keyed by alias, then by a lower-cased "jmx_domain:...,type:..." string of the
    // bean's name.
    assertTrue(data.getAsJsonObject("heap.used").get("jmx_domain:java.lang,type:memory").getAsLong() > 0);
    assertTrue(data.getAsJsonObject("thread.count").get("jmx_domain:java.lang,type:threading").getAsInt() > 0);
    assertTrue(data.has("gc.count"));
    // At least one memory-pool metric ending in ".used" must exist besides the heap one.
    assertTrue(data.keySet().stream().anyMatch(key -> key.endsWith(".used") && !key.startsWith("heap")));
    assertEquals(42, data.getAsJsonObject("counter.value").get("jmx_domain:test,type:counter").getAsInt());
  }

  @Test
  void listsMatchedAndMismatchedBeans() {
    send("RELOAD", id);
    JsonObject matched = send("LS_MATCH", "").getAsJsonArray("data").get(0).getAsJsonObject();
    assertEquals(id, matched.get("id").getAsString());
    assertEquals("counter.value", matched.getAsJsonObject("data").getAsJsonObject("test:type=Counter")
            .getAsJsonObject("Value").get("alias").getAsString());
    JsonObject mismatched = send("LS_MISMATCH", "").getAsJsonArray("data").get(0).getAsJsonObject();
    // Only the include with no matching bean shows up as mismatched.
    assertEquals("[\"nothing:type=None\"]", mismatched.get("data").toString());
  }

  @Test
  void statusAfterASecondReload() {
    send("RELOAD", id);
    // After a second RELOAD of the same id, STATUS must still list that id exactly once.
    send("RELOAD", id);
    JsonObject answer = send("STATUS", "");
    assertEquals(0, answer.get("code").getAsInt());
    assertEquals("[\"" + id + "\"]", answer.getAsJsonArray("data").asList().stream()
            .map(instance -> instance.getAsJsonObject().get("id")).toList().toString());
  }

  @Test
  void errorAnswers() throws Exception {
    ServerThread thread = new ServerThread(null, app);
    // Invalid JSON, a missing instruction and an unknown instruction must each give code 1 and the
    // usage text.
    for (String message : new String[] {"not json", "{\"data\":\"x\"}", "{\"instruction\":\"FOO\"}"}) {
      JsonObject answer = JsonParser.parseString(thread.parseInstruction(message)).getAsJsonObject();
      assertEquals(1, answer.get("code").getAsInt());
      assertTrue(answer.get("msg").getAsString().contains("instruction as follow"), message);
    }
    assertTrue(send("RELOAD", "unknown").get("msg").getAsString().startsWith("Can't locate"));
    assertTrue(send("COLLECT", "unknown").get("msg").getAsString().startsWith("Can't match any instances"));
    int deadPort = freePort();
    // Written at the confd root for a port with no listener, so RELOAD finds the file but the
    // connection is refused.
    writeInstance(confd, deadPort);
    JsonObject refused = send("RELOAD", "jvm_localhost_" + deadPort);
    assertEquals(1, refused.get("code").getAsInt());
    assertTrue(refused.get("msg").getAsString().contains("refused"));
  }

  @Test
  void collectRecoversWhenTheTargetIsBack() throws Exception {
    send("RELOAD", id);
    // With the target stopped, COLLECT must fail; the finally block restarts it so later tests
    // still have a target.
    target.stop();
    try {
      JsonObject answer = send("COLLECT", id);
      assertEquals(1, answer.get("code").getAsInt());
      assertTrue(answer.get("msg").getAsString().contains("remote jmx server has been shutdown"));
    } finally {
      startTarget();
    }
    // The same App must reconnect once the target is back, without another RELOAD.
    JsonObject answer = send("COLLECT", id);
    assertEquals(0, answer.get("code").getAsInt());
    assertEquals(42, answer.getAsJsonObject("data").getAsJsonObject("counter.value")
            .get("jmx_domain:test,type:counter").getAsInt());
  }

  @Test
  void clientSessions() throws Exception {
    ServerSocket server = new ServerSocket(0);
    // Three threads: one runs the accept loop and two serve the two client sockets at the same
    // time.
    ExecutorService executor = Executors.newFixedThreadPool(3);
    executor.execute(() -> {
      try {
        while (true) {
          executor.execute(new ServerThread(server.accept(), app));
        }
      } catch (Exception e) {
        // the server socket is closed at the end of the test
      }
    });
    try (Socket first = new Socket("localhost", server.getLocalPort());
         Socket second = new Socket("localhost", server.getLocalPort())) {
      PrintStream firstOut = new PrintStream(first.getOutputStream(), true);
      BufferedReader firstIn = new BufferedReader(new InputStreamReader(first.getInputStream()));
      PrintStream secondOut = new PrintStream(second.getOutputStream(), true);
      BufferedReader secondIn = new BufferedReader(new InputStreamReader(second.getInputStream()));
      firstOut.println("{\"instruction\":\"RELOAD\",\"data\":\"" + id + "\"}");
      secondOut.println("{\"instruction\":\"STATUS\"}");
      assertTrue(firstIn.readLine().contains("Successful to reload"));
      assertTrue(secondIn.readLine().contains("\"code\":0"));
      firstOut.println("{\"instruction\":\"STATUS\"}");
      assertTrue(firstIn.readLine().contains(id));
      // An empty line ends the session, so the next read sees end of stream and returns null.
      firstOut.println();
      assertNull(firstIn.readLine());
    } finally {
      // Closing the server socket makes accept throw, which ends the accept loop.
      server.close();
      executor.shutdownNow();
    }
  }
}
