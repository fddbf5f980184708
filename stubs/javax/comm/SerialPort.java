/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API, which no registry serves. A
 * simulated port: written bytes are appended to <comm.dir>/<PORT>.out and the scripted device in
 * <comm.dir>/<PORT>.replies answers them (see CommPortIdentifier for the settings and the script).
 */
package javax.comm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.TooManyListenersException;

/**
 * A concrete, simulated port where javax.comm's SerialPort is abstract and backed by a driver:
 * each byte written through the output stream is appended to the .out file, and the last 64 bytes
 * sent are matched against every trigger from the .replies script. A matching rule hands out its
 * replies in turn and then repeats its last one. After 10 ms the single device thread puts the
 * reply bytes on the input stream, or raises the ring indicator for the given ms, and fires
 * DATA_AVAILABLE or RI events if they were enabled. Reads block until bytes arrive and give -1
 * once the port is closed.
 */
public class SerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final CommPortIdentifier id;
	private final FileOutputStream file;
	private final List<byte[]> triggers = new ArrayList<byte[]>();
	private final List<String[]> replies = new ArrayList<String[]>();
	private final List<Integer> nextReply = new ArrayList<Integer>();
	private byte[] tail = new byte[0];
	private final LinkedList<Integer> input = new LinkedList<Integer>();
	/** Answers in the order the device received the commands, on its own thread. */
	private final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "serial device");
			t.setDaemon(true);
			return t;
		}
	});
	private SerialPortEventListener listener;
	private boolean notifyData, notifyRI, ri, closed;
	private int baudRate = 9600, dataBits = DATABITS_8, stopBits = STOPBITS_1, parity = PARITY_NONE;

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			send(b);
		}
	};

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			synchronized (input) {
				while (input.isEmpty() && !closed) {
					try {
						input.wait();
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				return input.isEmpty() ? -1 : input.removeFirst();
			}
		}

		@Override
		public int available() {
			synchronized (input) {
				return input.size();
			}
		}
	};

	SerialPort(CommPortIdentifier id) {
		this.id = id;
		File dir = new File(System.getProperty("comm.dir", "comm"));
		dir.mkdirs();
		try {
			file = new FileOutputStream(new File(dir, id.getName() + ".out"), true);
			File script = new File(dir, id.getName() + ".replies");
			if (script.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(script));
				try {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						String[] rule = line.replaceAll("#.*", "").split("=");
						if (rule.length == 2 && rule[0].trim().length() > 0) {
							triggers.add(hex(rule[0]));
							replies.add(rule[1].split("\\|"));
							nextReply.add(0);
						}
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] hex(String bytes) {
		String[] tokens = bytes.trim().split("\\s+");
		byte[] result = new byte[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			result[i] = (byte) Integer.parseInt(tokens[i], 16);
		}
		return result;
	}

	/** The device receives one byte: it is logged, and a rule whose bytes it completes answers. */
	private synchronized void send(int b) throws IOException {
		if (closed) {
			throw new IOException("Port " + id.getName() + " is closed");
		}
		file.write(b);
		byte[] longer = Arrays.copyOf(tail, tail.length + 1);
		longer[tail.length] = (byte) b;
		tail = longer.length > 64 ? Arrays.copyOfRange(longer, 1, longer.length) : longer;
		for (int i = 0; i < triggers.size(); i++) {
			byte[] trigger = triggers.get(i);
			if (tail.length >= trigger.length && Arrays.equals(trigger, Arrays.copyOfRange(tail, tail.length - trigger.length, tail.length))) {
				String[] answers = replies.get(i);
				int n = nextReply.get(i);
				nextReply.set(i, Math.min(n + 1, answers.length - 1));
				reply(answers[n].trim());
			}
		}
	}

	private void reply(final String answer) {
		device.schedule(new Runnable() {
			@Override
			public void run() {
				String[] tokens = answer.split("\\s+");
				for (int i = 0; i < tokens.length; i++) {
					if (tokens[i].equals("RI")) {
						final int millis = Integer.parseInt(tokens[++i]);
						ring(true);
						device.schedule(new Runnable() {
							@Override
							public void run() {
								ring(false);
							}
						}, millis, TimeUnit.MILLISECONDS);
					} else if (tokens[i].length() > 0) {
						synchronized (input) {
							input.add(Integer.parseInt(tokens[i], 16));
							input.notifyAll();
						}
						if (notifyData) {
							fire(SerialPortEvent.DATA_AVAILABLE);
						}
					}
				}
			}
		}, 10, TimeUnit.MILLISECONDS);
	}

	private void ring(boolean on) {
		ri = on;
		if (notifyRI) {
			fire(SerialPortEvent.RI);
		}
	}

	private void fire(int type) {
		SerialPortEventListener l = listener;
		if (l != null) {
			l.serialEvent(new SerialPortEvent(this, type));
		}
	}

	public OutputStream getOutputStream() throws IOException {
		return out;
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4) {
			throw new UnsupportedCommOperationException("Unsupported parameters: " + baudRate + " " + dataBits + " " + stopBits + " " + parity);
		}
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setOutputBufferSize(int size) {
		// the simulated device takes every byte at once
	}

	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}

	public void removeEventListener() {
		listener = null;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	public void notifyOnRingIndicator(boolean enable) {
		notifyRI = enable;
	}

	// The simulated device raises only data and ring indicator events.
	public void notifyOnBreakInterrupt(boolean enable) {
	}

	public void notifyOnCarrierDetect(boolean enable) {
	}

	public void notifyOnCTS(boolean enable) {
	}

	public void notifyOnDSR(boolean enable) {
	}

	public void notifyOnFramingError(boolean enable) {
	}

	public void notifyOnOutputEmpty(boolean enable) {
	}

	public void notifyOnOverrunError(boolean enable) {
	}

	public void notifyOnParityError(boolean enable) {
	}

	public boolean isRI() {
		return ri;
	}

	/** Holds the line in break for the given ms; no bytes are sent. */
	public void sendBreak(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public synchronized void close() {
		if (!closed) {
			closed = true;
			device.shutdownNow();
			listener = null;
			try {
				file.close();
			} catch (IOException e) {
			}
			synchronized (input) {
				input.notifyAll();
			}
			id.release();
		}
	}
}
