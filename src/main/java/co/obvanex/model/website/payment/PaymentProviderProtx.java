/*
 * Holds paired test and live gateway addresses and picks one address from each pair through static
 * boolean selectors. Each instance also carries a mutable page address and reports the fixed key
 * "protx".
 */
package co.obvanex.model.website.payment;

public class PaymentProviderProtx extends PaymentProvider {

    public static final String PAYMENT_PROVIDER_KEY = "protx";
    
    public static final String testTargetURL = "https://test.sagepay.com/gateway/service/vspserver-register.vsp";
    public static final String testCallbackURL = "https://test.sagepay.com/gateway/service/direct3dcallback.vsp";
    public static final String testReleaseTargetURL = "https://test.sagepay.com/gateway/service/release.vsp";
    
    public static final String targetURL = "https://live.sagepay.com/gateway/service/vspserver-register.vsp";
    public static final String callbackURL = "https://live.sagepay.com/gateway/service/direct3dcallback.vsp";
    public static final String releaseTargetURL = "https://live.sagepay.com/gateway/service/release.vsp";
    
    /**
     * The simulator addresses form no test/live pair, and none of the static selectors returns
     * them.
     */
    public static final String simulatorURL = "https://test.sagepay.com/Simulator/VSPDirectGateway.asp";
    public static final String simulatorReleaseURL = "https://test.sagepay.com/Simulator/VSPServerGateway.asp?Service=VendorReleaseTx";
    
    /**
     * Starts as the relative "quickpay.jsp" and is held per instance, so setURL on one object
     * leaves the others unchanged.
     */
    String URL = "quickpay.jsp";
    
    public void setURL(String ProtxURL) {
        URL = ProtxURL;
    }
    
    public String getURL() {
        return URL;
    }

    public String getPaymentProviderKey() {
        return PAYMENT_PROVIDER_KEY;
    }
    
    /**
     * Each selector returns the test address for true and the live address for false, e.g.
     * getCallBackURL(false) gives callbackURL, and none of them needs an instance.
     */
    public static String getCallBackURL(boolean testEnvironment){
        if(testEnvironment){
            return testCallbackURL;
        }else{
            return callbackURL;
        }
    }
    
    public static String getTargetURL(boolean testEnvironment){
        if(testEnvironment){
            return testTargetURL;
        }else{
            return targetURL;
        }
    }
    
    public static String getReleaseTargetURL(boolean testEnvironment){
        if(testEnvironment){
            return testReleaseTargetURL;
        }else{
            return releaseTargetURL;
        }
    }
}
