/*
 * Stands in for a servlet request by wrapping a dynamic proxy that answers every
 * HttpServletRequest call with a default. Parameters and attributes live in two tables that the
 * overrides below read and write. Any call not overridden here passes through the wrapper to the
 * proxy.
 */
package co.obvanex.model.website.test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made in code, for running page controllers without a servlet container (see
 * WebSiteTestHarness). It holds parameters and attributes; everything else answers null, 0 or
 * false.
 */
public class HttpServletRequestDummy extends HttpServletRequestWrapper {

	private final Hashtable<String, String[]> parameters = new Hashtable<String, String[]>();
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	public HttpServletRequestDummy() {
		super((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequestDummy.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> {
					// The default depends on the return type. A proxy that returns null for a
					// primitive return type throws, so boolean, int and long methods get a zero
					// value and every other method gets null.
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return Boolean.FALSE;
					if (type == int.class) return 0;
					if (type == long.class) return 0L;
					return null;
				}));
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// With several values for a name, only the first is returned.
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters.keys();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	@Override
	public void setAttribute(String name, Object value) {
		// Hashtable rejects null, so a null name or value throws NullPointerException here instead
		// of storing or removing anything.
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
