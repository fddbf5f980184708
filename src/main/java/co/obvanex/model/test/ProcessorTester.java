/*
 * Manual harness that creates a ChipAndPinInterface and calls loginTerminal, then prints the
 * returned code beside the text getMessage gives for it and calls logoutAndCloseTerminal; any
 * exception is printed and main returns normally.
 */
package co.obvanex.model.test;

import co.obvanex.model.utils.interfaces.ChipAndPinInterface;

public class ProcessorTester {
	
	public static void main(String args[]){
		
		ChipAndPinInterface processor = new ChipAndPinInterface();
		
		int result;		
		String menuModifier = "0013";	
		String subMenuModifier = "01FF";
		boolean isCashBack = true;
		String transactionType = "01";
		String modifier = "0000";
		float transactionValue = 10.0f ;
		float cashBackValue = 0.00f ;
		String referenceCode = "R000001234";

		result = -999999;
		try {
			result = processor.loginTerminal();
			System.out.println("Login : " + result + ", " + processor.getMessage( result ));
			result = processor.logoutAndCloseTerminal();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
