/*
 * Talks to a local card-payment terminal service over TCP on localhost port 25000. It sends
 * comma-separated text records and turns the comma-separated replies into integer result codes and
 * message texts. Login, logout, receipt reprint and the transactions in the inner
 * ChipAndPinTransaction class all go through sendRequest. sendRequest calls sendSocketRequest,
 * which opens a fresh connection on a reader thread, writes the record and waits for the reply;
 * processSocketResponse and processResult then decode that reply and decide whether to resend. The
 * static needLogin flag and the mutable static LOGIN_RECORD_PREFIX are shared by every instance,
 * so logging in, or switching to the Sentinel variant, affects all later requests.
 */
package co.obvanex.model.utils.interfaces;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.till.PoSFrame;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Both constructors fix the terminal type to OCIUS_SENTINEL. The account and credential fields,
 * the messages store, setCashback and setCardType are not declared here, so they come from
 * AbstractChipAndPinInterface.
 */
public class ChipAndPinInterface extends AbstractChipAndPinInterface {
    
    /**
     * Both connectViaSocket and the NIO channel in sendSocketRequest connect to this port, so each
     * request opens two connections to it.
     */
    public static final int OCIUS_SOCKET_PORT = 25000;
    
    
    public static final String REQUEST_LOGOUT = "0";
    public static final String REQUEST_LOGOUT_AND_CLOSE = "2";
    public static final String REQUEST_LOGIN = "2";
    
    public static final int RESPONSE_EFT_NOT_ALLOWED = -21;
    public static final int RESPONSE_SERVICE_NOT_ALLOWED = -31;
    public static final int RESPONSE_ALREADY_LOGGED_IN = -84;
    public static final int RESPONSE_NOT_LOGGED_IN = -85;
    
    public static final int RESPONSE_CARD_SCHEME_NOT_ACCEPTED = -5;
    
    public static final int RESPONSE_USER_CANCELLED = -9998888;
    public static final int RESPONSE_USER_CANCELLED1 = -99;
    public static final int RESPONSE_USER_CANCELLED2 = -1;

    public final static int RESPONSE_SENTINEL_TIMEOUT_WAITING_FOR_CARD = -135;
    

    public final static int RETURN_CODE_ACCEPTED = 0;
    public final static int RETURN_CODE_DECLINED = 7;
    
    
    /**
     * This field is not final: loginTerminalSentinel and startOcius rewrite it to "L2".
     * processSocketResponse compares prefixes with ==, so login calls must pass this field itself
     * and not an equal string literal.
     */
    private static String LOGIN_RECORD_PREFIX = "L";
    private static final String TRANSACTION_RECORD_PREFIX = "T";
    private static final String LOGOUT_RECORD_PREFIX = "O";
    private static final String REPORT_PREFIX = "REP";
    private static final String SUBMIT_OFFLINE_TRANS_RECORD_PREFIX = "OLS";
    
    public static final String TRANSACTION_TYPE_PURCHASE = "01";
    public static final String TRANSACTION_TYPE_REFUND = "02";
    
    public static final String REPRINT_TYPE_CUSTOMER_RECEIPT = "101";
    
    
    /**
     * The separator is used both to build outgoing records and to split replies. The reader thread
     * in sendSocketRequest still counts literal commas to decide when a reply is complete.
     */
    private char seperator = ',';
    
    /**
     * This flag is static, so it is shared by every instance. connectViaSocket sets it after
     * launching the service. sendSocketRequest clears it as soon as a login record is written, and
     * loginTerminal clears it when a login is accepted.
     */
    private static boolean needLogin = true;
    
    private String path = "C:/";
    private long delay = 240;
    
    boolean running = false;
    private ChipAndPinTransaction chipAndPinTransaction = null;
    
    String result = "";

    
    /**
     * Sets the inherited account and terminal credential fields to fixed literal values. The
     * PersistenceManager constructor leaves them to the parent class.
     */
    public ChipAndPinInterface() {
        super(ChipAndPinType.OCIUS_SENTINEL);

        companyAccountId = "YOUR_ACCOUNT_ID";
        companyAccountNumber = "4PC";
        terminalLogin = "YOUR_TERMINAL_LOGIN";
        terminalPin = "YOUR_TERMINAL_PIN";        
    }
    
    public ChipAndPinInterface(PersistenceManager pm) {
        super(ChipAndPinType.OCIUS_SENTINEL, pm);
    }
    
    
    
