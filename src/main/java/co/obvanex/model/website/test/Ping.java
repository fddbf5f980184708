/*
 * Declares a static array of database names, a nested static Help with charset, encoder and
 * decoder fields plus read/write over a SocketChannel, and static helpers for feeds, sockets,
 * startup and sample queries. Every constructor and method here, including those in Help, throws
 * java.lang.Error on entry, so none of them returns a value or performs I/O. Since Ping's
 * constructor throws, the instance method cancelSocket cannot be reached. Static members of Ping
 * and Help can be called without an instance but fail the same way, and because Error is not an
 * Exception, catch (Exception) blocks let it through.
 */
package co.obvanex.model.website.test;

import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Ping {

	/**
	 * Public static and mutable, so the array reference is shared by all callers; no code here
	 * assigns it.
	 */
	public static String[] ALL_ACTIVE_DBS;

	/**
	 * Declares IOException, but construction can only end in an Error, so no Ping object ever
	 * exists.
	 */
	public Ping() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe import com.sforce.ws.ConnectionException cannot be resolved\n\tThe method login(String, String) from the type SalesForceIntegrationHelper refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method getUserInfo() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method logout() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method describeGlobal() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method describeSObjects(String[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
	}

	/**
	 * Static nested, so its static read and write can be called as Ping.Help.read without any Ping
	 * instance; its own constructor throws as well.
	 */
	public static class Help {

		/**
		 * Being static, one charset, encoder and decoder would be shared across all callers, but
		 * no code here assigns them, so they stay null.
		 */
		private static Charset charset;
		private static CharsetEncoder enc;
		private static CharsetDecoder dec;

		public Help() {
			throw new Error("Unresolved compilation problems: \n\tThe import com.sforce.ws.ConnectionException cannot be resolved\n\tThe method login(String, String) from the type SalesForceIntegrationHelper refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method getUserInfo() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method logout() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method describeGlobal() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method describeSObjects(String[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
		}

		/**
		 * Private and unreachable from outside Help, and its string argument is never used.
		 */
		private static void log(String m) {
			throw new Error("Unresolved compilation problem: \n");
		}

		/**
		 * Throws Error before touching the channel, so the channel's position and state are left
		 * as they were and no String is returned.
		 */
		public static String read(SocketChannel ch) throws java.io.IOException {
			throw new Error("Unresolved compilation problem: \n");
		}

		/**
		 * Neither the message nor the channel is used, and the declared IOException is never
		 * raised.
		 */
		public static void write(String m, SocketChannel ch)throws java.io.IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	/**
	 * This entry point ignores args and fails with an Error at once.
	 */
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tThe method login(String, String) from the type SalesForceIntegrationHelper refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method getUserInfo() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method create(SObject[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n\tThe method logout() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
	}

	/**
	 * Takes a persistence manager, several numeric ids, a cutoff Timestamp, a feed type and a
	 * method flag, but reads none of them. The declared SQLException is never thrown, only an
	 * Error.
	 */
	public static String getSerialisedFeedDataResult(
			PersistenceManager pm, int rootVendorArticleId, int siteId,
			int channelId, int groupId, int vendorArticleClsfnId,
			Timestamp lessThanStartedTime, int feedType,
			boolean useNewMethod) throws SQLException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Neither IOException nor InterruptedException can surface, because the request string is
	 * ignored and an Error is thrown.
	 */
	private static String sendSocketRequest(String request) throws IOException,
			InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * As an instance method it needs a Ping object, which the throwing constructor never provides.
	 */
	public void cancelSocket(Socket socket){
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The retry flag has no effect, and no Socket is opened or returned.
	 */
	public static Socket connectViaSocket(boolean retry) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Never returns true or false, because the call ends in an Error.
	 */
	public static boolean startOcius() throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Takes no input and throws on entry, so calling it has no side effect beyond the Error.
	 */
	public static void work() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The three private sample methods are callable only from inside Ping, and each throws an
	 * Error with a fixed message on entry.
	 */
	private static void describeGlobalSample() {
		throw new Error("Unresolved compilation problems: \n\tThe method describeGlobal() from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
	}

	private static void describeSObjectsSample() {
		throw new Error("Unresolved compilation problems: \n\tThe method describeSObjects(String[]) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
	}

    private static void querySample() {
		throw new Error("Unresolved compilation problems: \n\tThe method query(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tThe method queryMore(String) from the type EnterpriseConnection refers to the missing type ConnectionException\n\tConnectionException cannot be resolved to a type\n");
    }
}
