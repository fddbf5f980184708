/*
 * Stand-in for a JavaPOS device service (see DeviceServiceFactory): one device as seen by one
 * control. It keeps the device's state (claim, enable, properties, drawer) and appends every call
 * that is not a property read to the device's transcript file, e.g.
 *   printNormal(2, "\x1b|cAThank you\x0a")
 */
package jpos.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Unlike a maker's device service, it drives no hardware. The proxy sends every call of the
 * service interface here. Getters read a property map shared by all services of the same logical
 * name, with unset values reading as 0, false or "". Every other call is only checked against
 * claim and enable, then appended to the transcript. Claims are exclusive only among services in
 * this JVM, and getState reports only IDLE or CLOSED. The version comes from the service class
 * name: POSPrinterService114 keeps 114, drops the leading 1, and gives 1000000 + 1000 × 14 =
 * 1014000.
 */
class DeviceService implements InvocationHandler {

	/** The properties of each device by logical name; a device keeps them across opens. */
	private static final Map<String, Map<String, Object>> devices = new HashMap<String, Map<String, Object>>();
	/** The service that holds each device's claim. */
	private static final Map<String, DeviceService> claims = new HashMap<String, DeviceService>();

	private final String name;
	private final int version;
	private final Map<String, Object> props;
	private boolean open, enabled;

	DeviceService(String name, JposEntry entry, Class<?> service) {
		this.name = name;
		String digits = service.getSimpleName().replaceAll("\\D", "");
		version = 1000000 + 1000 * Integer.parseInt(digits.substring(1));
		synchronized (devices) {
			if (!devices.containsKey(name)) {
				Map<String, Object> initial = new HashMap<String, Object>();
				for (Enumeration<?> e = entry.getPropertyNames(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					initial.put(key, entry.getPropertyValue(key));
				}
				devices.put(name, initial);
			}
			props = devices.get(name);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String m = method.getName();
		Class<?> type = method.getReturnType();
		if (method.getDeclaringClass() == Object.class) {
			return m.equals("equals") ? proxy == args[0] : m.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "DeviceService " + name;
		}
		if (m.equals("deleteInstance")) {
			return null;
		} else if (m.equals("getClaimed")) {
			return holdsClaim();
		} else if (m.equals("getDeviceEnabled")) {
			return enabled;
		} else if (m.equals("getDeviceServiceVersion")) {
			return version;
		} else if (m.equals("getState")) {
			return open ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED;
		} else if (m.equals("getDrawerOpened")) {
			return drawerOpened();
		} else if (m.startsWith("get") && args == null) {
			return value(props.get(m.substring(3)), type);
		}
		if (m.equals("open")) {
			open = true;
		} else if (m.equals("close")) {
			release();
			open = false;
		} else if (m.equals("claim")) {
			claim((Integer) args[0]);
		} else if (m.equals("release")) {
			checkClaimed();
			release();
		} else if (m.equals("setDeviceEnabled")) {
			checkClaimed();
			enabled = (Boolean) args[0];
		} else if (m.startsWith("set") && args != null && args.length == 1) {
			props.put(m.substring(3), args[0]);
		} else {
			// an operation on the device: print, cut, open the drawer ...
			checkClaimed();
			if (!enabled) {
				throw new JposException(JposConst.JPOS_E_DISABLED, name + " is not enabled");
			}
			if (m.equals("openDrawer")) {
				props.put("DrawerOpenedAt", System.currentTimeMillis());
			} else if (m.equals("waitForDrawerClose")) {
				while (drawerOpened()) {
					Thread.sleep(50);
				}
			}
		}
		record(m, args);
		return value(null, type);
	}

	private void claim(int timeout) throws JposException, InterruptedException {
		synchronized (claims) {
			long end = System.currentTimeMillis() + timeout;
			while (claims.get(name) != null && claims.get(name) != this) {
				long left = end - System.currentTimeMillis();
				if (timeout != JposConst.JPOS_FOREVER && left <= 0) {
					throw new JposException(timeout == 0 ? JposConst.JPOS_E_CLAIMED : JposConst.JPOS_E_TIMEOUT, name + " is claimed by another control");
				}
				claims.wait(timeout == JposConst.JPOS_FOREVER ? 0 : left);
			}
			claims.put(name, this);
		}
	}

	private void release() {
		synchronized (claims) {
			if (claims.get(name) == this) {
				claims.remove(name);
				claims.notifyAll();
			}
		}
		enabled = false;
	}

	private boolean holdsClaim() {
		synchronized (claims) {
			return claims.get(name) == this;
		}
	}

	private void checkClaimed() throws JposException {
		if (!holdsClaim()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, name + " is not claimed");
		}
	}

	private boolean drawerOpened() {
		synchronized (props) {
			Object openedAt = props.get("DrawerOpenedAt");
			Object closeAfter = props.get("DrawerCloseAfterMs");
			if (openedAt != null && closeAfter != null && System.currentTimeMillis() - (Long) openedAt >= Long.parseLong(closeAfter.toString())) {
				props.remove("DrawerOpenedAt");
				openedAt = null;
			}
			return openedAt != null;
		}
	}

	/** A property value as the getter's type; an unset one reads as 0, false or "". */
	private static Object value(Object v, Class<?> type) {
		String s = v == null ? "" : v.toString().trim();
		if (type == int.class) {
			return s.length() == 0 ? 0 : Integer.parseInt(s);
		} else if (type == long.class) {
			return s.length() == 0 ? 0L : Long.parseLong(s);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(s);
		} else if (type == String.class) {
			return s;
		}
		return v;
	}

	private void record(String method, Object[] args) throws IOException {
		StringBuilder line = new StringBuilder(method).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof String) {
				line.append('"');
				for (char c : ((String) args[i]).toCharArray()) {
					line.append(c < 0x20 || c == 0x7f ? String.format("\\x%02x", (int) c) : c == '\\' ? "\\\\" : String.valueOf(c));
				}
				line.append('"');
			} else if (args[i] instanceof Number || args[i] instanceof Boolean) {
				line.append(args[i]);
			} else {
				continue;
			}
			line.append(i < args.length - 1 ? ", " : "");
		}
		Object file = props.get("transcript");
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(file == null ? name + ".txt" : file.toString()), true), "UTF-8");
		try {
			out.write(line.toString().replaceAll(", $", "") + ")\n");
		} finally {
			out.close();
		}
	}
}
