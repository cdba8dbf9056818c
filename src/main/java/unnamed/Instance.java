package unnamed;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;

import org.apache.log4j.Logger;

public class Instance implements Callable<HashMap>{
  private static final Logger LOGGER = Logger.getLogger(Instance.class.getName());
  private String id;
  private HashMap connectionParams;
  private HashMap basicCollectionParams;
  private ArrayList<LinkedHashMap> customCollectionParams;
  private Connection connection;
  private JMXAttribute jmxAttribute;
  private MBeanServerConnection mbsc;
  private static final int TASK_SUCCESS = 0;
  private static final int TASK_FAIL = 1;
  private HashMap collectResult;
  private ArrayList<String> messages;

  public Instance(HashMap connectionParams, HashMap basicCollectionParams, ArrayList<LinkedHashMap> customCollectionParams) {
    this.connectionParams = connectionParams;
    this.basicCollectionParams = basicCollectionParams;
    this.customCollectionParams = customCollectionParams;
    this.collectResult = new HashMap();
    this.messages = new ArrayList<>();

    // connect to jmx mbean server
    if (connectionParams == null) {
      String message = "Can't receive any jmx connection params from configuration, the execution of jmx collection has been canceled";
      LOGGER.error(message);
      messages.add(message);
      collectResult.put("code", TASK_FAIL);
    } else {
      this.connection = new Connection(this.connectionParams);
      this.mbsc = connection.getMbsc();
    }

    // set a unique identification for every instance
    initId();

    // register basic jvm information and custom jmx attribute
    initMetrics();
  }

  /**
   * set a unique identification for every instance
   */
  public void initId() {
    String type = (String) this.connectionParams.get("type");
    String host = (String) this.connectionParams.get("host");
    String port = this.connectionParams.get("port").toString();
    // type and host must be present, since Joiner rejects null parts. port may be any value with a
    // toString. For example, type "datanode", host "node1" and port 8006 give
    // "datanode_node1_8006".
    this.id = Joiner.on("_").join(Arrays.asList(type, host, port));
  }

  /**
   * register basic jvm information and custom jmx attribute to instanceMetrics belongs to JMXAttribute
   */
  public void initMetrics() {
    // A fresh JMXAttribute replaces the old one, so after a reconnect no gauge bound to the
    // previous connection is kept.
    this.jmxAttribute = new JMXAttribute(mbsc, this.basicCollectionParams, this.customCollectionParams);

    if (basicCollectionParams == null) {
      String message = "Can't receive any basic collection params from configuration, the registration of basic collection has been canceled";
      LOGGER.error(message);
      messages.add(message);
      collectResult.put("code", TASK_FAIL);
    } else {
      this.jmxAttribute.registerBasicCollect();
    }

    if (customCollectionParams == null) {
      String message = "Can't receive any custom collection params from configuration, the registration of custom collection has been canceled";
      LOGGER.warn(message);
      messages.add(message);
      collectResult.put("code", TASK_FAIL);
    } else {
      // Must come before registerCustomCollect, which iterates the matched beans that this fills.
      this.jmxAttribute.filterCustomMbeans();
      this.jmxAttribute.registerCustomCollect();
    }
  }

  /**
   * collect metrics registered in this instance.
   * the returned map includes "id", "code", "data" and "msg"
   */
  public HashMap call() {

    LOGGER.debug("Ready to collect jvm status...");

    // Runs first so that a dropped connection is rebuilt and all gauges are re-registered before
    // any value is read.
    testConnection();

    collectResult.put("id", this.id);
    collectResult.put("code", TASK_SUCCESS);
    collectResult.put("data",null);

    if (basicCollectionParams == null && customCollectionParams == null) {
      String message = "None of any basic or custom collection metrics has been found, collection has been stopped";
      LOGGER.error(message);
      messages.add(message);
      collectResult.put("code", TASK_FAIL);
    } else {
      HashMap<String, HashMap> collectData = new HashMap<>();
      for (String key : this.jmxAttribute.getInstanceMetrics().getGauges().keySet()){
        // the first two parts of the gauge name form the metric name, e.g. heap.used;
        // the remaining parts form the parsed object name it belongs to
        String[] parseKey = key.split("\\.");
        String metricName = String.join(".", parseKey[0], parseKey[1]);
        String objectName = "";
        for (int i = 2; i < parseKey.length; i++) {
          if (objectName.equals("")) {
            objectName = parseKey[i];
          } else {
            objectName = String.join(".", objectName, parseKey[i]);
          }
        }
        // Gauges sharing a metric name are grouped into one map keyed by object name, e.g. one
        // entry per garbage collector under "gc.count".
        if (collectData.containsKey(metricName)) {
          HashMap metricData = collectData.get(metricName);
          // when metric and objectName are already in the collectData, add metricValue with it's objectName to collectData directly
          metricData.put(objectName, this.jmxAttribute.getInstanceMetrics().getGauges().get(key).getValue());
        } else {
          // else, create a metric include key called parsedObjectName, and put parseObjectName and it's metricValue in to collectData
          HashMap metricData = new HashMap();
          metricData.put(objectName, this.jmxAttribute.getInstanceMetrics().getGauges().get(key).getValue());
          collectData.put(metricName, metricData);
        }
      }
      collectResult.put("id", this.id);
      collectResult.put("code", TASK_SUCCESS);
      collectResult.put("data", collectData);
    }

    // "msg" is a fixed string when nothing was recorded, otherwise the list of messages itself.
    if (messages.isEmpty()) {
      collectResult.put("msg", "ok, collect successful");
    } else {
      collectResult.put("msg", messages);
    }
    LOGGER.debug("Collect Successful!!");
    // The same map object is returned and refilled on every call, so a caller holding an earlier
    // result sees it change.
    return collectResult;
  }

  /**
   * test if the JMX connection is alive
   */
  public Boolean testConnection() {
    // when the connection is broken, re-connect to JMX and re-register all metrics
    if (!(this.connection.isAlive())) {
      LOGGER.warn("JStatus find out that the JMX connection is broken, or has been shutdown, try to recover the connection");
      this.connection = new Connection(this.connectionParams);
      this.mbsc = this.connection.getMbsc();
      this.initMetrics();

      String message = "JStatus find out that the JMX connection is broken, or has been shutdown, but recover the jmx connection and the mbean server connection successful, all metrics has been rebuilt";
      LOGGER.warn(message);
      collectResult.put("msg", messages.add(message));
      return false;
    } else {
      // else, make messages empty, then can find the collect error details in json collectResult
      messages.clear();
      return true;
    }
  }

  public JMXAttribute getJmxAttribute() {
    // Even this getter can reconnect and rebuild all metrics, which means JMX calls.
    testConnection();
    return jmxAttribute;
  }

  public String getId() {
    return id;
  }

}
