package co.obvanex.model.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Note this annotation is used on the run() method of classes who extend RetryerRunnable
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RetryAnnotation {
    
    /**
     * enum to represent unit of interval like seonds minutes etc
     */
    public static enum INTERVAL {
            /**
             * Retryer converts only MINUTE and SECOND to milliseconds, and reads randomInterval
             * only for those two. With MILISECOND the sleep time stays 0, so attempts follow each
             * other with no wait whatever interval is set. interval, randomInterval and
             * upperIntervalLimit are all counted in the chosen unit.
             */
            MILISECOND, SECOND, MINUTE
        }
    
    /**
     * Interval value after which any retry will run
     * and It will multipled into User given INTERVAL parameter.
     * If INTERVAL has MINUTE and this field has a value of 2 then it will 
     * interval of 2 minutes
     * @return 
     */
    public int interval();
    
    /**
     * This value is used to have variable interval.
     * Here randomInterval = n, means interval varies
     * n number of seconds, n minutes etc based on unit 
     * @return 
     */
    public int randomInterval() default 0;
    
    /**
     * This value is used to have upper interval limit.
     * So runner will not wait for unnecessary interval.
     * For Example, when we increment interval it will increase,
     * For 10 loops intervals will be 1 minutes, 2 minutes....2000 minutes!!!.
     * So using this we can limit upper interval.
     * @return 
     */
    public int upperIntervalLimit() default 0;
    
    /**
     * Unit of interval, default is second
     * @return 
     */
    public INTERVAL intervalUnit() default INTERVAL.SECOND;
    
    /**
     * Total number of retry
     * @return 
     */
    public int repeatTimes();
    
    /**
     * If interval needs to incremented per retry.
     * default value is true.
     * @return 
     */
    public boolean isIncrementInterval() default true;
    
    /**
     * Run for first time without any interval wait
     * @return 
     */
    public boolean isFirstRetryImmediate() default true;
    
    
    /**
     * List of exception that will be thrown immediately 
     * if occured.
     * Default parameter is Exception.class; only exceptions of exactly
     * these classes stop retrying immediately
     * @return 
     */
    public Class[] throwExceptionsImmediate() default Exception.class;
    
    /**
     * Use this when necessary, this will contain
     * list of exceptions, the runner will repea if any of them occur
     * @return 
     */
    public Class[] onlyRetryForTheseExceptions() default {};
    
}
