package co.obvanex.model.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * This class contains core logic for configurable retryer
 * functionalities
 * 
 * To use this class, just create this BOTH and only two things.
 * One is to Create an class child of {@link RetryerRunnable} and annotate its run()
 * with {@link RetryAnnotation} To check different configurations, please refer
 * {@link RetryAnnotation}.
 * 
 * Code ex as follow,
 * public class SomeClass extends RetryerRunnable{
 * 
 * *
 * *
 * @RetryAnnotation(interval = 3, repeatTimes = 3)
  public boolean run() throws Exception{
      
      boolean isSuccess = true;
      
      //Do Something
      //Do Something
      //if any exception occur, please be sure that it should throw
      //this will be used for internal logic for retrying
  
      return isSuccess;
  
  } 
 * }
 *
 * 
 * Once we are done with above, we can use run() of Retryer class like as follow,
 * 
 * Retryer.run(new SomeClass())
 * 
 */
public class Retryer{
    
    /**
     * getDeclaredMethod looks only at the concrete class, so run() must be declared and annotated
     * there. An inherited run() raises NoSuchMethodException; a missing annotation makes the first
     * annotation call throw NullPointerException. The method returns normally when every attempt
     * returns false.
     */
    public static void run(RetryerRunnable runner) 
            throws RetryerInterrupted, Exception{
        
        // Local constant, so the audit-log lines below only run if this is edited.
        boolean debug = false;
        
        //Get Annotation
        Method method = runner.getClass().getDeclaredMethod("run", null);
        RetryAnnotation annotation = method.getAnnotation(RetryAnnotation.class);
        
        //Get values from annotation to control the retry behaviours
        RetryAnnotation.INTERVAL intervalUnit = annotation.intervalUnit();
        int interval = annotation.interval();
        int randomInterval = 0;
        //Kept in the interval unit; converted to milliseconds together with the interval below
        if (intervalUnit == RetryAnnotation.INTERVAL.MINUTE){
            randomInterval = annotation.randomInterval();
        }else if (intervalUnit == RetryAnnotation.INTERVAL.SECOND){
            randomInterval = annotation.randomInterval();
        }
        int upperIntervalLimit = annotation.upperIntervalLimit();
        int repeatTimes = annotation.repeatTimes();
        boolean isIncrementInterval = annotation.isIncrementInterval();
        Class[] throwExceptionsImmediate = annotation.throwExceptionsImmediate();
        List<Class> exceptionToThrowImmediate = Arrays.asList(throwExceptionsImmediate);
        Class[] onlyRetryForTheseExceptions = annotation.onlyRetryForTheseExceptions();
        List<Class> onlyRetryException = null ;
        if (onlyRetryForTheseExceptions != null){
            onlyRetryException = Arrays.asList(onlyRetryForTheseExceptions);
        }
        boolean isFirstRetryImmediate = annotation.isFirstRetryImmediate();
        
        boolean success = false;
        Random randomGenerator = new Random();
        // A repeatTimes of 0 or less means run() is never called.
        for (int counter = 0; !success && counter < repeatTimes; counter ++){
            try{
                //Run this until success become true
                //or counts == repeatTime
                success = runner.run();
                
                
            } catch(Exception e){
                
                if (debug){
                ExceptionManager.writeToAuditLog("Exception 100" + e.getMessage(), true);
                }
                
                // A non-empty retry list makes throwExceptionsImmediate ignored. Matching is by
                // exact class, so a subclass of a listed exception does not match.
                if (onlyRetryException != null && onlyRetryException.size() > 0){
                    if (!onlyRetryException.contains(e.getClass())){
                        //exception which is not mentioned in RetryAnnotation
                        //without retrying any more.
                        ExceptionManager.writeToErrorLog("Non retry exception occured:");
                        ExceptionManager.writeToErrorLog(e);
                        throw e;
                    } else{
                        if (debug){
                        ExceptionManager.writeToAuditLog("Retry for Exception 200" + e.getClass() + " Message " + e.getMessage(), true);
                        }
                    }
                } else{
                    //See whether we should throw the exception immediately
                    if (exceptionToThrowImmediate.contains(e.getClass())){
                        if (debug){
                        ExceptionManager.writeToAuditLog("Exception 400" + e.getClass() + " Message " + e.getMessage(), true);
                        }
                        throw e;
                    }
                    
                }
                //See whether we have no left for counter
                if (counter >= repeatTimes - 1){
                    if (debug){
                    ExceptionManager.writeToAuditLog("Exception 500" + e.getClass() + " Message " + e.getMessage(), true);
                    }
                    // An exception from the last attempt is rethrown to the caller.
                    throw e;
                }
            }

            // The wait follows a failed attempt, including the last one. Example with interval 3,
            // repeatTimes 3, SECOND and incrementing: a failure at counter 0 has no wait, then 3
            // s, then 6 s before returning.
            if (!success && !(isFirstRetryImmediate && counter == 0)){

                int durationToSleep = isIncrementInterval ? interval * counter : interval;
                //Apply random Interval if necessary
                if (randomInterval > 0){
                    // nextInt adds 0 to randomInterval-1 units. It is applied before the cap, so
                    // upperIntervalLimit still bounds the total.
                    durationToSleep = durationToSleep + randomGenerator.nextInt(randomInterval);
                }
                //See whether it has reached upper limit
                if (upperIntervalLimit > 0){
                    // An upperIntervalLimit of 0 or less means no cap.
                    if (durationToSleep > upperIntervalLimit){
                        durationToSleep = upperIntervalLimit;
                    }
                }
                int timeToSleep = durationToSleep;
                if (intervalUnit == RetryAnnotation.INTERVAL.MINUTE){
                    // int arithmetic: above 35791 minutes the product overflows to a negative
                    // value, which Thread.sleep rejects with IllegalArgumentException.
                    // upperIntervalLimit keeps it in range.
                    timeToSleep = durationToSleep * 60 * 1000;
                }else if (intervalUnit == RetryAnnotation.INTERVAL.SECOND){
                    timeToSleep = durationToSleep * 1000;
                }
                if (durationToSleep > 0){
                    // An interrupt here leaves as InterruptedException, not RetryerInterrupted.
                    Thread.sleep(timeToSleep);
                }

                if (debug){
                ExceptionManager.writeToAuditLog("Retryer run 90: interval " + interval 
                                                 + "  counter  " + counter +"   Waiting for " 
                                                 + durationToSleep + " " + intervalUnit, true);
                }
            }

        }
        
    }
    
}
