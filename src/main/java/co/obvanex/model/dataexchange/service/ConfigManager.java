/*
 * Loads runtime settings from an XML file in the web application's WEB-INF folder and answers
 * queries on them, together with block-list and closed-account checks that also read a MySQL
 * config database. The private constructor works out the root path from where the class was
 * loaded, or from system properties. It opens the database connection on non-Windows hosts and
 * then starts two background threads. One thread polls the XML file every 30 seconds, reparses it
 * when its modification time grows, and pushes connection limits into FirebirdLockManager and
 * DailyAuditLockManager and priority overrides into a shared map. The other thread runs hourly:
 * once the date changes it moves .log files into a dated folder, and on every pass it refreshes
 * the closed-company list from the database. getConfigSetting and isAllowDebug block until the
 * first parse has produced a document.
 */
package co.obvanex.model.dataexchange.service;

import co.obvanex.model.dataexchange.service.task.interconnect.AbstractTask;
import co.obvanex.model.dataexchange.service.task.interconnect.DownloadSyncTask;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ConfigManager {

  //singleton
  private static final ConfigManager instance = new ConfigManager();
  
  /**
   * Replaced as a whole by the polling thread on each successful parse; it stays null until the
   * first one, and readers wait on that.
   */
  static Document xmlDocument = null;
  /**
   * Starts at 1 so any existing file triggers the first load; File.lastModified gives 0 for a
   * missing file, so a missing file is never read.
   */
  static long lastModifiedTime = 1;
  
  /**
   * getConfigLocation appends this after "/WEB-INF/", so the joined path holds a doubled slash,
   * which java.io.File collapses.
   */
  private final String CONFIG_FILE_NAME = "/ir_ws_config.xml";

  private String rootPath = null;
  /**
   * Opened by connectToConfigDb in the constructor on non-Windows hosts, reopened by
   * getBlockListInstructions when null or closed, and also used by the hourly thread.
   */
  Connection conn = null;
  /**
   * Day stamp of the last archive. The first hourly pass only records today, so logs are first
   * archived after the date changes.
   */
  private String lastTimeCleanedLog = null;

  /**
   * MULTILINE lookbehind anchored at line start: for the line "ALL:ALL:BLOCK" the match is
   * "BLOCK", the rest of the line after the prefix.
   */
  Pattern findTillInstructionForCompanyAll = Pattern.compile("(?<=^ALL:ALL:).+", Pattern.MULTILINE);
  
  private boolean isOSWindows = false;
  
  /**
   * Guarded by its own monitor; rebuilt each hour from the database and read by isAccountClosed.
   */
  private ArrayList<String> closedCompany = new ArrayList<String>();
  
  /**
   * Stays 20 until /config/service/queuesize parses; a missing or non-numeric value throws inside
   * the load and keeps the previous number.
   */
  private int queueSize = 20;
  
  public static ConfigManager getInstance(){
    return instance;
  }

  //contain priority overwrite
  private HashMap<String, Integer> priorityOverwrite = new HashMap<String, Integer>();
  
  private ConfigManager(){
    URL url = ConfigManager.class.getResource("ConfigManager.class");
    String className = url.getFile();
    // Cuts the class file path just after "WEB-INF" and turns %20 back into spaces, e.g.
    // ".../axis2/WEB-INF/classes/.../ConfigManager.class" becomes ".../axis2/WEB-INF".
    rootPath = className.substring(0, className.indexOf("WEB-INF")+"WEB-INF".length()).replace("%20", " ");
    // For a jar: URL, getFile keeps the inner "file:/" prefix, while a plain file: URL gives a
    // bare path. So this branch runs for jar-loaded classes or whenever ir.ws.root is set.
    if(rootPath.toLowerCase().startsWith("file:/") || System.getProperty("ir.ws.root") != null){
      if(!isWindows()){
        //live tomcat in linux, or the web application root that -Dir.ws.root names
        rootPath = System.getProperty("ir.ws.root", "/var/lib/tomcat5/webapps/axis2");
        
        // Only the non-Windows branches connect; with isOSWindows set, getBlockListInstructions
        // skips the database.
        connectToConfigDb();
      }else{
        //live tomcat in windows
        isOSWindows = true;
        
        rootPath = "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/axis2";
      }
    }else{
      //for testing
      rootPath = rootPath.substring(6, rootPath.length());
      if(!rootPath.toLowerCase().startsWith("c:/")){
        connectToConfigDb();
        
        rootPath = "/"+rootPath;
      }else{
        isOSWindows = true;
      }
      // Removes the trailing "/WEB-INF" (8 characters), so rootPath names the application root
      // that getConfigLocation and the log archiver build on.
      rootPath = rootPath.substring(0, rootPath.length()-8);
    }
    // The threads start only after rootPath is settled, since both read it through getRootPath.
    initial();
  }
  
  private void initial(){
    
    Thread updateConfigFile = new Thread(){
      public void run (){
        boolean isRunning = true;
        while(isRunning){
          File file = new File(getConfigLocation());
          // Reload only when the file's time has moved past the last one seen.
          if(file!=null && lastModifiedTime < file.lastModified()){
            TaskManager.writeToLog("Config File Change Detected");
            // The stamp is recorded before parsing, so a file that fails to parse is not retried
            // until it changes again.
            lastModifiedTime = file.lastModified();
            try{
              SAXReader reader = new SAXReader();
              xmlDocument = reader.read(file);
              TaskManager.writeToLog("Config File Loaded");
              reader = null;
              // Parsed after the new document is assigned, so if this throws, the new document
              // still stands and the settings below are still applied.
              queueSize = Integer.parseInt(getConfigSetting("/config/service/queuesize"));
            }catch(Exception e){
              TaskManager.writeToLog(e);
            } 
            // Also true when a reparse failed but an earlier document exists; the earlier document
            // is then applied again.
            if(xmlDocument != null){
              updateFirebirdLockManagerSetting();
              updateDailyAuditLockManagerSetting();
              updateOverwritePrioritySetting();
            }
          }
          
          // Polls every 30 seconds; an interrupt ends the loop.
          try{ Thread.sleep(30000);} catch (InterruptedException e) {isRunning=false;}
        }
      }
      
    };
    updateConfigFile.start();
    
    
    //runs hourly: archives log files once a day and refreshes the closed company list
    Thread cleanLogFiles = new Thread(){
      public void run (){
        boolean isRunning = true;
        while(isRunning){
          Date dt = new Date();
          String dat = new SimpleDateFormat("yyyy_MM_dd").format(dt);

          if(lastTimeCleanedLog == null){
            lastTimeCleanedLog = dat;
          }
          
          // The date has changed since the last pass. With an hourly sleep, this first happens
          // within an hour after midnight, and the folder takes the new day's stamp.
          if(!lastTimeCleanedLog.equalsIgnoreCase(dat)){
            lastTimeCleanedLog = dat;
            
            File dir = new File(getRootPath()); 
            File[] files = dir.listFiles(new FilenameFilter() {
              public boolean accept(File dir, String name) {
                return name.endsWith(".log");
              }
            });
            // Only .log files directly in the root folder are moved.
            if(files.length > 0){
              File directory = new File(getRootPath()+"/"+dat);
              
              //if exists, the files in it are deleted to make room for the new ones
              if(directory.exists()){
                // Deletes only the files directly inside the folder, so moved logs replace
                // same-named ones there.
                for(File file : directory.listFiles()){
                  file.delete();
                }
              }else{
                directory.mkdir();
              }
              
              for(int i = 0; i < files.length; i++){
                // Moves each log by renaming it into the dated folder under the same name.
                files[i].renameTo(new File(directory, files[i].getName()));
              }
            }
          }
          
          Statement stmt = null;
          ResultSet rs = null;
          try{
            // Runs on every hourly pass, not only when the date changes.
            String sql = "select company_name from blocklist where instruction = 'CLOSED'";
            TaskManager.writeToLog("ConfigManager 10");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            TaskManager.writeToLog("ConfigManager 20");
            

            
            // Clearing and refilling under the lock means isAccountClosed never sees a half-built
            // list.
            synchronized(closedCompany){
              TaskManager.writeToLog("ConfigManager 30");
              closedCompany.clear();
              TaskManager.writeToLog("ConfigManager 40");

              while(rs.next()){
                TaskManager.writeToLog("ConfigManager 50");
                closedCompany.add(rs.getString(1));
              }
              
              TaskManager.writeToLog("ConfigManager 60");
            }
            
            TaskManager.writeToLog("ConfigManager 70");

          }catch(Exception e){
            TaskManager.writeToLog(e);
          }finally{
            if(rs != null){
              try{
                rs.close();
              }catch(Exception e){}
            }
            if(stmt != null){
              try{
                stmt.close();
              }catch(Exception e){}
            }
          }
          
          
          // One hour between passes; an interrupt ends the loop.
          try{ Thread.sleep(3600000); } catch (InterruptedException e) {
            isRunning = false; 
          }
        }
      }
    };
    cleanLogFiles.start();
  }
  
  
  /**
   * get the latest firebird connection setting from xml and update database lock manager
   */
  private void updateFirebirdLockManagerSetting(){
    // Each child element is named after a company and upper-cased; its text is the maximum
    // connection count. An optional connectiontotaskratio attribute defaults to 4 and is raised to
    // at least 1, e.g. "0" becomes 1.
    List pNodes = xmlDocument.getRootElement().selectNodes("/config/service/firebirdconnection/*");
    for (Object n : pNodes) {
      Element node = (Element)n;
      //extract company name from Node
      String companyName = node.getName().toUpperCase();
      Integer numOfConnection = Integer.parseInt(node.getText());
      int connectionToTaskRatio = 4;
      if(node.attributeValue("connectiontotaskratio")!=null){
        connectionToTaskRatio = Integer.parseInt(node.attributeValue("connectiontotaskratio"));
        if(connectionToTaskRatio < 1){
          connectionToTaskRatio = 1;
        }
      }
      FirebirdLockManager.getInstance().setConnectionSetting(companyName, numOfConnection, connectionToTaskRatio);
      // Reads the stored setting back only to log what was applied.
      TaskManager.writeToLog("numberOfConnectionSetting: "+companyName+" "+FirebirdLockManager.getInstance().connectionSetting.get(companyName).maxNumberOfConnection +" ratio:"+FirebirdLockManager.getInstance().connectionSetting.get(companyName).connectionToTaskRatio);

    }
  }
  
  /**
   * Same layout as the firebirdconnection section but under dailyauditlock, with a ratio of 0. The
   * upper-cased names match the upper-cased lookup in DailyAuditLockManager.
   */
  private void updateDailyAuditLockManagerSetting(){
    List pNodes = xmlDocument.getRootElement().selectNodes("/config/service/dailyauditlock/*");
    for (Object n : pNodes) {
      Element node = (Element)n;
      //extract company name from Node
      String companyName = node.getName().toUpperCase();
      Integer numOfConnection = Integer.parseInt(node.getText());
      
      DailyAuditLockManager.getInstance().setConnectionSetting(companyName, numOfConnection, 0);
      TaskManager.writeToLog("numberOfConnectionSetting: "+companyName+" "+DailyAuditLockManager.getInstance().connectionSetting.get(companyName).maxNumberOfConnection);

    }
  }


  
  private void updateOverwritePrioritySetting(){
    List pNodes = xmlDocument.getRootElement().selectNodes("/config/service/priorityoverwrite/*");
    synchronized(priorityOverwrite){
      // Rebuilt from scratch on each reload so removed entries disappear. An entry with
      // non-numeric text is logged and skipped while the others still load.
      priorityOverwrite.clear();
      for (Object n : pNodes) {
        Element node = (Element)n;
        String licenseName = node.getName();
        try{
          Integer priority = Integer.parseInt(node.getText().trim());
          priorityOverwrite.put(licenseName, priority);
          
          TaskManager.writeToLog("PriorityOverwrite: "+licenseName+":"+priority);
        }catch(Exception e){
          TaskManager.writeToLog(e);
        }
      }
    }
  }
  
  /**
   * Returns the string value of the first node the XPath selects, or null when none match; sleeps
   * in one-second steps until the first document exists.
   */
  public String getConfigSetting(String xmlPath){
    String returnValue = null;
    
    while(xmlDocument == null){
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
    
    if(xmlDocument!= null){
      List pNodes = xmlDocument.getRootElement().selectNodes(xmlPath);
      
      if(pNodes.size()>0){
        returnValue = ((Node)pNodes.get(0)).getStringValue();
      }
    }
    return returnValue;
  }
  
  public int getLicensePriority(String companyName, String tillName){
    int returnValue = 100;
    // Spaces become underscores, e.g. company "North Shop" and till "Till 2" give
    // "North_Shop-Till_2"; without an override the priority is 100.
    String key = companyName.replace(" ", "_") +"-"+tillName.replace(" ", "_");
    synchronized(priorityOverwrite){
      if(priorityOverwrite.containsKey(key)){
        returnValue = priorityOverwrite.get(key);
      }
    }
    return returnValue;
  }
 
  /**
   * An unknown task type gives no description and returns false. Otherwise it looks for an element
   * named company-till under /config/task/<description>/allowdebug, then for company-ALL; either
   * match returns true.
   */
  public boolean isAllowDebug(int taskType, String companyName, String tillName) {
    boolean debug = false;
    String taskConfigDescription = AbstractTask.getTaskDecriptionFromTypeId(taskType);
    // The local debug flag is fixed at false, so none of the trace logging in this method runs.
    if(debug){
      TaskManager.writeToLog("isAllowDebug 30");
    }
    if(taskConfigDescription != null){
      while(xmlDocument == null){
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }

      if (xmlDocument != null) {
        if(debug){
          TaskManager.writeToLog("isAllowDebug 20");
        }
        if(xmlDocument!= null){
          //checking if company name has been set debug
          String key = companyName.replace(" ", "_") +"-"+tillName.replace(" ", "_");
          List pNodes = xmlDocument.getRootElement().selectNodes("/config/task/"+taskConfigDescription+"/allowdebug/"+key);
          if(debug){
            TaskManager.writeToLog("isAllowDebug 30/config/task/"+taskConfigDescription+"/allowdebug/"+key);
          }
          if(pNodes.size() > 0){
            return true;
          }else{
            
            //not in debug in TillId, check for slot all for debug list
            if(debug){
              TaskManager.writeToLog("isAllowDebug 40/config/task/"+taskConfigDescription+"/allowdebug/"+companyName.replace(" ", "_") +"-"+"ALL");
            }
            // Fallback that enables debugging for every till of the company.
            pNodes = xmlDocument.getRootElement().selectNodes("/config/task/"+taskConfigDescription+"/allowdebug/"+companyName.replace(" ", "_") +"-"+"ALL");
            if(pNodes.size() > 0){
              return true;
            }else{            
              if(debug){
                TaskManager.writeToLog("isAllowDebug 50");
              }
              return false;
            }
          }
        }else{
          return false;
        }
      } else {
        return false;
      }
    }
    return false;
  }
  
  private String getConfigLocation(){
    return getRootPath() +"/WEB-INF/"+ CONFIG_FILE_NAME;
  }
  
  /**
   * should return the path to the web application root
   */
  public String getRootPath(){
    return rootPath;
  }
  
  /**
   * stub, default priority for a new feature request
   */
  public int getActivatedFeatureTaskPriority(){
    return 1;
  }
 
  
  
  /**
   * returns the block list instructions for the company and till
   * @param companyName
   * @param tillName
   */
  public String[] getBlockListInstructions(String companyName, String tillName) throws BlockListException {
    // Builds an ordered, duplicate-free list from the text block list, whose lines read
    // company:till:instruction. Company-wide lines come first, then ALL:ALL lines, then till
    // lines; database rows are appended last.
    LinkedList<String> toReturn = new LinkedList();
    
    boolean debug = false;
    if(debug){
      TaskManager.writeToLog("getBlockListInstructions 10");
    }
    String blocklist = TaskManager.getBlockList();
    
    //first scan the block list for instructions for all tills of the company
    Pattern findTillInstruction = Pattern.compile("(?<=^"+Pattern.quote(companyName)+":ALL:).+", Pattern.MULTILINE);
    Matcher matcher = findTillInstruction.matcher(blocklist);
    while(matcher.find()){
      String instruction = matcher.group();
      if(!toReturn.contains(instruction))
        toReturn.add(instruction);
    }
    
    //next scan for instructions for all companies (ALL:ALL:)
    matcher = findTillInstructionForCompanyAll.matcher(blocklist);
    while(matcher.find()){
      String instruction = matcher.group();
      if(!toReturn.contains(instruction))
        toReturn.add(instruction);
    }
    
    
    //then the till specific instructions; instructions marked COMPLETE are removed
    ArrayList<String> completedInstruction = new ArrayList<String>();
    // The till is scanned as given and then upper-cased, sharing one completed list across both
    // passes. An already upper-case till therefore matches the same lines twice.
    anaylzeBlockList(blocklist, companyName, tillName, toReturn, completedInstruction);
    anaylzeBlockList(blocklist, companyName, tillName.toUpperCase(), toReturn, completedInstruction);
    // Drops each completed instruction even if it came from a company-wide or ALL:ALL line; the
    // database rows added below are not affected.
    if(completedInstruction.size() > 0){
      for(int i = 0; i < completedInstruction.size(); i++){
        toReturn.remove(completedInstruction.get(i));
      }
    }
    
    if(debug){
      TaskManager.writeToLog("getBlockListInstructions 20");
    }
    //next to scan from DB, only for non windows environment
    if(!isOSWindows){
      //Extra lockdown use configDB
      try {
        if(conn == null || conn.isClosed()){
          connectToConfigDb();
        }
      } catch (SQLException e1) {
        TaskManager.writeToLog(e1);
      }
  
      PreparedStatement stmt = null;
      ResultSet rs = null;
  
      // Rows for this company or ALL and this till or ALL; group by collapses repeats, and only
      // new instructions are appended.
      String sql = "select instruction from blocklist where company_name in ('ALL', ?) and till_name in ('ALL', ?) group by instruction";
      if(debug){
        TaskManager.writeToLog("getBlockListInstructions 20: "+sql);
      }
  
      try{
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, companyName);
        stmt.setString(2, tillName);
        rs = stmt.executeQuery();
        while(rs.next()){  
          if(!toReturn.contains(rs.getString(1)))
            toReturn.add(rs.getString(1));
        }
        
        if(debug){
          TaskManager.writeToLog("getBlockListInstructions 30");
        }
  
      }catch(Exception e){
        TaskManager.writeToLog(e);
        // Any database failure, including a connection that could not be opened, adds BLOCK.
        // isBlockedByBlockList then reports blocked unless ALLOW is also present.
        if(!toReturn.contains("BLOCK"))
          toReturn.add("BLOCK");
      }finally{
        if(rs != null){
          try{
            rs.close();
          }catch(Exception e){}
        }
        if(stmt != null){
          try{
            stmt.close();
          }catch(Exception e){}
        }
      }
    }
    return DownloadSyncTask.getStringArrayFromLinkedList(toReturn);
  }
  
  private ArrayList<String> getBlockListInstructionsAsArrayList(String companyName, String tillName) throws BlockListException{
    return new ArrayList<String>(Arrays.asList(getBlockListInstructions(companyName, tillName)));
  }
  
  /**
   * ALLOW outranks BLOCK; with neither, the till is not blocked.
   */
  public boolean isBlockedByBlockList(String companyName, String tillName) throws BlockListException{
    ArrayList<String> blockListForThisCompany = getBlockListInstructionsAsArrayList(companyName, tillName);
    if(blockListForThisCompany.contains("ALLOW")){
      return false;
    }else if(blockListForThisCompany.contains("BLOCK")){
      return true;
    }else{
      return false;//default no block
    }
  }
  
  /**
   * Matches lines prefixed company:till: and adds a bare instruction after that prefix to the
   * list. For "X:COMPLETE" (any case), the first sighting records X as completed, and a later
   * sighting of the same marker adds X to the list instead. Other text containing a colon is
   * ignored.
   */
  private void anaylzeBlockList(String blocklist, String companyName, String tillName, LinkedList<String> toReturn, ArrayList<String> completedInstruction){
    Pattern findTillInstruction = Pattern.compile("(?<=^"+Pattern.quote(companyName+":"+tillName+":")+").+", Pattern.MULTILINE);
    Matcher matcher = findTillInstruction.matcher(blocklist);
    while(matcher.find()){
      String instruction = matcher.group();
      if(instruction.contains(":")){
        String temp[] = instruction.split(":");
        if(temp[1].equalsIgnoreCase("COMPLETE")){
          if(!completedInstruction.contains(temp[0]))
            completedInstruction.add(temp[0]);
          else{
            if(!toReturn.contains(temp[0]))
              toReturn.add(temp[0]);
          }
        }
      }else{
        if(!toReturn.contains(instruction))
          toReturn.add(instruction);
      }
    }
  }
  
  /**
   * to get the database to check configuration from this
   *  
   */
  private void connectToConfigDb(){
    // Connection URL, user and password come from system properties, with built-in defaults.
    String dbFullURL = System.getProperty("ir.ws.configdb.url", "jdbc:mysql://config-db.example/InterconnectWebservice?maintainTimeStats=false");
    String dbUserName = System.getProperty("ir.ws.configdb.user", "InterconnectWs");
    String dbUserPassword = System.getProperty("ir.ws.configdb.password", "DB_PASSWORD_PLACEHOLDER");

    try {

      // Loads the MySQL driver class by name before DriverManager is asked for a connection.
      Class.forName("com.mysql.jdbc.Driver");
      conn = DriverManager.getConnection(dbFullURL, dbUserName, dbUserPassword);
      Statement stmt = conn.createStatement();
      //keep the idle session open for 365 days
      stmt.execute("SET SESSION wait_timeout = 31536000");
    } catch (Exception e) {
      // If getConnection fails, conn keeps its previous value, which is null on the first attempt.
      TaskManager.writeToLog(e);
    }
  }
  
  /**
   * use to turn off feature on linux request (no need to tweak threading)
   */
  public boolean isOsWindows(){
    return isOSWindows;
  }
  
  /**
   * max queue size for add new task
   */
  public int getQueueSize(){
    return queueSize;
  }

  /**
   * check if operating system is windows
   */
  private boolean isWindows(){
    // Any os.name containing "win", in any case, counts as Windows.
    String os = System.getProperty("os.name").toLowerCase();
    //windows
    if (os.indexOf("win") >= 0) {
      return true;
 
    } else{
      return false;
    }
  }
 
  /**
   * check if company is closed
   * @param companyName
   */
  public boolean isAccountClosed(String companyName){
    boolean isClosed = false;
    
    try{
      synchronized(closedCompany){
        // Exact, case-sensitive match against company_name values from blocklist rows marked
        // CLOSED; false until the first hourly refresh has run.
        if(closedCompany.contains(companyName)){
          isClosed = true;
        }
      }
    }catch(Exception e){
      TaskManager.writeToLog(e);
    }
    
    return isClosed;
  }
}
