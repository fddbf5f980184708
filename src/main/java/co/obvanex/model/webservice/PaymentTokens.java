/*
 * Holds the references of one card payment and converts five of them to and from a single
 * comma-separated string. setPaymentTokens fills fields from such a string by position, and
 * getPaymentTokens rebuilds it only when all five are present, so the two form a round trip. The
 * activity and transaction ids are set only through their own setters and never appear in the
 * string.
 */
package co.obvanex.model.webservice;

import java.util.StringTokenizer;

public class PaymentTokens {
    
    private int activity_id;
    private int transaction_id;
    private String vendor_tx_code;
    private String vps_tx_id;
    private String security_key;
    private String tx_auth_no;
    /**
     * getPaymentTokens treats 0 here as a missing value.
     */
    private float release_amount;
    
    
    public void setActivityId(int activity_id) {
        this.activity_id = activity_id;
    }
    
    public int getActivityId() {
        return this.activity_id;
    }
    
    public void setTransactionId(int transaction_id) {
        this.transaction_id = transaction_id;
    }
    
    public int getTransactionId() {
        return this.transaction_id;
    }
    
    public void setVendorTxCode(String vendor_tx_code) {
        this.vendor_tx_code = vendor_tx_code;
    }
    
    public String getVendorTxCode() {
        return this.vendor_tx_code;
    }
    
    public void setVpsTxCode(String vps_tx_id) {
        this.vps_tx_id = vps_tx_id;
    }
    
    public String getVpsTxCode() {
        return this.vps_tx_id;
    }

    public void setSecurityKey(String security_key) {
        this.security_key = security_key;
    }
    
    public String getSecurityKey() {
        return this.security_key;
    }
    
    public void setTxAuthNo(String tx_auth_no) {
        this.tx_auth_no = tx_auth_no;
    }
    
    public String getTxAuthNo() {
        return this.tx_auth_no;
    }

    public void setReleaseAmount(float release_amount) {
        this.release_amount = release_amount;
    }
    
    public float getReleaseAmount() {
        return this.release_amount;
    }    
    
    /**
     * A null argument throws NullPointerException at the equals check; an empty string leaves
     * every field unchanged.
     */
    public void setPaymentTokens(String tokens) {

        // just exit if the tokens was empty
        if(tokens.equals("")) {
            return ;
        }

        // set the tokens by string tokenizer object
        StringTokenizer st = new StringTokenizer(tokens, ",");

        int index = 0;
        while(st.hasMoreTokens()) {
            String aToken = st.nextToken();

            // Positions map in order to vendor code, VPS id, security key, auth number and amount;
            // a sixth or later token is only reported to standard error, a non-numeric fifth token
            // throws NumberFormatException, and fields for absent positions keep their earlier
            // values.
            switch (index) {
                case 0:
                    this.vendor_tx_code = aToken;
                    break;

                case 1:
                    this.vps_tx_id = aToken;
                    break;

                case 2:
                    this.security_key = aToken;
                    break;

                case 3:
                    this.tx_auth_no = aToken;
                    break;

                case 4:
                    this.release_amount = Float.parseFloat(aToken);
                    break;
                    
                default:
                    System.err.println("can not identify the passed entity!");
            }

            // increase the index
            index = index + 1;            
        }

    }
    

    public String getPaymentTokens() {
        
        if((vendor_tx_code == null || vendor_tx_code.equals("")) ||
                (vps_tx_id == null || vps_tx_id.equals("")) ||
                    (security_key == null || security_key.equals("")) ||
                        (tx_auth_no == null || tx_auth_no.equals("")) || release_amount == 0)
            return "";

        // The amount is printed in Java's float text form, so 10f comes out as "10.0", which
        // setPaymentTokens can parse back.
        return vendor_tx_code + "," + vps_tx_id + "," + security_key + "," + tx_auth_no + "," + release_amount;
    }

    
}
