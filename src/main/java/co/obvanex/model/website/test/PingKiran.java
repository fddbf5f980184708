/*
 * Constructing the class or running its main method throws java.lang.Error at once, so it has no
 * other effect.
 */
package co.obvanex.model.website.test;

public class PingKiran {
    public PingKiran() {    
        throw new Error("Unresolved compilation problems: \n\tThe type com.sforce.ws.ConnectionException cannot be resolved. It is indirectly referenced from required .class files\n\tThe import com.sforce.ws.ConnectionException cannot be resolved\n");
    }   
    
    public static void main(String[] args)  {
        throw new Error("Unresolved compilation problem: \n");
    }
}
