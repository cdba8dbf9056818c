/*
 * Builds a per-instance MetricRegistry of gauges that read JVM and chosen MBean attributes over a
 * remote MBeanServerConnection. registerBasicCollect turns flags from the basic section into
 * memory, heap, thread and GC gauges, while filterCustomMbeans resolves each custom section into
 * live ObjectNames and registerCustomCollect then adds one gauge per configured attribute of each
 * match, so filterCustomMbeans must run first. Gauges hold proxies rather than values, so every
 * getValue is a fresh remote read at collection time. Each gauge name ends with the string from
 * parseObjectName, which identifies the source bean.
 */
package unnamed;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxAttributeGauge;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JMXAttribute {
  /**
   * Filled by filterCustomMbeans with each matched ObjectName mapped to the "attribute" map of the
   * section that matched it; null until that method runs.
   */
  private HashMap<ObjectName, Object> matchMbeans;
  /**
   * Pattern strings, without the trailing ",*", of sections whose query found no MBean.
   */
  private ArrayList<String> misMatchMbeans;
  private MBeanServerConnection mbsc;
  private HashMap basicCollection;
  private ArrayList<LinkedHashMap> customCollection;
  /**
   * Owned by this object; Instance builds a new JMXAttribute on each reconnect, so a rebuilt
   * connection starts with an empty registry.
   */
  private final MetricRegistry instanceMetrics = new MetricRegistry();
  private static final Logger LOGGER = Logger.getLogger(JMXAttribute.class.getName());


  JMXAttribute(MBeanServerConnection mbsc, HashMap basicCollection, ArrayList<LinkedHashMap> customCollection) {
    instanceMetrics.removeMatching(MetricFilter.ALL);
    this.mbsc = mbsc;

    this.basicCollection = basicCollection;
    this.customCollection = customCollection;
  }

  /**
   * register basic metrics including memory info, thread info and garbage collection info
   */
  public void registerBasicCollect() {
    // Each flag is unboxed straight to boolean, so the basic section must hold memoryUsage,
    // threadInfo and garbageCollectInfo as booleans, and a missing key throws
    // NullPointerException; memoryUsage switches on both per-pool and whole-heap gauges.
    if ((boolean) this.basicCollection.get("memoryUsage")){
      registerMemoryPoolUsage();
      registerMemoryUsage();
    }

    if ((boolean) this.basicCollection.get("threadInfo")) {
      registerThreadInfo();
    }

    if ((boolean) this.basicCollection.get("garbageCollectInfo")) {
      registerGCInfo();
    }
  }

  /**
   * register metric like mark_sweep.committed for every memory pool
   */
  public void registerMemoryPoolUsage() {
    try {  // MemoryPool could have multiple collect name
      // The trailing ,* makes this a pattern that also matches names carrying extra keys, such as
      // each pool's name key.
      ObjectName poolName = new ObjectName("java.lang:type=MemoryPool,*");
      // A null query applies no further filter, so every MemoryPool bean on the server is
      // returned.
      Set<ObjectName> mBeans = mbsc.queryNames(poolName, null); //       ex:java.lang:type=MemoryPool,name=survivor_space     ex:java.lang:type=MemoryPool,name=mark_sweep
      if (mBeans != null) {

        for (Iterator iterator = mBeans.iterator(); iterator.hasNext();) {
          ObjectName objName = (ObjectName) iterator.next();
          String sourceName = parseObjectName(objName);
          MemoryPoolMXBean memoryPoolBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, objName.getCanonicalName(), MemoryPoolMXBean.class);
          // Pool names become metric prefixes with spaces replaced and letters lowercased: PS Eden
          // Space gives ps_eden_space, so its used gauge is named
          // ps_eden_space.used.jmx_domain:java.lang,name:ps eden space,type:memorypool.
          final String metricName = memoryPoolBean.getName().replaceAll(" ", "_").toLowerCase();
          instanceMetrics.register(MetricRegistry.name(metricName + ".max", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      // Each of the three gauges calls getUsage separately, so max, committed and
                      // used of one pool may be read at different instants.
                      return memoryPoolBean.getUsage().getMax();
                    }
                  });

          instanceMetrics.register(MetricRegistry.name(metricName + ".committed", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return memoryPoolBean.getUsage().getCommitted();
                    }
                  });

          instanceMetrics.register(MetricRegistry.name(metricName + ".used", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return memoryPoolBean.getUsage().getUsed();
                    }
                  });
        }
      }
      // Logged even when the query returned null and nothing was registered.
      LOGGER.info("Register JVM memory pool usage successful");
    } catch (MalformedObjectNameException e) {
      // Errors are only logged and printed; gauges registered before the failure stay in the
      // registry.
      LOGGER.error("Failed to create object name when registering JVM memory pool information");
      e.printStackTrace();
    } catch(IOException e) {
      LOGGER.error("Something wrong has happened when registering JVM memory pool information");
      e.printStackTrace();
    }
  }

  /**
   * register metric like heap.committed
   */
  public void registerMemoryUsage() {
    try {
      ObjectName heapName = new ObjectName("java.lang:type=Memory,*");// Only one, ex:java.lang:type=Memory
      Set<ObjectName> mBeans = mbsc.queryNames(heapName, null);
      if (mBeans != null) {

        for (Iterator iterator = mBeans.iterator(); iterator.hasNext(); ) {
          ObjectName objName = (ObjectName) iterator.next();
          String sourceName = parseObjectName(objName);
          MemoryMXBean memoryBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, objName.getCanonicalName(), MemoryMXBean.class);
          // Only getHeapMemoryUsage is read here, so non-heap usage gets no gauge.
          instanceMetrics.register(MetricRegistry.name("heap.max", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return memoryBean.getHeapMemoryUsage().getMax();
                    }
                  });
          instanceMetrics.register(MetricRegistry.name("heap.committed", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return memoryBean.getHeapMemoryUsage().getCommitted();
                    }
                  });
          instanceMetrics.register(MetricRegistry.name("heap.used", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return memoryBean.getHeapMemoryUsage().getUsed();
                    }
                  });
        }
      }
      LOGGER.info("Register JVM heap memory usage successful");

    } catch (MalformedObjectNameException e) {
      LOGGER.error("Failed to create object name when registering JVM heap memory information");
      e.printStackTrace();
    } catch(IOException e) {
      LOGGER.error("Something wrong has happened when registering JVM heap memory information");
      e.printStackTrace();
    }
  }

  /**
   * register metric like thread.count, daemon_thread.count
   */
  public void registerThreadInfo() {
    try { // Only one, ex:java.lang:type=Threading
      ObjectName tmxName = new ObjectName("java.lang:type=Threading,*");
      Set<ObjectName> mBeans = mbsc.queryNames(tmxName, null);
      if (mBeans != null) {

        for (Iterator iterator = mBeans.iterator(); iterator.hasNext(); ) {
          ObjectName objName = (ObjectName) iterator.next();
          String sourceName = parseObjectName(objName);
          ThreadMXBean threadBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, objName.getCanonicalName(), ThreadMXBean.class);
          instanceMetrics.register(MetricRegistry.name("thread.count", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return threadBean.getThreadCount();
                    }
                  });
          instanceMetrics.register(MetricRegistry.name("daemon_thread.count", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return threadBean.getDaemonThreadCount();
                    }
                  });
        }
      }
      LOGGER.info("Register JVM thread information successful");

    } catch (MalformedObjectNameException e) {
      LOGGER.error("Failed to create object name when registering JVM thread information");
      e.printStackTrace();
    } catch(IOException e) {
      LOGGER.error("Something wrong has happened when registering JVM thread information");
      e.printStackTrace();
    }
  }

  /**
   * register metric like gc.count, gc.time
   */
  public void registerGCInfo() {
    try { // Multiple names, ex:java.lang:type=GarbageCollector,name=MinorGC   ex:java.lang:type=GarbageCollector,name=MajorGC
      ObjectName gcName = new ObjectName("java.lang:type=GarbageCollector,*");
      Set<ObjectName> mBeans = mbsc.queryNames(gcName, null);
      if (mBeans != null) {

        for (Iterator iterator = mBeans.iterator(); iterator.hasNext(); ) {
          ObjectName objName = (ObjectName) iterator.next();
          String sourceName = parseObjectName(objName);
          GarbageCollectorMXBean gcBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, objName.getCanonicalName(), GarbageCollectorMXBean.class);
          // Both values are cumulative since the target JVM started, as GarbageCollectorMXBean
          // reports them, with collection time in milliseconds.
          instanceMetrics.register(MetricRegistry.name("gc.count", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return gcBean.getCollectionCount();
                    }
                  });
          instanceMetrics.register(MetricRegistry.name("gc.time", sourceName),
                  new Gauge<Object>() {
                    @Override
                    public Object getValue() {
                      return gcBean.getCollectionTime();
                    }
                  });
        }
      }
      LOGGER.info("Register JVM garbage collection information successful");

    } catch (MalformedObjectNameException e) {
      LOGGER.error("Failed to create object name when registering JVM gc information");
      e.printStackTrace();
    } catch(IOException e) {
      LOGGER.error("Something wrong has happened when registering JVM gc information");
      e.printStackTrace();
    }
  }

  /**
   * filter mbeans on server, if the mbsc is able to find mbeans pointed by objectNameStr, add this objectName and it's attribute into matchMbeans (HashMap);
   * else, add this objectNameStr into misMatchMbeans (ArrayList).
   */
  public void filterCustomMbeans() {
    // Both collections are replaced on every call, so matches from an earlier run do not linger.
    matchMbeans = new HashMap<>();
    misMatchMbeans = new ArrayList<>();

    for (LinkedHashMap confSection : customCollection) {
      // Each custom section must hold an include map with domain, bean and attribute keys.
      LinkedHashMap customConfig = (LinkedHashMap)confSection.get("include");
      // For domain foo and bean type=Bar this gives foo:type=Bar, queried as foo:type=Bar,* so
      // beans with extra keys match too; a miss records the string without ,*.
      String objectNameStr = customConfig.get("domain") + ":" + customConfig.get("bean");
      try {
        Set instances = mbsc.queryMBeans(new ObjectName(objectNameStr + ",*"), null);
        if (instances.isEmpty()) {
          misMatchMbeans.add(objectNameStr);
        } else {
          for (Iterator iterator = instances.iterator(); iterator.hasNext(); ) {
            ObjectInstance instance = (ObjectInstance) iterator.next();
            // Several matched beans share one attribute map, and if two sections match the same
            // ObjectName the later section's map replaces the earlier one.
            matchMbeans.put(instance.getObjectName(), customConfig.get("attribute"));
          }
        }
      } catch (MalformedObjectNameException e) {
        // A malformed pattern or a connection error skips only this section; the loop goes on with
        // the next one.
        LOGGER.error("Something wrong has happened when creating ObjectName from :" + objectNameStr);
        e.printStackTrace();
      } catch(IOException e) {
        LOGGER.error("Something wrong has happened when checking the ObjectName registration :" + objectNameStr);
        e.printStackTrace();
      }
    }
  }

  /**
   * if matchMbeans is not empty, use mbsc fetch metric value, and register this metric into instanceMetrics (MetricRegistry)
   */
  public void registerCustomCollect() {
    // Needs filterCustomMbeans to have run, since matchMbeans is null before that.
    for (Map.Entry<ObjectName, Object> matchMbean : matchMbeans.entrySet()) {
      ObjectName objectName = matchMbean.getKey();
      // Keys are MBean attribute names and each value describes one attribute with alias and
      // metric_type; metric_type is only logged.
      HashMap attributes = (HashMap) matchMbean.getValue();
      LOGGER.debug("Ready to register the ObjectName : " + objectName);
      Iterator attributeKeys = attributes.keySet().iterator();
      try {
        while (attributeKeys.hasNext()) {
          String attributeName = attributeKeys.next().toString();
          HashMap attributeDescription = (HashMap) attributes.get(attributeName);
          LOGGER.debug("Registered : [" + attributeName + "], Metric_Type : [" + attributeDescription.get("metric_type") + "], Alias : [" + attributeDescription.get("alias") + "]");
          // The name is the lowercased alias joined by a dot to the parsed source, so alias
          // Heap.Used on java.lang:type=Memory gives heap.used.jmx_domain:java.lang,type:memory;
          // JmxAttributeGauge reads the attribute remotely on each getValue.
          this.instanceMetrics.register(MetricRegistry.name(((String) attributeDescription.get("alias")).toLowerCase(), parseObjectName(objectName)),
                  new JmxAttributeGauge(mbsc, objectName, attributeName));
        }
      } catch (Exception e) {
        // Any failure, including register rejecting a name already in the registry, ends the loop
        // for this bean only, so its remaining attributes are skipped while other beans still
        // register.
        LOGGER.error("Something wrong has happened when creating ObjectName from :" + objectName);
        e.printStackTrace();
      }
    }
  }

  // turns e.g. java.lang:type=Memory into jmx_domain:java.lang,type:memory
  public String parseObjectName(ObjectName objectName) {
    String domain = objectName.getDomain();
    // getCanonicalKeyPropertyListString sorts the keys, so java.lang:type=MemoryPool,name=Old Gen
    // yields jmx_domain:java.lang,name:old gen,type:memorypool; quotes are dropped and the domain
    // keeps its case.
    String keyPropertyList = objectName.getCanonicalKeyPropertyListString().replaceAll("=", ":").replaceAll("\"", "").toLowerCase();
    return "jmx_domain:" + domain + "," + keyPropertyList;
  }

  /**
   * Instance reads every gauge from this registry when it collects.
   */
  public MetricRegistry getInstanceMetrics() {
    return instanceMetrics;
  }

  public HashMap<ObjectName, Object> getMatchMbeans() {
    return matchMbeans;
  }

  public ArrayList<String> getMisMatchMbeans() {
    return misMatchMbeans;
  }
}
