/*
 * A checked exception with an optional message and no state.
 */
package co.obvanex.model.utils;

public class RetryerInterrupted extends Exception{
    
    public RetryerInterrupted(){}
    
    public RetryerInterrupted(String exceptionMessage){
        super(exceptionMessage);
    }
    
}
