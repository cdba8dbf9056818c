/*
 * Loads a YAML configuration file once, in the constructor, into a top-level map and exposes three
 * sections by key: "instance", "basic_collection" and "custom_collection". If the file cannot be
 * opened or parsed, the error is only logged and parsedYaml stays null, so each getter then throws
 * NullPointerException. The cast needs a YAML mapping at the top; SnakeYAML builds mappings as
 * LinkedHashMap, a HashMap subclass.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

class YamlParser {
    private HashMap<Object, Object> parsedYaml;
    private final static Logger LOGGER = Logger.getLogger(YamlParser.class.getName());

    public YamlParser(String yamlFile) {
        InputStream inputStream;
        try {
            LOGGER.info("Loading configure file : " + yamlFile);
            inputStream = new FileInputStream(new File(yamlFile));
            Yaml parser = new Yaml();
            // Try-with-resources on the existing stream variable closes the file after loading,
            // even if parsing throws.
            try (inputStream) {
                parsedYaml = (HashMap<Object, Object>) parser.load(inputStream);
            }
        } catch (Exception e) {
            LOGGER.error("Can't open the configure file : " + yamlFile);
            e.printStackTrace();
        }
    }

    public HashMap getConfigConnectionParams() {
        return (HashMap) parsedYaml.get("instance");
    }

    public HashMap getConfigBasicCollection() {
        return (HashMap) parsedYaml.get("basic_collection");
    }

    public ArrayList<LinkedHashMap> getConfigCustomCollection() {
        return (ArrayList<LinkedHashMap>) parsedYaml.get("custom_collection");
    }
}
