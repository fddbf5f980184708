/*
 * Defines a servlet that exchanges Java-serialized strings with an applet. GET copies up to 30
 * bytes of the request body into test.txt, then writes those bytes back as a serialized String.
 * POST reads one serialized String and stores it in the session under "ID". PUT keeps
 * HttpServlet's default handling and only logs.
 */
package co.obvanex.model.website.test;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet1 extends HttpServlet {
	@Override
	protected void doPut(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// HttpServlet's default doPut sends an error response, so every PUT is refused before
		// "put" is logged.
		super.doPut(httpServletRequest, httpServletResponse);
		System.out.println("put");

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		try
		{
			System.out.println("doGet start");

			if(response.getOutputStream() != null)
			{

				{
					// Opening with append false empties test.txt in the working directory and
					// writes the prefix; the second writer below reopens it in append mode.
					FileWriter fw = new FileWriter("test.txt",false);
					fw.write("Test: ");
					fw.flush();
					fw.close();

					InputStream is = request.getInputStream();
					// Only one read into a 30-byte buffer is made, so at most 30 bytes are kept
					// and a slow body may yield fewer.
					byte[] b = new byte[30];
					int n;
					fw = new FileWriter("test.txt",true);
					try
					{
						// read returns -1 at end of stream; clamping to 0 turns an empty body into
						// an empty string instead of an exception from the String constructor.
						n = Math.max(is.read(b), 0);
						fw.write(new String(b, 0, n));
						fw.flush();
					}
					finally
					{
						fw.close();
					}
					// The reply is Java object serialization, so the client must read it with an
					// ObjectInputStream, not as text.
					ObjectOutputStream outputToApplet = new ObjectOutputStream(response.getOutputStream());
					outputToApplet.writeObject(new String(b, 0, n));
					outputToApplet.flush();
					System.out.println("object send to applet:" + new String(b, 0, n) + "\n");

				}

			}
			else
			{
				System.out.println("nothing to do");
			}
		}
		catch(IOException ioe)
		{
			System.out.println("EXCEPTION IN doGet\n");
			throw ioe;
		}


	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try
		{
			System.out.println("doPost start");

			ObjectInputStream inputFromApplet = new ObjectInputStream(request.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Any class descriptor other than String is refused before its class is
					// resolved, so the stream can only yield strings.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in applet stream");
					}
					return super.resolveClass(desc);
				}
			};

			// The session attribute "ID" is overwritten on each successful POST.
			String aString = (String) inputFromApplet.readObject();
			request.getSession().setAttribute("ID", aString);

			inputFromApplet.close();
			System.out.println("object received from applet:" + aString + "\n");
		}
		catch(Exception ioe)
		{
			System.out.println("EXCEPTION IN doPost\n");
			// Every failure, including a refused class or a failed cast, is rethrown wrapped in
			// ServletException.
			throw new ServletException(ioe);
		}
	}

}
