/*
 * Reads newline-delimited JSON requests from one client socket and writes one JSON reply line for
 * each, stopping at an empty line or end of stream. parseInstruction resets the shared
 * collectResult map to a failure template (code 1, empty msg and data), then hands off to one
 * handler chosen by the "instruction" field, and finally serializes whatever the handler left in
 * collectResult. Handlers return nothing and report only by changing collectResult, so that reset
 * must happen before any handler runs. The "data" field carries an instance id, with its
 * whitespace removed, which COLLECT and RELOAD use to pick instances from App.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Serves one client connection: each line received is a JSON instruction,
 * and each is answered with a JSON result line until an empty line or end of stream.
 */
public class ServerThread implements Runnable {
    private Socket socket;
    private final static Logger LOGGER = Logger.getLogger(ServerThread.class.getName());
    private App app;
    /**
     * Reply map for the current request; it is recreated at the start of every parseInstruction
     * and may be replaced outright by the map an instance task returns in collectResult.
     */
    private HashMap collectResult;

    private final static int TASK_SUCCESS = 0;
    private final static int TASK_FAIL = 1;
    /**
     * Number of seconds collectResult waits for one instance task before cancelling it.
     */
    private final static int EXECUTE_COLLECT_TIME_OUT = 10;

    ServerThread(Socket socket, App app) {
        this.socket = socket;
        this.app = app;
    }

    public void run() {
        execute(this.socket);
    }

