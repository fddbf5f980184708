package co.obvanex.model.utils;

import java.util.ArrayList;

/**
 * Base class for classes which needs to run with retrying.
 * Each child class must implements {@link RetryerRunnable#run()}
 * 
 * When child classes wants to get multiple return they can those via
 * {@link RetryerRunnable#returnValue}
 */
public abstract class RetryerRunnable{
    
    /**
     * This field contains returned value from
     * childclass run()
     * Basically return value should be 
     * added manually to this, and it will 
     * keep at index 0..n in the same order 
     * we are adding the return object
     */
    protected ArrayList<Object> returnValue = new ArrayList<Object>();
    
    /**
     * Return true to stop retrying. Returning false or throwing counts as a failed attempt.
     */
    public abstract boolean run() throws Exception;
    
    /**
     * Use this to get return value from child classes new 
     * own method which is not a part of Retryer mechanism.
     * for example in <br>
     * {@code 
     * Input input = new Input();   //inherits from RetryerRunnable  <br>
     * Retryer.run(input); <br>
     * Mac mac = new Mac(input.get().get(0);  //get MAC from Input() using get() <br>
     * }
     * @return 
     */
    public ArrayList<Object> get(){
        // Returns the list itself, not a copy. Values added by earlier failed attempts remain,
        // since nothing here clears it between attempts.
        return returnValue;
    }
    
}
