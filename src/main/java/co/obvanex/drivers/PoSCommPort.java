package co.obvanex.drivers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.PrintLabelThread;
import co.obvanex.persistence.PersistenceManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * PoSCommPort.java
 * A serial port wrapper for the POS peripheral devices (receipt printer, label printer, customer display).
 *  It has a list of POS peripheral device type constants that select which configured port is opened.
 */
public class PoSCommPort implements SerialPortEventListener { 
    /**
     * Used both as the serial output buffer size and as the byte count after which
     * checkBufferOverrun reopens the port.
     */
    private static final int OUTPUT_STREAM_BUFFER_SIZE = 600;

    public static final String TYPE_RECEIPT_PRINTER = "receipt";
    public static final String TYPE_LABEL_PRINTER = "label";
    public static final String TYPE_CUSTOMER_DISPLAY = "custdisplay";

    /* Label printer tag constants */
    public static final String LABEL_FIELD1_DESC = "DESCRIPTION";  
    public static final String LABEL_FIELD2_CODE = "CODE";
    public static final String LABEL_FIELD3_PRICE = "PRICE";
    public static final String LABEL_FIELD4_PRICE_NET = "PRICE_NET";
    public static final String LABEL_FIELD5_PRICE_VAT = "PRICE_VAT";
    public static final String LABEL_FIELD6_VAT_PERCENTAGE = "VAT_PERC";
    public static final String LABEL_FIELD7_RRP = "RRP";
    public static final String LABEL_FIELD8_OPTION1 = "OPTION1";
    public static final String LABEL_FIELD9_OPTION2 = "OPTION2";
    public static final String LABEL_FIELD10_OPTION3 = "OPTION3";
    public static final String LABEL_FIELD11_MANUFACTURER_CODE = "MANUFACTCODE";
    public static final String LABEL_FIELD12_BIN_LOC = "BINLOC";
    public static final String LABEL_FIELD13_REORDER_CODE = "REORDERCODE";
    public static final String LABEL_FIELD14_BRAND = "BRAND";
    public static final String LABEL_FIELD15_SUPPLIER_CODE = "SUPPLIERCODE";
    public static final String LABEL_FIELD18_SUPPLIER_PACK_QTY = "SUPPLIERPACKQTY";
    /**
     * Same tag text as CUSTOMER_LABEL_FIELD10_QTY, so both label formats read the label count from
     * "NUM_LABELS".
     */
    public static final String LABEL_FIELD16_QTY = "NUM_LABELS";

    /* Customer label printer tag constants */
    public static final String CUSTOMER_LABEL_FIELD1_ADDRESS_LINE_1 = "ADDRESS_LINE1";
    public static final String CUSTOMER_LABEL_FIELD2_ADDRESS_LINE_2 = "ADDRESS_LINE2";
    public static final String CUSTOMER_LABEL_FIELD3_ADDRESS_LINE_3 = "ADDRESS_LINE3";
    public static final String CUSTOMER_LABEL_FIELD4_ADDRESS_LINE_4 = "ADDRESS_LINE4";
    public static final String CUSTOMER_LABEL_FIELD5_ADDRESS_LINE_5 = "ADDRESS_LINE5";
    public static final String CUSTOMER_LABEL_FIELD6_ADDRESS_LINE_6 = "ADDRESS_LINE6";
    public static final String CUSTOMER_LABEL_FIELD7_ADDRESS_LINE_7 = "ADDRESS_LINE7";
    public static final String CUSTOMER_LABEL_FIELD8_SPECIAL_INSTRUCTIONS = "SPECIAL_INSTR";
    public static final String CUSTOMER_LABEL_FIELD9_TRANSACTION_ID = "TRANSACTION_ID";
    public static final String CUSTOMER_LABEL_FIELD10_QTY = "NUM_LABELS";
    public static final String CUSTOMER_LABEL_FIELD11_ACCOUNT_REF = "ACCOUNT_REF";

    /* Request status from the receipt printer*/
    public static final int REQUEST_TYPE_OUTSTANDING_NONE = 0;
    public static final int REQUEST_TYPE_OUTSTANDING_DRAWER_KICKED = 1;
    public static final int REQUEST_TYPE_OUTSTANDING_PRINTER_STATUS = 2;
    public static final int REQUEST_TYPE_OUTSTANDING_PRINTER_ERROR_STATUS = 3;

    // Enumeration used to identify all available comm ports
    private Enumeration portList;
    private CommPortIdentifier portId;

    public SerialPort commPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    boolean drawerOpen = false;
    /**
     * Set by requestStatus and cleared to NONE by serialEvent when any byte arrives.
     */
    private volatile int requestOutstanding = REQUEST_TYPE_OUTSTANDING_NONE;

    /**
     * Counts bytes sent since the port was last opened, compared against
     * OUTPUT_STREAM_BUFFER_SIZE.
     */
    int charsWrittenCounter = 0;// used to track number of bytes sent to buffer. If over capacity the port is closed and reopened
    PersistenceManager pm;