    public void execute(Socket socket) {
        PrintStream printStream;
        BufferedReader bufferedReader;


        // Try-with-resources on the socket closes it on every exit path, including when readLine
        // throws.
        try (socket) {
            printStream = new PrintStream(socket.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            Boolean flag = Boolean.TRUE;
            while (flag) {
                String message = bufferedReader.readLine();
                // Null means the client closed its output, and an empty line is the explicit
                // end-of-session signal; both end the loop without a reply.
                if (message == null || "".equals(message)) {
                    flag = Boolean.FALSE;
                } else {
                    LOGGER.debug("OK, server has receive the message : " + message);
                    printStream.println(parseInstruction(message));
                }
            }

            printStream.close();
            bufferedReader.close();
            socket.close();

        } catch (SocketException e) {
            LOGGER.error("Something wrong has happened when processing the socket communication");
        } catch (IOException e) {
            LOGGER.error("Something wrong has happened when processing the input/outStream");
            e.printStackTrace();

        }
    }

    public String parseInstruction(String clientMessage) {
        collectResult = new HashMap();
        collectResult.put("code", TASK_FAIL);
        collectResult.put("msg", "");
        collectResult.put("data", "");
        // Used only to build the help text in error messages, not to validate the instruction.
        List<String> expectInstr = Arrays.asList("COLLECT", "LS_MATCH", "LS_MISMATCH", "RELOAD", "STATUS");
        String message;
        try {
            JsonParser parser = new JsonParser();
            JsonObject messageJson = parser.parse(clientMessage).getAsJsonObject();

            // Gson turns the object into a HashMap, so a non-string "instruction" or "data" value
            // (a number becomes a Double) makes the casts below throw ClassCastException, which
            // lands in the generic catch and yields the unknown-instruction reply.
            HashMap instructionMessage = new Gson().fromJson(messageJson, HashMap.class);
            String instruction = (String) instructionMessage.get("instruction");
            String instanceId = (String) instructionMessage.get("data");
            if (instanceId != null) {
                // The regex strips every whitespace character anywhere in the id, e.g. " app 1 "
                // becomes "app1".
                instanceId = instanceId.replaceAll("\\s*", "");
            }
            LOGGER.debug("Parse json object successful");
            if (instruction == null) {
                message = "Can't receive any instructions, you should use instruction as follow : " + Joiner.on(",").join(expectInstr);
                collectResult.put("msg", message);
            } else if (instruction.equals("COLLECT")) {
                collectResult(instanceId);
            } else if (instruction.equals("LS_MATCH")) {
                lsMatchMbeans();
            } else if (instruction.equals("LS_MISMATCH")) {
                lsMisMatchMbeans();
            } else if (instruction.equals("RELOAD")) {
                reloadInstance(instanceId);
            } else if (instruction.equals("STATUS")) {
                getInstanceStatus();
            } else {
                message = "Unknown instruction, you should use instruction as follow : " + Joiner.on(",").join(expectInstr);
                collectResult.put("msg", message);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            message = "It seem that the connection of remote jmx server has been refused, please check the remote jmx service";
            collectResult.put("msg", message);
        } catch (Exception e) {
            e.printStackTrace();
            message = "Unknown instruction, you should use instruction as follow : " + Joiner.on(",").join(expectInstr);
            collectResult.put("msg", message);
        }
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        LOGGER.debug(gb.create().toJson(collectResult));
        return gb.create().toJson(collectResult);
    }

    /**
     * Runs each instance whose id equals instanceId on its own single-thread executor and waits up
     * to EXECUTE_COLLECT_TIME_OUT seconds; on success the returned map replaces the template
     * entirely, so its code, msg and data become the reply, and with duplicate ids the last run
     * wins. A null instanceId matches nothing because equals(null) is false.
     */
    public void collectResult(String instanceId) {
        Boolean canNotFoundMatchInstance = Boolean.TRUE;
        for (Instance instance : app.getInstances()) {
            if (instance.getId().equals(instanceId)) {
                canNotFoundMatchInstance = Boolean.FALSE;
                LOGGER.debug("Match instance : [" + instanceId + "]");
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<HashMap> task = executor.submit(instance);
                // shutdown still lets the submitted task finish but accepts no new ones, so the
                // executor's thread can end once the task completes.
                executor.shutdown();

                // The check runs before waiting; continue skips the wait for this instance only.
                if (task.isCancelled()) {
                    String message = "Execution of task has been canceled, collection stopped";
                    LOGGER.error(message);
                    collectResult.put("msg", message);
                    continue;
                }

                String message;
                try {
                    collectResult = task.get(EXECUTE_COLLECT_TIME_OUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    message = "Execution of task has been interrupted, collection stopped";
                    LOGGER.error(message);
                    collectResult.put("msg", message);
                } catch (TimeoutException e) {
                    // cancel(true) interrupts the worker so a hung collection does not keep
                    // running; the reply keeps code 1.
                    task.cancel(true);
                    message = "Execution of task is timeout, collection stopped";
                    LOGGER.error(message);
                    collectResult.put("msg", message);
                } catch (ExecutionException e) {
                    message = "Execution of task has null code exception, probably the remote jmx server has been shutdown, JStatus will recover the connection when the remote server is recover, now collection has been canceled";
                    LOGGER.error(message);
                    collectResult.put("msg", message);
                    e.printStackTrace();
                }

            }
        }
        // Still TRUE only when no instance id equalled instanceId, which includes a null id.
        if (canNotFoundMatchInstance) {
            String message = "Can't match any instances with instance id : [" + instanceId + "]";
            LOGGER.error(message);
            collectResult.put("msg", message);
        }
    }

    /**
     * Builds one entry per instance holding its id, code 0, empty msg and its matched MBeans, then
     * puts the list in data with code 0; with no instances, data is an empty list and code is
     * still 0.
     */
    public void lsMatchMbeans() {
        ArrayList<HashMap> instanceMatchMbeans = new ArrayList();
        LOGGER.info("Listing match mbeans...");
        for (Instance instance : app.getInstances()) {
            HashMap instanceMatchMbean = new HashMap();
            instanceMatchMbean.put("id", instance.getId());
            instanceMatchMbean.put("code", TASK_SUCCESS);
            instanceMatchMbean.put("msg", "");
            instanceMatchMbean.put("data", instance.getJmxAttribute().getMatchMbeans());
            LOGGER.debug(instanceMatchMbean);
            instanceMatchMbeans.add(instanceMatchMbean);
        }
        LOGGER.debug(instanceMatchMbeans);
        String message = "ok, get match Mbeans successful";
        LOGGER.info(message);
        collectResult.put("msg", message);
        collectResult.put("code", TASK_SUCCESS);
        collectResult.put("data", instanceMatchMbeans);
    }

    /**
     * Same shape as lsMatchMbeans, but each entry's data holds the instance's mismatched MBeans.
     */
    public void lsMisMatchMbeans() {
        LOGGER.info("Listing mismatch mbeans...");
        ArrayList<HashMap> instanceMisMatchMbeans = new ArrayList();
        for (Instance instance : app.getInstances()) {
            HashMap instanceMisMatchMbean = new HashMap();
            instanceMisMatchMbean.put("id", instance.getId());
            instanceMisMatchMbean.put("code", TASK_SUCCESS);
            instanceMisMatchMbean.put("msg", "");
            instanceMisMatchMbean.put("data", instance.getJmxAttribute().getMisMatchMbeans());
            LOGGER.debug(instanceMisMatchMbean);
            instanceMisMatchMbeans.add(instanceMisMatchMbean);
        }
        String message = "ok, get mismatch Mbeans successful";
        LOGGER.info(message);
        collectResult.put("msg", message);
        collectResult.put("code", TASK_SUCCESS);
        collectResult.put("data", instanceMisMatchMbeans);
    }

    /**
     * Removes every instance with this id, then asks App.initInstance to build it again and merges
     * the returned map into the reply, overwriting any template keys it supplies; a missing match
     * only logs a warning, since reload then acts as first-time creation.
     */
    public void reloadInstance(String instanceId) {
        LOGGER.info("OK, receive instruction : RELOAD, ready to reload the configuration...");
        Boolean canNotFoundMatchInstance = Boolean.TRUE;
        // An explicit iterator is used because removing through Iterator.remove avoids the
        // ConcurrentModificationException a remove inside a for-each loop would raise.
        for (Iterator<Instance> instanceIterator = app.getInstances().iterator(); instanceIterator.hasNext(); ) {
            if (instanceIterator.next().getId().equals(instanceId)) {
                LOGGER.info("Match instance : [" + instanceId + "]" + ", successful to remove it");
                canNotFoundMatchInstance = Boolean.FALSE;
                instanceIterator.remove();
            }
        }
        if (canNotFoundMatchInstance) {
            LOGGER.warn("Jstatus has found that may be it's the first time to initialize the instance : [" + instanceId + "]");
        }
        collectResult.putAll(app.initInstance(instanceId));
    }

    /**
     * Reports every loaded instance id with code 0 and empty data; an id's presence in the list is
     * its status.
     */
    public void getInstanceStatus() {
        LOGGER.info("OK, receive instruction : STATUS, ready to get the instance status");
        ArrayList<HashMap> instancesInfo = new ArrayList();
        for (Instance instance : app.getInstances()) {
            HashMap instanceInfo = new HashMap();
            instanceInfo.put("id", instance.getId());
            instanceInfo.put("code", TASK_SUCCESS);
            instanceInfo.put("msg", "");
            instanceInfo.put("data", "");
            instancesInfo.add(instanceInfo);
        }
        String message = "ok, get instance status successful";
        LOGGER.info(message);
        collectResult.put("msg", message);
        collectResult.put("code", TASK_SUCCESS);
        collectResult.put("data", instancesInfo);
    }
}
