/*
 * Runs a socket server that hands each accepted client to a ServerThread on a fixed thread pool,
 * and keeps the list of Instance objects that initInstance builds from YAML configuration. main
 * parses the command line, sets up logging, registers a shutdown hook and then accepts connections
 * in an endless loop. initInstance finds <instanceId>.yaml below the configured directory through
 * the recursive initYamlFile, builds an Instance from the parsed sections and appends it to the
 * list.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import util.CustomLogger;

public class App {

  private AppCommand command;
  private static final Logger LOGGER = Logger.getLogger(App.class.getName());
  private  ArrayList<Instance> instances;
  /**
   * Size of the fixed pool, so at most 15 clients are served at once; sockets accepted beyond that
   * wait in the pool's queue until a thread frees up.
   */
  private static final int MAX_CLIENT_CONNECTION = 15;

  App(AppCommand command) {
    this.command = command;
    this.instances = new ArrayList<>();
  }

  public static void main(String[] args) {
    AppCommand command = new AppCommand();
    JCommander jCommander = null;
    try {
      jCommander = new JCommander(command, args);
    } catch (ParameterException e) {
      // On bad arguments the parser message is printed and the process exits with status 1, so
      // jCommander is non-null from here on.
      System.out.println(e.getMessage());
      System.exit(1);
    }

    if (command.isHelp() || command.getAction().equals("help")) {
      jCommander.usage();
      System.exit(0);
    }

    CustomLogger.setup(Level.toLevel(command.getLogLevel()), command.getLogLocation());
    attachShutdownHook();

    App app = new App(command);

    LOGGER.info("App has started");
    try {
      ServerSocket server = new ServerSocket(command.getPort());
      Socket socket = null;
      ExecutorService executor = Executors.newFixedThreadPool(MAX_CLIENT_CONNECTION);
      boolean flag = true;
      while (flag) {
        socket = server.accept();
        LOGGER.debug("A new client has been connected successfully");
        // Every client task gets the same App, so all connections see one shared instances list.
        executor.execute(new ServerThread(socket, app));
      }
    } catch (IOException e) {
      // Any IOException ends here and stops the process with status 1, whether it comes from
      // binding the port or from a later accept.
      LOGGER.fatal("Can't not bind socket server on port : " + command.getPort());
      LOGGER.fatal("App has exited");
      System.exit(1);
    }
  }

  // When the App break down, add a hook to close all log4j appender (FileWriter and Console Writer, etc)
  private static void attachShutdownHook() {
    class ShutdownHook {
      public void attachShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
          @Override
          public void run() {
            LOGGER.info("App is closing");
            // Only the appenders attached to this class's logger are enumerated and closed.
            Enumeration<Appender> appenders = LOGGER.getAllAppenders();
            while (appenders.hasMoreElements()) {
              Appender appender = appenders.nextElement();
              appender.close();
            }
          }
        });
      }
    }
    new ShutdownHook().attachShutDownHook();
  }

  public ArrayList<Instance> getInstances() {
    return instances;
  }

  /**
   * initialize an instance and add it to App Object's instances property
   */
  public HashMap initInstance(String instanceId) {
    // The returned map always carries "msg" and "code", with code 0 when the instance was added
    // and 1 when no YAML file matched.
    HashMap info = new HashMap();
    LOGGER.info("Initializing instance: [" + instanceId + "]...");
    String confDirectory = command.getConfdDirectory();
    String yamlFile = initYamlFile(confDirectory, instanceId);
    if (yamlFile != null) {
      YamlParser yamlParser = new YamlParser(yamlFile);
      Instance instance = new Instance(yamlParser.getConfigConnectionParams(),
              yamlParser.getConfigBasicCollection(),
              yamlParser.getConfigCustomCollection());

      LOGGER.debug("[" + instance.getId() + "] -- MatchMbeans : " + instance.getJmxAttribute().getMatchMbeans());
      LOGGER.debug("[" + instance.getId() + "] -- unMatchMbbeans : " + instance.getJmxAttribute().getMisMatchMbeans());
      instances.add(instance);
      String message = "Successful to reload instance : [" + instanceId + "]";
      LOGGER.info(message);
      info.put("msg", message);
      info.put("code", 0);
      return info;
    }

    String message = "Can't locate any matched instance yaml file in the directory : " + confDirectory + ", "
            + "are you sure the instance id is correct?";
    LOGGER.error(message);
    info.put("msg", message);
    info.put("code", 1);
    return info;
  }

  /**
   * retrieve all .yaml files in the directory, and match one with a instance id
   * example : conf/test/hadoop/jmx_test/DataNode_1000.yaml, instance id of this file is DataNode_1000
   * example : conf/foo.yaml, instance id of this file is foo
   */
  public String initYamlFile(String confDirectory, String instanceId) {
    LOGGER.info("Searching [" + instanceId + ".yaml] in the directory : " + confDirectory);
    File dir = new File(confDirectory);
    File[] files = dir.listFiles(); // all file includes .yaml and other file types.
    if (files != null) {
      // Entries are visited in listFiles order, which File does not guarantee, and a subdirectory
      // is searched fully as soon as it is reached, so the first hit of this depth-first walk
      // wins; for id foo, dir/a/foo.yaml is returned before a later dir/z/foo.yaml.
      for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
        String fileName = files[fileIndex].getName();
        if(files[fileIndex].isDirectory()){
          String nestedPath = initYamlFile(files[fileIndex].getAbsolutePath(), instanceId);
          if (nestedPath != null) {
            return nestedPath;
          }
        } else {
          if (fileName.equals(instanceId + ".yaml")) {
            String filePath = files[fileIndex].getAbsolutePath();
            LOGGER.info("Locate the configuration file successful : " + filePath);
            return filePath;
          }
        }
      }
    } else {
      // listFiles gives null when the path is not a directory or cannot be read; this branch then
      // contributes nothing and the call returns null.
      LOGGER.error("Can't find any YAML files in the directory : " + confDirectory);
    }
    return null;
  }

}
