package unnamed;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * JMX connection to the remote mbean server described by the "instance" section of a configuration file
 */
public class Connection {
  private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());
  private MBeanServerConnection mbsc;

  public Connection(HashMap connectionParams) {
    String url = "service:jmx:rmi:///jndi/rmi://" + connectionParams.get("host") + ":" + connectionParams.get("port") + "/jmxrmi";
    try {
      JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
      this.mbsc = connector.getMBeanServerConnection();
      LOGGER.info("Connect to the jmx server successful : " + url);
    } catch (IOException e) {
      // mbsc stays null, the callers count on that
      LOGGER.error("Can't connect to the jmx server : " + url + ", " + e.getMessage());
    }
  }

  public MBeanServerConnection getMbsc() {
    return mbsc;
  }

  /**
   * true when the mbean server answers a cheap call
   */
  public boolean isAlive() {
    if (mbsc == null) {
      return false;
    }
    try {
      mbsc.getMBeanCount();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
