/*
 * An AWT applet with a send button above a text area and a receive button below it. Each button's
 * listener calls one method that talks HTTP to a test servlet and writes the outcome to the text
 * area. sendObject posts a fixed string to a fixed local address, while getObject resolves its
 * path against the applet's code base and reads back one serialized String.
 */
package co.obvanex.model.website.test;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TestApplet extends Applet {

  Button send = new Button();
  Button receive = new Button();
  TextArea textarea = new TextArea();
  BorderLayout borderLayout1 = new BorderLayout();

  public void init() {
    send.setLabel("send");
    send.addActionListener(new Send_Listener());
    receive.setLabel("receive");
    receive.addActionListener(new Receive_Listener());
    this.setLayout(borderLayout1);
    this.add(send, BorderLayout.NORTH);
    this.add(textarea, BorderLayout.CENTER);
    this.add(receive, BorderLayout.SOUTH);
  }
  public void sendObject(){

	try {
	  // create the servlet connection
	  URL url = new URL("http", "localhost", 8080,
			  "/obvaNex/servlets/testservlet");
	  URLConnection servletConnection = url.openConnection();

	  // enable both input and output on the connection
	  servletConnection.setDoInput(true);
	  servletConnection.setDoOutput(true);

	  // Don't use a cached version of URL connection
	  servletConnection.setUseCaches(false);
	  servletConnection.setDefaultUseCaches(false);

	  // Specify the content type the servlet will receive
	  servletConnection.setRequestProperty ("Content-Type",
	    "application/octet-stream");

	  // send the object to the servlet
	  servletConnection.connect();

	  OutputStream outputToServlet = servletConnection.getOutputStream();
	  // The body is the text's bytes in the platform default encoding, written raw rather than
	  // through an ObjectOutputStream.
	  outputToServlet.write("Test string".getBytes());
	  outputToServlet.flush();
	  outputToServlet.close();

	  servletConnection.connect();
	  // Opening and closing the response stream makes the connection complete the POST and read
	  // the reply; the request may not reach the servlet without it.
	  servletConnection.getInputStream().close();

	  // object sent
	  System.out.println("applet has sent the object to the servlet\n");
	  textarea.append("applet has sent the object to the servlet\n");
	}
	catch(Exception e) {
	  textarea.append("EXCEPTION THROWN IN THE APPLET IN SENDOBJECT\n");
	  e.printStackTrace();
	}
  }

  public void getObject() {
	try {
	  // create the servlet connection
	  URL url = new URL(getCodeBase(), "/servlets/testservlet");
	  URLConnection servletConnection = url.openConnection();
	  servletConnection.setUseCaches(false);
	  servletConnection.setDefaultUseCaches(false);

	  // get the object from the server
	  java.io.ObjectInputStream inputFromServlet =
	    new java.io.ObjectInputStream(servletConnection.getInputStream());
	  String aString = (String)inputFromServlet.readObject();
	  textarea.append(aString + "\n");
	  textarea.append("aplet has received the object from the servlet\n");
	}
	catch (Exception e) {
	  // Uses setText rather than append, so any failure, including a reply that is not a String,
	  // clears earlier messages.
	  textarea.setText("EXCEPTION THROWN IN THE APPLET IN GETOBJECT\n");
	}
  }

  class Send_Listener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
	  sendObject();
	}
  }

  class Receive_Listener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
	  getObject();
	}
  }
}