    /* Receive request response */
    private volatile int receivedByte = -1;//empty
    private volatile String receivedBinary = "";

    private String type;// receipt,label etc
    private String comPort;// COM1,COM2 etc
    private String portOwner;// name of the owning application
    private int portParity;
    private int baudRate;
    private int stopBits;
    private int dataBits;

    /* values read from device eg receipt printer */
    private volatile String receiveString = "";// e.g. when asking Label printer for status
    private volatile boolean somethingReceived = false;//set to true when sth received over comm port from device

    private volatile int ackCounter = 0;//counts how many ACKs we've received
    private volatile int handshakeCounter = 0;//additional handshake byte
    private int lastReceivedByte = 0;// used to compare with the last but 1 byte received, essential for 'Xoff to XON' handshake

    /**
     * default false.
     * If true the customer display port is kept open in the PersistenceManager and reused.
     */
    private boolean usePersistentPort = false;

    //used for debugging
    public FileWriter debugFileLabels = null;
    Thread runner = new Thread();

    public class AppAlreadyRunningException extends Exception {

        public AppAlreadyRunningException(String message) {
            super(message);
        }
    }

    public static class RequestTimeoutException extends Exception {

        public RequestTimeoutException() {
            super();
        }

        public RequestTimeoutException(String string) {
            super(string);
        }
    }

    /**
     * default contructor
     */
    public PoSCommPort() {
    }

