/*
 * Declares an entry point whose main method returns without doing anything.
 */
package co.obvanex.model.test;

public class serialporttest {
	
	public static void main(String[] args){
		
	}

}
