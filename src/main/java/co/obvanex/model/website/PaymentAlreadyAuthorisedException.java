/*
 * Checked exception that carries only a message and adds nothing to Exception's message
 * constructor.
 */
package co.obvanex.model.website;

import java.io.Serializable;

public class PaymentAlreadyAuthorisedException extends Exception implements Serializable {

   private static final long serialVersionUID = -7319101260883350473L;

   public PaymentAlreadyAuthorisedException(String message) {
      super(message);
   }

}