    /**
     * used to automatically setup connection to receipt printer, label printer etc 
     * specified in the configuration screen
     * 
     * @param pm init variable, used to created the correct port to the device
     * @param type specifies what device you want to connect to. This should correspond to the TYPE constant values above.
     * @throws java.lang.Exception
     * 
     */
    public PoSCommPort(PersistenceManager pm, String type) throws Exception {
        this.type = type;
        setUsePersistentPort(pm.getSystemOption().isUsePersistentComPort());
        // The type is matched by reference, so callers pass the TYPE_ constants themselves, not
        // equal strings built elsewhere.
        if (type == TYPE_RECEIPT_PRINTER) {
            // The receipt-printer port is opened whenever the system is cash-drawer only, even if
            // COMPort1 is blank. Otherwise it is opened only when a port is set and it is not
            // COM0.
            if (pm.getSystemOption().isCashDrawerOnly() || !pm.getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]").equals("") && !pm.getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]").equalsIgnoreCase("COM0")) {
                this.initialise(pm,
                        pm.getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]"),
                        pm.getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, PortOwner1]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, ReceiptPrinterSettings, PortParity1]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, ReceiptPrinterSettings, BaudRate1]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, ReceiptPrinterSettings, StopBits1]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, ReceiptPrinterSettings, DataBits1]"));
            }
        } else if (type == TYPE_LABEL_PRINTER) {
            // Opening the label printer always creates or truncates CommLabelDebug.txt in the
            // working directory. Every string sent and every byte received is then logged to it
            // until close.
            debugFileLabels = new FileWriter("CommLabelDebug.txt");
            this.initialise(pm,
                    pm.getSystemOption().getValue("[ConfigurationOptions, LabelPrinterSettings, COMPort2]"),
                    pm.getSystemOption().getValue("[ConfigurationOptions, LabelPrinterSettings, PortOwner2]"),
                    pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, PortParity2]"),
                    pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, BaudRate2]"),
                    pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, StopBits2]"),
                    pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, DataBits2]"));
        }
        // The customer display is opened only for a configured port other than COM0. Any failure
        // is printed and swallowed, so construction still succeeds without a display.
        if (type == TYPE_CUSTOMER_DISPLAY && !pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, COMPort3]").equals("") && !pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, COMPort3]").equalsIgnoreCase("COM0")) {
            try {
                this.initialise(pm,
                        pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, COMPort3]"),
                        pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, PortOwner3]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, PortParity3]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, BaudRate3]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, StopBits3]"),
                        pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, DataBits3]"));
            } catch (Exception eee1) {
                eee1.printStackTrace();
            }
        }
    }

    /**
     * looks up the named serial port and opens it with the given settings,
     * ready for use by the calling class
     * 
     * @param pm init variable, used to created the correct port to the device
     * @param comPort e.g. COM1, COM2
     * @param portOwner name of the application 
     * @param portParity serial port parity
     * @param baudRate serial port baud rate
     * @param stopBits serial port stop bits
     * @param dataBits serial port data bits
     * @throws PortInUseException
     * @throws AppAlreadyRunningException
     * @throws UnsupportedCommOperationException
     * @throws IOException
     * @throws TooManyListenersException
     * @throws java.lang.Exception 
     */
    public void initialise(PersistenceManager pm, String comPort, String portOwner, int portParity, int baudRate, int stopBits, int dataBits) throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException, Exception {
        this.initialise(pm, comPort, portOwner, portParity, baudRate, stopBits, dataBits, false);
    }

    /**
     * looks up the named serial port and opens it with the given settings,
     * ready for use by the calling class
     * 
     * @param pm init variable, used to created the correct port to the device
     * @param comPort e.g. COM1, COM2
     * @param portOwner name of the application 
     * @param portParity serial port parity
     * @param baudRate serial port baud rate
     * @param stopBits serial port stop bits
     * @param dataBits serial port data bits
     * @param test use test=true to be notified of all serial port events
     * @throws PortInUseException
     * @throws AppAlreadyRunningException
     * @throws UnsupportedCommOperationException
     * @throws IOException
     * @throws TooManyListenersException
     * @throws java.lang.Exception 
     */
    public void initialise(PersistenceManager pm, String comPort, String portOwner, int portParity, int baudRate, int stopBits, int dataBits, boolean test) throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException, Exception {
        this.pm = pm;
        this.comPort = comPort;
        this.portOwner = portOwner;
        this.portParity = portParity;
        this.baudRate = baudRate;
        this.stopBits = stopBits;
        this.dataBits = dataBits;
        try {
            // Every identifier is scanned. Only a serial port whose name matches exactly
            // (case-sensitive) is opened, and any exception during the scan or the open is
            // printed and then rethrown.
            portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier checkPortId = (CommPortIdentifier) portList.nextElement();
                //portType is either serial or parallel but not both
                System.out.println("checkPortId: " + checkPortId);
                if (checkPortId.getPortType() == CommPortIdentifier.PORT_SERIAL && checkPortId.getName().equals(comPort)) {
                    this.portId = checkPortId;
                    System.out.println("checkPortId.getName(): " + checkPortId.getName());
                    this.openSerialPort(test);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * opens a serial port
     * @throws PortInUseException
     * @throws AppAlreadyRunningException
     * @throws UnsupportedCommOperationException
     * @throws IOException
     * @throws TooManyListenersException 
     */
    public void openSerialPort() throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        this.openSerialPort(false);
    }

    /**
     * opens a serial port
     * @param test use test=true to be notified of all serial port events
     * @throws PortInUseException
     * @throws AppAlreadyRunningException
     * @throws UnsupportedCommOperationException
     * @throws IOException
     * @throws TooManyListenersException 
     */
    public void openSerialPort(boolean test) throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        // When initialise found no serial port with the configured name, portId is null. Nothing
        // is opened and the streams stay null, so int writes return without sending.
        if (this.portId == null) {
            return;
        }
        boolean gotFromPersistence = false;
        try {
            // Only the customer display reuses a port kept in the PersistenceManager, and only
            // when the persistent-port option is on. Other device types always open their own
            // port.
            if (isUsePersistentPort() && type == TYPE_CUSTOMER_DISPLAY && pm != null && pm.persistentCommPorts != null && pm.persistentCommPorts.containsKey(comPort)) {
                commPort = pm.persistentCommPorts.get(comPort);
                gotFromPersistence = true;
            } else {
                System.out.println("portId.getCurrentOwner(): " + portId.getCurrentOwner() + "   " + portId.getName() + "   " + portId.getPortType() + "   " + portId.isCurrentlyOwned());
                // Waits up to 2000 ms for another owner to release the port before
                // PortInUseException is thrown.
                commPort = portId.open(portOwner, 2000);
            }
            if (isUsePersistentPort() && type == TYPE_CUSTOMER_DISPLAY && !gotFromPersistence && pm.persistentCommPorts != null) {
                pm.persistentCommPorts.put(comPort, commPort);//add to persistent ports
            }
        } catch (PortInUseException e) {
            System.out.println("e.currentOwner: " + e.currentOwner);
            // A port already held under the same owner name is not an error when this object
            // already holds a SerialPort, which commPort then keeps.
            if (!e.currentOwner.equals(portOwner) || commPort == null) {
                // only throw an exception if the port is owned by a different app
                // if owned by this app, just reuse it
                throw e;
            }
            System.out.println("commPort already assigned");
        }
        try {
            outputStream = commPort.getOutputStream();
            inputStream = commPort.getInputStream();
            // Buffer size, line settings and the event listener are set up only on a freshly
            // opened port that is not an ELO customer display. A port taken from persistence keeps
            // its earlier setup, and an ELO display gets no listener, so no ACKs or status bytes
            // are counted for it.
            if ((type != TYPE_CUSTOMER_DISPLAY || !pm.getSystemOption().isELOCustomerDisplayInstalled()) && !gotFromPersistence) {
                commPort.setOutputBufferSize(OUTPUT_STREAM_BUFFER_SIZE);
                // setSerialPortParams is only called when one of the four settings differs from
                // what the port already has.
                if (commPort.getBaudRate() != baudRate || commPort.getDataBits() != dataBits || commPort.getStopBits() != stopBits || commPort.getParity() != portParity) {
                    //since if all these settings are the same nothing has changed!
                    commPort.setSerialPortParams(baudRate, dataBits, stopBits, portParity);
                }
                if (test) {
                    try {
                        commPort.notifyOnBreakInterrupt(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnCarrierDetect(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnCTS(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnDataAvailable(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnDSR(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnFramingError(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnOutputEmpty(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnOverrunError(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnParityError(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                    try {
                        commPort.notifyOnRingIndicator(true);
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                } else {
                    // Outside test mode only incoming data and the ring indicator raise events.
                    // These are the two event types serialEvent handles.
                    commPort.notifyOnDataAvailable(true);
                    commPort.notifyOnRingIndicator(true);
                }

                try {
                    // to tell if there is anything coming in on the port
                    System.err.println("Event Listener Added!");
                    commPort.addEventListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//end of if condition
            // Every successful open, including a reopen from checkBufferOverrun or clear, starts
            // the byte count again from zero.
            charsWrittenCounter = 0;
        } catch (UnsupportedCommOperationException e) {
            // The port is closed before rethrowing so that a failed setup does not leave it owned
            // by this application.
            commPort.close();
            throw new UnsupportedCommOperationException("Cannot initialise the device, please check the device is correctly connected and try again.");
        } catch (IOException e) {
            commPort.close();
            throw e;
        }
    }

    /**
     * @return the output stream of the port
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setSerialPort(SerialPort serialPort) {
        this.commPort = serialPort;
    }

    /**
     * close 
     * @return PoSCommPort
     * @throws IOException 
     */
    public PoSCommPort close() throws IOException {
        // The label debug file is flushed and closed here, so nothing more is logged on this
        // object after a reopen.
        if (debugFileLabels != null) {
            debugFileLabels.flush();
            debugFileLabels.close();
            debugFileLabels = null;
        }
        try {
            inputStream = null;
        } catch (Exception ee) {
        }
        if (outputStream != null) {
            outputStream = null;
        }
        if (commPort != null) {

            // The listener is removed before the notifications are switched off and again
            // afterwards. Each step has its own catch, so one failure does not stop the port from
            // being closed.
            try {
                commPort.removeEventListener();
            } catch (Exception eee) {
                eee.printStackTrace();
            }


            //stop listening to all events
            try {
                commPort.notifyOnBreakInterrupt(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnCarrierDetect(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnCTS(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnDataAvailable(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnDSR(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnFramingError(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnOutputEmpty(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnOverrunError(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnParityError(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.notifyOnRingIndicator(false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                commPort.removeEventListener();
            } catch (Exception eee) {
                eee.printStackTrace();
            }


            // close() returns this so that close().openSerialPort() can reopen the same port.
            // openSerialPort reuses portId and the settings stored by initialise.
            try {
                commPort.close();
                if (isUsePersistentPort() && type == TYPE_CUSTOMER_DISPLAY && pm != null && pm.persistentCommPorts != null) {
                    pm.persistentCommPorts.remove(comPort);
                }
                commPort = null;
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Closes every port kept for reuse and sets the map to null. Any exception on one port is
     * logged and the loop moves on to the next one.
     */
    public static void closePersistentCommPort(PersistenceManager pm) {
        if (pm != null && pm.persistentCommPorts != null) {
            SerialPort sp;
            Iterator iter = pm.persistentCommPorts.keySet().iterator();
            while (iter.hasNext()) {
                sp = pm.persistentCommPorts.get(iter.next());
                if (sp != null) {
                    try {
                        //close if it was open
                        //stop listening to all events
                        sp.removeEventListener();

                        sp.notifyOnBreakInterrupt(false);
                        sp.notifyOnCarrierDetect(false);
                        sp.notifyOnCTS(false);
                        sp.notifyOnDataAvailable(false);
                        sp.notifyOnDSR(false);
                        sp.notifyOnFramingError(false);
                        sp.notifyOnOutputEmpty(false);
                        sp.notifyOnOverrunError(false);
                        sp.notifyOnParityError(false);
                        sp.notifyOnRingIndicator(false);


                        //now we've shut down notification events, close the port
                        sp.removeEventListener();
                        sp.close();
                        sp = null;
                        System.out.println("Persistent serial port closed");
                    } catch (Exception ee) {
                        ExceptionManager.writeToErrorLog(ee);
                    }
                }
            }
            // After this the persistence check in openSerialPort finds no map, so the customer
            // display opens the port from its PortIdentifier again.
            pm.persistentCommPorts = null;
        }
    }

    /**
     * write, writes the hex string specified to outputStream of the PoSCommPort
     * @param hexString hex string to convert and send to device
     * @return PoSCommPort
     * @throws NumberFormatException
     * @throws IOException
     * @throws PortInUseException
     * @throws UnsupportedCommOperationException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort writeHex(String hexString) throws NumberFormatException, IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, AppAlreadyRunningException {
        // Parses one hexadecimal byte and sends it, so "1B" sends 27. A non-hex string throws
        // NumberFormatException before anything is written.
        this.write(Integer.parseInt(hexString, 16));
        return this;
    }

    /**
     * write, writes the string specified to outputStream of the PoSCommPort
     * @param charString string to send to device
     * @return PoSCommPort
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(String charString) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException {
        return this.write(charString, false);
    }

    /**
     * write, writes the string specified to outputStream of the PoSCommPort
     * @param charString string to send to device
     * @param checkForAck if true checks the device returns an ACK within about a second, if not throws and exception
     * @return PoSCommPort
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(String charString, boolean checkForAck) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException {
        return this.write(charString, checkForAck, /*doCheckForHandshake*/false, /*allowNoResponse*/false);
    }

    /**
     * write, writes the string specified to outputStream of the PoSCommPort
     * @param charString string to send to device
     * @param checkForAck if true checks the device returns an ACK within about a second, if not throws and exception
     * @param checkForHandshake if true checks the device returns a handshake within about a second, if not throws and exception
     * @param allowNoResponse if true just stops waiting for response from the device (terminate loop without result)
     * @return PoSCommPort
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(String charString, boolean checkForAck, boolean checkForHandshake, boolean allowNoResponse) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException {
        return write(charString, checkForAck, checkForHandshake, allowNoResponse, 0);
    }

    /**
     * write, writes the string specified to outputStream of the PoSCommPort
     * @param charString string to send to device
     * @param checkForAck if true checks the device returns an ACK within about a second, if not throws and exception
     * @param checkForHandshake if true checks the device returns a handshake within about a second, if not throws and exception
     * @param allowNoResponse if true just stops waiting for response from the device (terminate loop without result)
     * @param additionalDelay is added to the standard delay to wait for extra time
     * @return PoSCommPort
     * @throws IOException
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(String charString, boolean checkForAck, boolean checkForHandshake, boolean allowNoResponse, int additionalDelay) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException {
        // Only the receipt printer counts string bytes against the buffer limit. Int writes are
        // counted for every device type.
        if (type == TYPE_RECEIPT_PRINTER) {
            this.checkBufferOverrun(charString.length());
        }
        // The counters are snapshotted before writing so that only an ACK or handshake arriving
        // after this write ends the wait. Both are reset to 0 afterwards, so the next call's
        // snapshot is 0.
        int lastAckCount = getAckCounter();
        int lastHandshakeCount = getHandshakeCounter();
        try {
            if (this.debugFileLabels != null) {
                this.debugFileLabels.write(charString);
            }
            System.err.println("   " + charString);
        } catch (Exception e) {
        }
        // A failure of the debug log is ignored. With no output stream (no port found) nothing is
        // sent, as for int writes; a failed device write is thrown to the caller.
        if (this.outputStream != null) {
            this.outputStream.write(charString.getBytes());
        }
        if (checkForAck) {
            // Gives up once maxloop passes 10, which is after 11 sleeps. With additionalDelay 0
            // that is about 1.1 s. With additionalDelay 50 it is 11 x 150 = 1650 ms.
            int maxloop = 0;
            while (getAckCounter() <= lastAckCount) {
                try {
                    Thread.sleep(100 + additionalDelay);
                    Thread.yield();
                } catch (InterruptedException ie) {
                }//should never happen!
                maxloop++;
                // getReceiveString holds everything received since it was last cleared. It only
                // maps to a known message when it is exactly a two-character code such as "07".
                if (maxloop > 10) {//no ACK on port even after about a second
                    if (!allowNoResponse) {
                        String message = getLabelPrinterErrorMessage(getReceiveString()) + "\n\nLast statement: \n" + charString;
                        System.err.print("ERROR: " + message);
                        throw new IOException("There is a problem with the Label Printer.\n\nReported error: " + message);
                    }
                    break;//doesn't want response anyway
                }
            }
            // Runs after a late ACK too, so an ACK that arrives after a timeout with
            // allowNoResponse set is cleared by the next successful wait, not carried over.
            resetAckCounter();
        }

        if (checkForHandshake) {
            int maxloop = 0;
            while (getHandshakeCounter() <= lastHandshakeCount) {
                try {
                    Thread.sleep(100 + additionalDelay);
                    Thread.yield();
                } catch (InterruptedException ie) {
                }//should never happen!
                maxloop++;
                if (maxloop > 10) {//no handshake on port even after about a second
                    if (!allowNoResponse) {
                        String message = getLabelPrinterErrorMessage(getReceiveString()) + "\n\nLast statement: \n" + charString;
                        System.err.print("ERROR: " + message);
                        throw new IOException("The label printer did not respond correctly.\n\nPlease try again.\n\n");
                    }
                    break;//doesn't want response anyway
                }
            }
            resetHandshakeCounter();
        }
        return this;
    }

    /**
     * write, writes the byte parameter passed as int value
     * @param charInt the character's to write expressed as an int
     * @return PoSCommPort
     * @throws IOException
     * @throws PortInUseException
     * @throws UnsupportedCommOperationException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(int charInt) throws IOException, UnsupportedCommOperationException, PortInUseException, AppAlreadyRunningException, TooManyListenersException {
        if (this.outputStream == null) {
            return this;
        }

        this.checkBufferOverrun(1);
        this.outputStream.write(charInt);
        // Prints a blank line on the console at each line feed so that logged output follows the
        // device's lines.
        if (charInt == EscPosConstants.LINE_FEED) {
            System.out.println("");
        }
        return this;
    }

    public PoSCommPort write(int[] charInt) throws IOException, PortInUseException, UnsupportedCommOperationException, AppAlreadyRunningException, TooManyListenersException {
        for (int i = 0; i < charInt.length; i++) {
            this.write(charInt[i]);
        }
        return this;
    }

    /**
     * Adds the bytes about to be sent to the running count and, once the count passes
     * OUTPUT_STREAM_BUFFER_SIZE, closes and reopens the port before they are written. Reopening
     * resets the count to 0, so the bytes that triggered it are not counted afterwards. With 595
     * already counted, a 10-byte write makes 605, which is over 600, so the port is reopened and
     * the 10 bytes go to the fresh port with the count back at 0.
     */
    private void checkBufferOverrun(int numBytesAboutToWrite) throws IOException, UnsupportedCommOperationException, TooManyListenersException, AppAlreadyRunningException, PortInUseException {
        charsWrittenCounter += numBytesAboutToWrite;
        if (charsWrittenCounter > OUTPUT_STREAM_BUFFER_SIZE) {
            this.close().openSerialPort();
        }
    }

    /**
     * write, writes the byte parameter passed as int value, numOccurances times 
     * @param charInt the character's to write expressed as an int 
     * @param numOccurances how many times to write the character
     * @return PoSCommPort
     * @throws IOException
     * @throws PortInUseException
     * @throws UnsupportedCommOperationException
     * @throws TooManyListenersException
     * @throws AppAlreadyRunningException 
     */
    public PoSCommPort write(int charInt, int numOccurances) throws IOException, PortInUseException, UnsupportedCommOperationException, AppAlreadyRunningException, TooManyListenersException {
        for (int i = 0; i < numOccurances; i++) {
            this.write(charInt);
        }
        return this;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    public void flush() throws IOException {
        if (this.outputStream != null) {
            this.outputStream.flush();
        }
    }

    public void sendBreak(int i) {
        commPort.sendBreak(i);
    }

    /**
     * Reopening first resets the byte count and drops anything still queued from the old streams.
     * The peripheral-select command then goes to a fresh port.
     */
    public void clear(int peripheralDevice) throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        this.close().openSerialPort();
        this.write(EscPosConstants.SET_PERIPHERAL_DEVICE).write(peripheralDevice);
    }

    public void feedAndClear(int peripheralDevice) throws PortInUseException, AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        // The feed is written before clear reopens the port, so it goes out on the old connection.
        this.write(EscPosConstants.PRINT_AND_PAPER_FEED);
        this.clear(peripheralDevice);
    }

    /**
     * @return the drawerOpen
     */
    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    /**
     * @param drawerOpen the drawerOpen to set
     */
    public void setDrawerOpen(boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
    }

    public void freezeTillDrawerCloses() throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, AppAlreadyRunningException, InterruptedException, RequestTimeoutException {
        if (!pm.getSystemOption().isCashDrawerOnly()) {
            // In this branch a drawer status byte of 0x00 means the drawer is open. The loop has
            // no sleep of its own and is paced by the 100 ms polling inside sendRequest, so a
            // RequestTimeoutException ends the wait.
            drawerOpen = (this.getStatusAsInt(/*Drawer Status*/REQUEST_TYPE_OUTSTANDING_DRAWER_KICKED, EscPosConstants.REQUEST_DRAWER_KICK_STATUS) == 0x00);
            while (drawerOpen) {
                Thread.yield();
                drawerOpen = (this.getStatusAsInt(/*Drawer Status*/REQUEST_TYPE_OUTSTANDING_DRAWER_KICKED, EscPosConstants.REQUEST_DRAWER_KICK_STATUS) == 0x00);
            }            //is equiv. to using do { ... }while(condition)
        } else {//poll the ring indicator until it has stayed off for about a second
            try {
                this.drawerOpen = true;//starting condition

                int closedCount = 0;
                // The drawer counts as closed only after the ring indicator has been off for 10
                // polls in a row, about 1 s. Any poll with RI on starts the count again.
                while (closedCount < 10) {
                    Thread.yield();
                    Thread.sleep(100);
                    if (!commPort.isRI()) {
                        closedCount++;
                    } else {
                        closedCount = 0;
                    }
                }
                this.drawerOpen = false;
            } finally {
                // Runs even when the sleep is interrupted, so bytes received while waiting never
                // reach the next reader.
                clearReceiveString();
            }
        }
    }

    public String getStatusAsBinaryString(int requestType, int[] command) throws RequestTimeoutException, TooManyListenersException, AppAlreadyRunningException, PortInUseException, UnsupportedCommOperationException, IOException {
        this.sendRequest(requestType, command);
        return receivedBinary;
    }

    public int getStatusAsInt(int requestType, int[] command) throws RequestTimeoutException, TooManyListenersException, AppAlreadyRunningException, PortInUseException, UnsupportedCommOperationException, IOException {
        this.sendRequest(requestType, command);
        return receivedByte;
    }

    /**
     * Sends the command and then polls every 100 ms, up to 30 times (about 3 s), until serialEvent
     * clears requestOutstanding. If a request of another type is already outstanding, nothing is
     * sent, the loop ends at once and the caller reads whatever byte was received last.
     */
    public void sendRequest(int requestType, int[] command) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException, RequestTimeoutException {
        int maxIterations = 30;
        requestStatus(requestType, command);
        int countIterations = 0;
        while (countIterations < maxIterations && requestOutstanding == requestType) { //i.e. wait till response received
            try {
                Thread.sleep(/*miliseconds*/100);
            } catch (InterruptedException ie) {
            }
            countIterations++;
            Thread.yield();
        }
        // Reaching the 30th iteration is treated as a timeout, even if the reply arrived during
        // the last sleep.
        if (countIterations == maxIterations) {
            requestOutstanding = REQUEST_TYPE_OUTSTANDING_NONE;
            throw new RequestTimeoutException();
        }
    }

    public boolean requestStatus(int requestType, int[] command) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, AppAlreadyRunningException {
        boolean requestAccepted = false;
        // Only one request can be outstanding at a time. A second request is refused, and false is
        // returned, until a byte arrives.
        if (requestOutstanding == REQUEST_TYPE_OUTSTANDING_NONE) {
            requestOutstanding = requestType;
            for (int i = 0; i < command.length; i++) {
                System.out.println("   command: " + command[i] + "    i: " + i);
            }
            System.out.println("sending command");
            this.write(command);
            System.out.println("sent command");

            requestAccepted = true;
        }
        return requestAccepted;
    }

    /**
     * @return the ackCounter
     */
    public int getAckCounter() {
        return ackCounter;
    }

    /**
     * resets the ackCounter to 0
     */
    public void resetAckCounter() {
        this.ackCounter = 0;
    }

    /**
     * @return the handshakeCounter
     */
    public int getHandshakeCounter() {
        return handshakeCounter;
    }

    /**
     * resets the handshakeCounter to 0
     */
    public void resetHandshakeCounter() {
        this.handshakeCounter = 0;
    }

    /**
     * @return the receivedBinary
     */
    public String getReceivedBinary() {
        return receivedBinary;
    }

    /**
     * @return the receivedByte
     */
    public int getReceivedByte() {
        return receivedByte;
    }

    public void clearReceiveString() {
        this.receiveString = "";
        somethingReceived = false;
    }

    /**
     * @return the receiveString
     */
    public String getReceiveString() {
        return receiveString;
    }

    /**
     * @return the somethingReceived
     */
    public boolean isSomethingReceived() {
        return somethingReceived;
    }

    /**
     * Opens the port for the given type as configured in the system options.
     */
    public static PoSCommPort claimSerialPort(PersistenceManager pm, String type) throws Exception {
        return new PoSCommPort(pm, type);
    }

    /**
     * prints the given rows as labels on a background thread
     * @param parentWindow
     * @param pm
     * @param labelFormatName
     * @param rows
     * @param numLabelsToPrint
     * @param startFrom
     * @param dateTo
     * @param topMargin
     * @param leftMargin
     * @param density
     * @throws Exception 
     */
    public static void printLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom, Timestamp dateTo, int topMargin, int leftMargin, int density) throws Exception {
        // An empty row list shows "Nothing to print." and starts no thread.
        if (rows.size() > 0) {
            Thread t = new PrintLabelThread(parentWindow, pm, true, labelFormatName, rows, numLabelsToPrint, startFrom, dateTo, topMargin, leftMargin, density);
            t.start();
        } else {
            ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print."));
        }
    }

    /**
     * Looks up a two-digit label printer status code. null or any other unknown string gives the
     * generic "cannot communicate" message.
     */
    public static String getLabelPrinterErrorMessage(String errorCode) {
        String errorMessage = "Cannot communicate with the label printer, please check.";
        HashMap errorTable = new HashMap();

        errorTable.put("00", "No Error");
        errorTable.put("01", "Syntax Error");
        errorTable.put("02", "Object Exceeded Label Border");
        errorTable.put("03", "Bar Code Data Length Error (e.g.: EAN-13 is a 12 or 13 digit only)");
        errorTable.put("04", "Insufficient Memory to Store Data");
        errorTable.put("05", "Memory Configuration Error");
        errorTable.put("06", "RS-232 Interface Error");
        errorTable.put("07", "Paper or Ribbon Empty");
        errorTable.put("08", "Duplicate Name: Form, Graphic or Soft Font");
        errorTable.put("09", "Name Not Found: Form, Graphic or Soft Font");
        errorTable.put("10", "Not in Data Entry Mode (See ? Command)");
        errorTable.put("11", "Print Head Up (Open)");
        errorTable.put("12", "Pause Mode or Paused in Peel mode");
        errorTable.put("50", "Printer Busy - Pro cessing Print Job");
        errorTable.put("80", "Undefined");
        errorTable.put("81", "Cutter Jammed or Not Installed");
        errorTable.put("82", "AutoSense or Sensor Failure");
        errorTable.put("83", "Illegal Interrupt occurred");
        errorTable.put("84", "Excessive Media Feeding");
        if (errorTable.containsKey(errorCode)) {
            errorMessage = "" + errorTable.get(errorCode);
        }

        return errorMessage;

    }

    /* Serial event handling methods
     *      ----------------------------
     */
    public void serialEvent(SerialPortEvent event) {
        System.out.println("    Serial Event: event.getEventType(): " + event.getEventType());
        if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            try {
                somethingReceived = true;
                receivedByte = inputStream.read();
                // XOFF (19) directly followed by XON (17) counts as one handshake.
                // lastReceivedByte only holds the previous byte, so the pair must arrive back to
                // back.
                if ((receivedByte == 17) && (lastReceivedByte == 19)) {
                    handshakeCounter++;
                }

                if (receivedByte == 6) //ack
                {
                    ackCounter++;
                }
                lastReceivedByte = receivedByte;

                // CR and LF are left out of receiveString, so a code sent as "07" followed by CR
                // LF is stored as "07".
                if (receivedByte != 13 && receivedByte != 10) {
                    receiveString += (char) receivedByte;
                }

                // Pads the byte to 8 binary digits for bit tests. 6 gives "110", padded to
                // "00000110".
                String binaryString = Integer.toBinaryString(receivedByte);
                if (binaryString.length() < 8) {//ensure the string has 8 characters to represent the byte
                    binaryString = "000000000".substring(0, (8 - binaryString.length())) + binaryString;
                }
                this.receivedBinary = binaryString;

                if (this.debugFileLabels != null) {
                    this.debugFileLabels.write("     Received: " + receiveString + '\r' + '\n');
                }
                System.out.println("    receiveString: >" + receiveString + "<     byte: " + receivedByte + " = " + receivedBinary);

                // Any byte received ends the outstanding request, so a status request's answer is
                // always the first byte that arrives after it, whatever its value.
                requestOutstanding = REQUEST_TYPE_OUTSTANDING_NONE;//success either way

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (event.getEventType() == SerialPortEvent.RI) {
            // a ring indicator change is taken as the drawer having closed
            somethingReceived = true;
            if (drawerOpen) {
                setDrawerOpen(false);
            }
        }
    }

    /*
     * Method below is used for testing purposes only, 
     * it opens and closes COM5
     */
    public static void main(String[] args) {
        PersistenceManager pm;
        PoSCommPort commPort;

        try {
            // false skips the configuration upgrade when creating the PersistenceManager for this
            // test.
            pm = new PersistenceManager(/*perform configuration upgrade*/false);

            System.out.println("10");
            commPort = new PoSCommPort();
            System.out.println("20");
            commPort.initialise(pm, "COM5", "me", SerialPort.PARITY_NONE, 9600, SerialPort.STOPBITS_1, SerialPort.DATABITS_8);
            System.out.println("30");
            commPort.close();
            System.out.println("40");
            System.out.println("50");
            System.out.println("60");
            System.out.println("70");
            System.out.println("80");
        } catch (SQLException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (Exception ex) {
        }


        System.out.println("End");
    }

    /**
     * listSerialPorts just lists the serial port and displays them to an 
     * alert message window.
     * 
     * @param args not used.
     * @throws Exception
     */
    public static void listSerialPorts(String[] args) throws Exception {
        String ports = "";
        String serialPorts = "";
        String errorMessage = "";

        try {
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier checkPortId = (CommPortIdentifier) portList.nextElement();
                ports += checkPortId.getName() + "  ";
                if (checkPortId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    serialPorts += checkPortId.getName() + "  ";
                }

            }
            errorMessage = "[no exceptions]";
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            throw e;
        } finally {
            // The dialog in finally is shown even when enumeration throws, so the exception
            // message is reported before it is rethrown.
            if ("".equals(serialPorts)) {
                serialPorts = "[no serial ports]";
            }

            String message = "Serial ports on this computer: " + serialPorts + "\n\n"
                    + "Reported exceptions during test: " + errorMessage + "\n\n";

            JOptionPane.showMessageDialog(null, message, "Intelligent Retail - java comms API test", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * @return the usePersistentPort
     */
    public boolean isUsePersistentPort() {
        return usePersistentPort;
    }

    /**
     * @param usePersistentPort the usePersistentPort to set
     */
    public void setUsePersistentPort(boolean usePersistentPort) {
        this.usePersistentPort = usePersistentPort;
    }
}