    /**
     * Retries the login while the result is RESPONSE_SERVICE_NOT_ALLOWED, pausing one second
     * before each attempt. processSocketResponse also maps an empty reply to that code, so a
     * silent service is retried too. For example, ten empty replies take about ten seconds and
     * then show the failure dialog. needLogin is cleared only when the final result is accepted.
     */
    @Override
    public int loginTerminal() throws IOException {
        
        
        // Seeding the result with the retry code forces at least one attempt.
        int result = RESPONSE_SERVICE_NOT_ALLOWED;

        int loopCount = 0;
        // The pre-increment allows attempts 1 to 10; the eleventh test fails and ends the loop.
        while (result == RESPONSE_SERVICE_NOT_ALLOWED && ++loopCount <= 10) {
            
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            if (isSentinel()) {
                result = loginTerminalSentinel();
            } else {
                result = loginTerminal("0013", "01FF");
            }
            System.out.println("result: " + result);
        }
        
        // An "already logged in" reply counts as success. processSocketResponse already maps it to
        // 0 when the prefix is the login prefix, and this check covers any case that slipped
        // through.
        if (result == ChipAndPinInterface.RESPONSE_ALREADY_LOGGED_IN) {
            result = ChipAndPinInterface.RETURN_CODE_ACCEPTED;
        }
        
        if (result != ChipAndPinInterface.RETURN_CODE_ACCEPTED) {
            String message = "Could not logon to the Chip and Pin terminal. Reason: " + result + ": " + getMessage(result);
            // The modal dialog blocks the calling thread until the user dismisses it.
            JOptionPane.showMessageDialog(null, new JustifyString().left(200, message),PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
        } else {
            needLogin = false;
        }
        
        return result;
    }
    
    /**
     * The record joins login, PIN, menu modifier and sub-menu modifier with the separator.
     * sendRequest adds the prefix and one more separator in front of it.
     */
    public int loginTerminal(String menuModifier, String subMenuModifier) throws IOException {
        
        return sendRequest(LOGIN_RECORD_PREFIX, terminalLogin + seperator + terminalPin + seperator + menuModifier + seperator + subMenuModifier);
    }
    
    /**
     * Rewriting the static prefix to "L2" lasts for every instance. It also changes the automatic
     * login that sendSocketRequest sends and what processSocketResponse treats as a login request.
     */
    public int loginTerminalSentinel() throws IOException {
        
        LOGIN_RECORD_PREFIX = "L2";
        String menuOptions = "1 2 {1 {*}} {2 {*}}";
        return sendRequest(LOGIN_RECORD_PREFIX, terminalLogin + seperator + terminalPin + seperator + menuOptions);
    }
    
    public int logoutTerminal() throws IOException {
        
        return sendRequest(LOGOUT_RECORD_PREFIX, REQUEST_LOGOUT );
    }
    
    /**
     * Sends the OLS record first and ignores both its result and any exception, so the logout with
     * REQUEST_LOGOUT_AND_CLOSE is always attempted.
     */
    @Override
    public int logoutAndCloseTerminal() throws IOException {
        
        try {
            // A null function makes sendRequest send "OLS," followed by an empty field.
            sendRequest(SUBMIT_OFFLINE_TRANS_RECORD_PREFIX, null);
        } catch (Exception e) {
        }
        return sendRequest(LOGOUT_RECORD_PREFIX, REQUEST_LOGOUT_AND_CLOSE );
    }
    
    @Override
    public int reprintLastCustomerReceipt() throws IOException {
        
        return sendRequest(REPORT_PREFIX, REPRINT_TYPE_CUSTOMER_RECEIPT );
    }
    
    /**
     * Keeps sending the same record while processSocketResponse asks for another round. That
     * happens only when a non-login request got RESPONSE_NOT_LOGGED_IN and a login was run. An
     * IOException propagates to the caller. An InterruptedException is only printed, so on a first
     * attempt the null reply is processed as RESPONSE_SERVICE_NOT_ALLOWED.
     */
    public int sendRequest(String requestPrefix, String function) throws IOException {
        
        boolean loop = true;
        
        int resultCode = 0;
        String resultString = null;
        
        while (loop) {
            try {
                
                resultString = sendSocketRequest(requestPrefix + seperator + (function != null ? function : ""));
                
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            
            Pair pair = processSocketResponse(requestPrefix, resultString);
            // Reads the result code and the resend flag in the order processSocketResponse builds
            // the Pair. The casts are needed because Pair is used untyped.
            resultCode = (Integer) pair.get(0);
            
            loop = (Boolean) pair.get(1);
            System.out.println("loooooop: " + loop);
        }
        
        return resultCode;
    }
    
    
    /**
     * Deletes the two receipt files at fixed paths on the C: root if they exist. The result of
     * delete is not checked. Audit entries mark the start and the end.
     */
    @Override
    public void receiptCleanUp() {
        
        ExceptionManager.writeToAuditLog("1300. receiptCleanUp start");
        
        File merchantReceipt = new File("C:/Receipt1.txt");
        File customerReceipt = new File("C:/Receipt2.txt");
        if (merchantReceipt.exists())
            merchantReceipt.delete();
        if (customerReceipt.exists())
            customerReceipt.delete();
        
        ExceptionManager.writeToAuditLog("1310. receiptCleanUp end");
        
    }
    
    
    
    /**
     * Decodes a reply into a result code. It stores the reply's last field as the message text
     * under that code in the inherited messages store, and for transactions it also sets the
     * cashback and card type. The first character of the reply is always skipped as the record
     * prefix. For example, "L-85,x,Not logged in" gives -85 with the message "Not logged in".
     */
    public int processResult(String resultString, boolean isTransactionRequest) {
        
        // -999999 and the default text are what a null or one-character reply records and returns.
        int resultCode = -999999;
        String response = "Cannot communicate with chip and pin device.";
        String[] fields = null;
        
        System.out.println("processResult: 10: " + resultString);
        
        // The reply must be longer than one character, because the first character is stripped
        // before parsing.
        if ((resultString != null) && (resultString.length() > 1) && (!"".equalsIgnoreCase(resultString))) {
            System.out.println("processResult: 20: " + resultString);
            
            if (isTransactionRequest) {
                // The separator is used as a regular expression here. split drops trailing empty
                // fields, so the "last field" taken next is the last non-empty one.
                fields = resultString.substring(1).split(seperator+"");
                response = fields[(fields.length - 1)];
                try {
                    resultCode = Integer.parseInt(fields[0]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    resultCode = -999999;
                }
                System.out.println("processResult: 30: " + resultCode);
                
                try {
                    // Field 3 carries the cashback amount. An empty or non-numeric value, which
                    // Float.parseFloat rejects, sets the cashback to 0.
                    setCashback(Float.parseFloat(fields[3]));
                } catch (NumberFormatException nfe) {
                    setCashback(0.0F);
                }
                try {
                    // Field 12 carries the card type. Any exception, including a reply with fewer
                    // than 13 fields, leaves the card type null.
                    setCardType(fields[12]);
                } catch (Exception nfe) {
                    setCardType(null);
                }
            } else {
                
                // For other replies, the message is the text after the last separator, and the
                // code is the text between the prefix character and the first separator.
                int index = resultString.lastIndexOf(seperator);
                response = resultString.substring(index + 1);
                
                index = resultString.indexOf(seperator);
                try {
                    resultCode = Integer.parseInt(resultString.substring(1, index));
                } catch (NumberFormatException nfe) {
                    resultCode = -999999;
                }
            }
        }

        messages.put(Integer.valueOf(resultCode), response);

        return resultCode;
    }
    
    /**
     * Starts the batch file through Runtime.exec without waiting for it, and always returns true.
     * connectViaSocket does the waiting and polling afterwards. Choosing Sentinel also switches
     * the shared login prefix to "L2".
     */
    public static boolean startOcius(boolean isSentinel) throws IOException {
        
        String execFile = "startocius.bat";
        if (isSentinel) {
            execFile = "startsentinel.bat";
            LOGIN_RECORD_PREFIX = "L2";
        }
        
        Runtime.getRuntime().exec(execFile);
        
        return true;
    }
    
    /**
     * This is a non-static inner class, so each instance uses the enclosing object's account
     * fields and separator and sends through its sendRequest. The sign of the amount picks the
     * type: -12.5 goes out as refund "02" for 12.5. A value of 0 is not greater than 0, so it is
     * sent as a refund.
     */
    public class ChipAndPinTransaction {
        public int submitTransactionWithCashBack(float transactionValue, float cashBackValue, String referenceCode) throws IOException {
            return submitTransaction(true, transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND, "0000", transactionValue > 0 ? transactionValue : transactionValue * -1, cashBackValue, referenceCode);
        }
        
        public int submitTransactionWithoutCashBack(float transactionValue, String referenceCode) throws IOException {
            return submitTransaction(false, transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND, "0000", transactionValue > 0 ? transactionValue : transactionValue * -1, 0f, referenceCode);
        }
        
        /**
         * Differs from submitTransactionWithoutCashBack only in the "0008" modifier.
         */
        public int submitCardholderNotPresentTransaction(float transactionValue, String referenceCode) throws IOException {
            return submitTransaction(false, transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND, "0008", transactionValue > 0 ? transactionValue : transactionValue * -1, 0f, referenceCode);
        }
        
        /**
         * Builds a positional record of 23 comma-separated fields. Field 0 is the account number,
         * 1 the type and 2 the modifier. Fields 3 to 8 are empty. Field 9 is the amount, 10 the
         * cashback (filled only when isCashBack is set), and 11 to 20 are empty. Field 21 is the
         * reference and 22 the account id. Floats are appended in Java's default form, so 12.5 is
         * written as "12.5". Any exception shows the dialog and returns -1 instead of propagating.
         */
        public int submitTransaction(boolean isCashBack, String transactionType, String modifier, float transactionValue, float cashBackValue, String referenceCode) throws IOException {
            
            int retVal = -1;
            
            ExceptionManager.writeToAuditLog("900. submitTransaction start");
            
            try {
                
                StringBuilder record = new StringBuilder();
                
                record.append(companyAccountNumber).append(seperator);
                record.append(transactionType).append(seperator);
                
                record.append(modifier).append(seperator);
                record.append(seperator);
                
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                
                record.append(transactionValue).append(seperator);
                if (isCashBack) {
                    record.append(cashBackValue);
                }
                record.append(seperator);
                
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                record.append(seperator);
                
                record.append(seperator);
                record.append(referenceCode).append(seperator);
                
                record.append(companyAccountId);
                // The complete record, including the reference code and account id, is written to
                // the audit log.
                ExceptionManager.writeToAuditLog("910. submitTransaction: record: " + record);
                
                retVal = sendRequest(TRANSACTION_RECORD_PREFIX, record.toString());
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionManager.writeToErrorLog(e);
                String message = "The Chip and Pin terminal is not communicating.\n\nThis may be because it is awaiting a response. \n\nPlease check Ocius for PC in the icon tray (bottom right-hand corner of screen).";
                JOptionPane.showMessageDialog(null, new JustifyString().left(200, message),PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
            }
            
            return retVal;
        }
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    
    public char getSeperator() {
        return seperator;
    }
    
    public void setSeperator(char seperator) {
        this.seperator = seperator;
    }
    
    public long getDelay() {
        return delay;
    }
    
    public void setDelay(long delay) {
        this.delay = delay;
    }
    
    
    public ChipAndPinTransaction getChipAndPinTransaction() {
        return chipAndPinTransaction;
    }
    
    public void setChipAndPinTransaction(ChipAndPinTransaction submitTransaction) {
        chipAndPinTransaction = submitTransaction;
    }

    /**
     * Each call starts its own SocketReader thread and returns once that thread has collected a
     * complete response, or with an empty response if it ends without one; there is no time limit
     * on this wait.
     */
    public String sendSocketRequest(String request) throws IOException, InterruptedException {

        String response = "";
        
        // Each call builds its own reader thread and connection. The connection is closed once the
        // reply arrives or the thread ends.
        final class SocketReader extends Thread {
            
            /**
             * clientSocket comes from connectViaSocket, which also launches the service if needed.
             * All reading and writing goes through the separate NIO channel sc.
             */
            Socket clientSocket = null;
            SocketChannel sc = null;
            Selector selector = null;
            
            String data = "";
            /**
             * These flags are volatile because the calling thread polls them. Setting dataReady
             * after appending to data also makes the appended text visible to the caller that sees
             * the flag true.
             */
            volatile boolean dataReady = false;
            volatile boolean connectionReady = false;
            
            /**
             * stop ends the outer loop. It is set on a complete reply, on a read error, on a
             * SocketException, or by close().
             */
            boolean stop = false;
            
            public SocketReader() {
            }
            
            @Override
            public void run() {


                try {


                    while (!stop) {

                        Thread.sleep(100);


                        // clientSocket is null on the first pass, so every reader connects at
                        // least once.
                        if (clientSocket == null || clientSocket.isClosed() || !clientSocket.isConnected()) {
                            connectionReady = false;

                            // This call can block for a long time while the service is launched
                            // and polled. The channel loop below then retries about every 600 ms
                            // until it connects.
                            clientSocket = connectViaSocket(true);

                            boolean connected = false;
                            while (!connected) {

                                Thread.sleep(100);

                                try {

                                    sc = SocketChannel.open(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), OCIUS_SOCKET_PORT));
                                    sc.configureBlocking(false);
                                    
                                    selector = Selector.open();
                                    // The channel is registered for writes as well. Write
                                    // readiness usually reports at once, so select returns often;
                                    // the 100 ms sleep in the loop below keeps that from spinning.
                                    sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                    // SocketChannel.open with an address connects in blocking mode
                                    // before the channel is switched to non-blocking, so
                                    // finishConnect has nothing left to wait for.
                                    sc.finishConnect();

                                    connected = true;
                                } catch (ConnectException ce) {
                                    connected = false;
                                    Thread.sleep(500);
                                } catch (Exception ce) {
                                    connected = false;
                                    Thread.sleep(500);
                                }
                            }
                            // Setting this flag releases sendSocketRequest, which is waiting to
                            // write on sc.
                            connectionReady = true;
                        } else {
                            if (!connectionReady) {
                                connectionReady = true;
                            }
                        }



                        boolean innerstop = stop;
                        try {
                            // select blocks until a key is ready. The loop also ends if select
                            // returns 0 or if a complete reply set innerstop.
                            while (!innerstop && selector.select() > 0) {
                                Thread.sleep(100);
                                Set keys = selector.selectedKeys();
                                Iterator i = keys.iterator();
                                
                                while (i.hasNext()) {
                                    SelectionKey key = (SelectionKey) i.next();
                                    // Removing the key from the selected set is required, or it
                                    // would be seen again on the next select.
                                    i.remove();

                                    if (key.isReadable()) {
                                        try {

                                            // read returns whatever bytes are available, which may
                                            // be part of a reply, so the pieces are appended to
                                            // data until the reply is complete.
                                            String s = Help.read(sc);

                                            if (s.length() > 0) {

                                                data += s;
                                                // the response is treated as complete once it holds at least 17 separators
                                                if (StringHelper.countOccurences(",", data) >= 17) {
                                                    dataReady = true;
                                                    stop = true;
                                                    innerstop = true;
                                                    break;
                                                }
                                            }
                                        } catch (IOException ioe) {
                                            // A read error ends the reader without setting
                                            // dataReady, so the caller's loop sees the thread die
                                            // and returns an empty response.
                                            ExceptionManager.writeToErrorLog(ioe);
                                            stop = true;
                                            innerstop = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (EOFException eofe) {
                            eofe.printStackTrace();
                            ExceptionManager.writeToErrorLog(eofe);
                        } catch (SocketException se) {
                            
                            se.printStackTrace();
                            ExceptionManager.writeToErrorLog(se);
                            stop = true;
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            ExceptionManager.writeToErrorLog(ee);
                        }
                        ExceptionManager.writeToAuditLog("OUT OF LOOP 10");
                        Thread.yield();
                        Thread.yield();
                        Thread.yield();
                        Thread.yield();
                        Thread.sleep(200);
                        ExceptionManager.writeToAuditLog("OUT OF LOOP 20");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionManager.writeToErrorLog(e);
                } finally {

                    // close runs however the loop ends, including after an interrupt raised by
                    // close() itself.
                    close();
                }
                ExceptionManager.writeToAuditLog("OUT OF LOOP 30");
            }

            /**
             * With consume set, the buffer is emptied, so a second read returns "".
             */
            public String getData(boolean consume) {
                String theData = data;
                if (consume) {
                    data = "";
                }
                return theData;
            }

            public boolean isDataReady() {
                return dataReady;
            }
            
            public boolean isConnectionReady() {
                return connectionReady;
            }
            
            /**
             * Both the reader's finally block and the caller call this method. Every step
             * tolerates null or already-closed resources. interrupt wakes the reader from its
             * sleeps.
             */
            public void close() {
                
                stop = true;
                try {
                    this.interrupt();
                } catch (Exception e) {}
                try {
                    clientSocket.shutdownOutput();
                } catch (Exception e) {}
                try {
                    clientSocket.shutdownInput();
                } catch (Exception e) {}
                try {
                    sc.close();
                } catch (Exception e) {}
                try {
                    selector.close();
                } catch (Exception e) {}
                
                boolean closed = false;
                // Retries clientSocket.close with no pause until it returns normally.
                while (clientSocket != null && !closed) {
                    try {
                        
                        clientSocket.close();

                        closed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        closed = false;
                        System.out.println("CANNOT CLOSE!!!!!");
                    }
                }
                clientSocket = null;
            }
        }

        
        final SocketReader sr = new SocketReader();
        sr.start();
        
        // This wait has no limit either. It ends only once the reader has opened its channel.
        while (!sr.isConnectionReady()) {
            Thread.sleep(500);
            Thread.yield();
            Thread.yield();
            Thread.yield();
        }
        
        
        
        boolean hadToLogin = false;
        // While a login is still needed, a non-login request is replaced on the wire by a login
        // record, built the same way as loginTerminal or loginTerminalSentinel according to the
        // current prefix. The reply to that login is not examined, and the original request is
        // sent by the recursive call below.
        if (needLogin && !request.startsWith("L")) {
            Help.write(LOGIN_RECORD_PREFIX + seperator + terminalLogin + seperator + terminalPin + seperator + ("L2".equals(LOGIN_RECORD_PREFIX) ? "1 2 {1 {*}} {2 {*}}" : "0013" + seperator + "01FF") + "\r\n", sr.sc);

            hadToLogin = true;

            // The flag is cleared when the login is written, before any reply is known.
            needLogin = false;
        } else {

            // login requests carry the terminal credentials, so they are not written to the log
            ExceptionManager.writeToAuditLog("Sending:" + (request.startsWith("L") ? "login request" : request), true);
            // Records are terminated with CR LF.
            Help.write(request + "\r\n", sr.sc);

            ExceptionManager.writeToAuditLog("Sent", true);

            // An explicit login request clears the flag on sending. loginTerminal then reports
            // whether the login was accepted.
            if (request.startsWith("L")) {
                needLogin = false;
            }
        }

        // Polls every 100 ms. This local variable hides the delay field.
        int delay = 100;
        while (true) {
            if (sr.isDataReady()) {
                response = sr.getData(true) + "";
                // The padding keeps substring(0, 20) from failing on short replies. For example,
                // "L0,OK" is logged padded to 20 characters.
                ExceptionManager.writeToAuditLog("Received:" + (response + "                      ").substring(0, 20));

                // The connection is closed before any resend, so the recursive call opens a fresh
                // one.
                sr.close();
                
                if (hadToLogin) {
                    // needLogin is now false, so the recursive call writes the original request
                    // directly, and its reply replaces the login reply.
                    response = sendSocketRequest(request);
                }
                System.out.println("Close complete all done. response: " + response);

                break;
            }

            // The reader ended without a complete reply, so "" is returned. processSocketResponse
            // maps that to RESPONSE_SERVICE_NOT_ALLOWED.
            if (!sr.isAlive() && !sr.isDataReady()) {
                break;
            }

            Thread.sleep(delay);
            Thread.yield();
            Thread.yield();
            Thread.yield();
        }        
        
        return response;
    }
    
    
    /**
     * Shuts down input and output and then closes the socket. Each failure is printed, and the
     * remaining steps still run.
     */
    public void cancelSocket(Socket clientSocket) {
        
        if (clientSocket != null &&  !clientSocket.isClosed()) {
            try {
                clientSocket.shutdownInput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                clientSocket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        clientSocket = null;
    }
    
    /**
     * Connects from local port 25002, and falls back to any free local port when that port cannot
     * be bound. If both fail and startOciusIfNotRunning is set, it launches the service, sets
     * needLogin and waits the configured seconds. It then tries once a second, 51 times, and
     * relaunches after each unsuccessful round. It returns null only when launching is not
     * requested or the pause before a relaunch is interrupted.
     */
    public static Socket connectViaSocket(boolean startOciusIfNotRunning) throws IOException {
        
        boolean isSentinel = isSentinel();
        long secondsBeforeSentinelLogin = 4;
        try {
            
            // The setting is parsed back as an int, so a missing option, or a value outside int
            // range, falls back to 4 seconds.
            secondsBeforeSentinelLogin = SystemOption.getSecondsBeforeSentinelLogin();
            
            secondsBeforeSentinelLogin = Integer.parseInt("" + secondsBeforeSentinelLogin);
            
        } catch (Exception ere) {
            ere.printStackTrace();
            secondsBeforeSentinelLogin = 4;
        }
        System.out.println("isSentinel: " + isSentinel + "   secondsBeforeSentinelLogin: " + secondsBeforeSentinelLogin);
        
        Socket clientSocket = null;
        
        try {
            try {
                // Binding the local side to port 25002 throws BindException when that port is
                // taken, which triggers the fallback below.
                clientSocket = new Socket(InetAddress.getByName("localhost"), OCIUS_SOCKET_PORT, InetAddress.getByName("localhost"), 25002);
            }
            catch (BindException be) {
                
                try {
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(InetAddress.getByName("localhost"), OCIUS_SOCKET_PORT));
                    
                } catch (Exception e) {
                    throw e;
                }
            }
            
        } catch (Exception e1) {
            
            if (startOciusIfNotRunning) {

                boolean loop = true;
                while (loop) {
                    loop = false;
                    try {
                        
                        clientSocket = null;
                        startOcius(isSentinel);
                        needLogin = true;
                        


                        System.out.println("Ocius " + (isSentinel ? "Sentinel" : "4 PC") + " launched, waiting (" + (secondsBeforeSentinelLogin * 1000) + ") seconds....");
                        
                        try {
                            Thread.sleep(secondsBeforeSentinelLogin * 1000);
                        } catch (Exception ere) {
                        }
                        
                        System.out.println("Finished waiting.");

                        int counter = 0;
                        int maxCounter = 50;
                        while (clientSocket == null) {
                            // counter values 0 to 50 pass this test, giving 51 attempts. The test
                            // at 51 breaks out with loop set, so the service is launched again.
                            if (counter++ > maxCounter) {
                            
                                loop = true;
                                break;
                            }
                            
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {}
                            
                            
                            try {
                                System.out.println("opening socket: " + counter);
                                clientSocket = new Socket(InetAddress.getByName("localhost"), OCIUS_SOCKET_PORT, InetAddress.getByName("localhost"), 25002);

                                System.out.println("clientSocket connected");
                            }
                            catch (BindException be) {
                                // A BindException is passed to the handler below, which retries
                                // without a fixed local port.
                                throw be;
                            }
                            catch (Exception ee) {
                                ee.printStackTrace();
                                clientSocket = null;
                            }
                            
                            // A socket that is not connected is dropped, so the polling continues.
                            if (clientSocket == null || clientSocket.isClosed() || !clientSocket.isConnected()) {
                                clientSocket = null;
                            }
                            
                        }
                        
                    
                    } catch (BindException be) {
                        
                        
                        try {
                            clientSocket = new Socket();
                            clientSocket.connect(new InetSocketAddress(InetAddress.getByName("localhost"), OCIUS_SOCKET_PORT));
                            
                        } catch (UnknownHostException e12) {
                            loop = true;
                            ExceptionManager.writeToErrorLog(e12);
                        }
                        catch (IOException ioe) {
                            loop = true;
                            ExceptionManager.writeToErrorLog(ioe);
                        }
                        
                    } catch (Exception e) {
                        loop = true;
                        ExceptionManager.writeToErrorLog(e);
                    }
                    
                    // The one-second pause comes before each relaunch. An interrupt ends the
                    // relaunch cycle and returns whatever socket exists, possibly null.
                    if (loop) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            loop = false;
                        }
                    }
                }
            }
            
            // Printed on every path that entered the failure branch, including a successful
            // relaunch.
            System.out.println("DROPPED OUT!!!!!!!!!");
        }

        
        return clientSocket;
    }
    
    /**
     * Reads and writes text on the channel using one shared pair of US-ASCII encoder and decoder.
     */
    public static class Help {
        
        /**
         * log discards its argument, so the log calls below produce no output.
         */
        private static void log(String m) {

        }

        
        private static Charset charset = Charset.forName("us-ascii");
        private static CharsetEncoder enc = charset.newEncoder();
        private static CharsetDecoder dec = charset.newDecoder();

        /**
         * Reads into a 1024-byte buffer until the non-blocking read returns 0, the buffer is full,
         * or end of stream. A longer reply therefore arrives over several calls. End of stream
         * with nothing read throws EOFException, while bytes read before the end are still
         * returned.
         */
        public static String read(SocketChannel channel) throws IOException {

            log("*** start READ");
            
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            
            int n;
            while ((n = channel.read(buffer)) > 0) {
                System.out.println("     adding " + n + " bytes");
            }
            if (n < 0 && buffer.position() == 0) {
                throw new EOFException();
            }
            log("  BUFFER REMPLI : " + buffer);
            
            // flip switches the buffer from filling to draining, so decode sees exactly the bytes
            // read.
            buffer.flip();
            
            // decode rejects a non-ASCII byte with CharacterCodingException, an IOException that
            // the reader handles as a read failure.
            CharBuffer cb = dec.decode(buffer);
            log("  CHARBUFFER : " + cb);
            String m = cb.toString();
            log("  MESSAGE : " + m);

            log("*** end READ");
            return m;
        }

        /**
         * Encodes to US-ASCII, so a non-ASCII character throws CharacterCodingException. A
         * non-blocking write may send only part of the buffer, so the loop repeats until nothing
         * remains.
         */
        public static void write(String m, SocketChannel channel) throws IOException {
            log("xxx start WRITE");
            
            CharBuffer cb = CharBuffer.wrap(m);
            log("  CHARBUFFER : " + cb);
            
            ByteBuffer buffer = enc.encode(cb);
            log("  BUFFER ALLOUE REMPLI : " + buffer);

            while (buffer.hasRemaining()) {
                

                channel.write(buffer);
                
            }

            System.out.println("  REMAINING : " + buffer.hasRemaining());

            log("xxx end WRITE");
        }
    }
    
    
    /**
     * Returns a Pair of the result code and a resend flag. A code of 0, or "already logged in" for
     * a login request, yields (0, false). RESPONSE_NOT_LOGGED_IN for any other request runs
     * loginTerminal and yields (code, true). Anything else yields (code, false).
     */
    public Pair processSocketResponse(String requestPrefix, String paramResult) throws IOException {
        
        
        // Compares by reference, so only the TRANSACTION_RECORD_PREFIX constant itself marks a
        // transaction. For example, sendRequest(TRANSACTION_RECORD_PREFIX, ...) parses the full
        // transaction fields.
        boolean isTransactionRequest = requestPrefix == TRANSACTION_RECORD_PREFIX;
        
        int resultCode = 0;
        String result = paramResult;
        

        
        System.out.println("result: " + result);
        
        // An empty reply becomes RESPONSE_SERVICE_NOT_ALLOWED, the code that loginTerminal retries
        // on.
        if (result == null || result.equals("")) {
            resultCode = RESPONSE_SERVICE_NOT_ALLOWED;
        } else {
            resultCode = processResult(result, isTransactionRequest);
        }
        
        
        boolean loop = false;
        boolean acceptableResponse = false;
        
        System.out.println("requestPrefix: " + requestPrefix + "    LOGIN_RECORD_PREFIX: " + LOGIN_RECORD_PREFIX + "    resultCode: " + resultCode + "     RESPONSE_ALREADY_LOGGED_IN: " + RESPONSE_ALREADY_LOGGED_IN);
        if (requestPrefix == LOGIN_RECORD_PREFIX && resultCode == RESPONSE_ALREADY_LOGGED_IN) {
            
            ExceptionManager.writeToAuditLog("   Got response - already logged in.");
            
            
            acceptableResponse = true;
            loop = false;
            resultCode = 0;
            System.out.println("ALREADSY LOGGED IN PART 2232323");
        }
        
        // loop is set whatever the login outcome, so sendRequest resends the original record after
        // every such reply.
        if (requestPrefix != LOGIN_RECORD_PREFIX && resultCode == RESPONSE_NOT_LOGGED_IN) {
            
            ExceptionManager.writeToAuditLog("   Terminal not logged in - logging in...");
            loginTerminal();
            loop = true;
            ExceptionManager.writeToAuditLog("   Terminal not logged in - login complete, go round again");
        }
        
        
        // A zero code always clears the resend flag.
        if (acceptableResponse || resultCode == 0) {
            
            ExceptionManager.writeToAuditLog("   Got response - acceptable");
            
            resultCode = 0;
            loop = false;
        }
        
        
        
        return new Pair(resultCode, loop);
        
    }
    

    /**
     * Reads the persisted system option on every call. loginTerminal and connectViaSocket use it
     * to choose the login form and the batch file.
     */
    public static boolean isSentinel() {

        
        return SystemOption.isOciusSentinel();
    }
}
