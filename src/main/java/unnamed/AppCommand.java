/*
 * Holds the App's command-line options as fields with defaults, which JCommander overwrites while
 * parsing the arguments; the getters then hand the values out. The one nameless main parameter is
 * the action, and ActionValidator checks it, so a dash-prefixed word that matches no option is
 * reported as unknown instead of being taken as the action.
 */
package unnamed;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

/**
 * command line of the App, filled by JCommander
 */
public class AppCommand {

  /**
   * help = true marks this as JCommander's help option, so giving it skips the checks for required
   * parameters.
   */
  @Parameter(names = {"-h", "--help"}, help = true, description = "Print this usage and exit")
  private boolean help = false;

  /**
   * With no names this is the main (positional) parameter; "start" stays when no positional word
   * is given.
   */
  @Parameter(description = "Action: start the server, or help to print this usage", validateWith = ActionValidator.class)
  private String action = "start";

  @Parameter(names = "--port", description = "TCP port the server listens on")
  private int port = 9999;

  @Parameter(names = "--confd", description = "Directory searched, sub-directories included, for <instance id>.yaml")
  private String confdDirectory = "conf.d";

  @Parameter(names = "--log_level", description = "Log level: TRACE, DEBUG, INFO, WARN, ERROR or FATAL")
  private String logLevel = "INFO";

  @Parameter(names = "--log_location", description = "Path of the log file")
  private String logLocation = "logs/app.log";

  /**
   * JCommander hands an unknown option to the main parameter, so it is refused here
   */
  public static class ActionValidator implements IParameterValidator {
    /**
     * Every value bound to the main parameter passes through here, so "--bogus" fails with
     * "Unknown option: --bogus", the text AppTest expects.
     */
    public void validate(String name, String value) throws ParameterException {
      if (value.startsWith("-")) {
        throw new ParameterException("Unknown option: " + value);
      }
    }
  }

  public boolean isHelp() {
    return help;
  }

  public String getAction() {
    return action;
  }

  public int getPort() {
    return port;
  }

  public String getConfdDirectory() {
    return confdDirectory;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public String getLogLocation() {
    return logLocation;
  }
}
