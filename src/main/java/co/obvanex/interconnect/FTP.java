package co.obvanex.interconnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP session used by the interconnect (database resync downloads) and the upgrade utility
 * (build downloads), over commons-net. Transfers are binary and passive; the listener hears of
 * connects and disconnects.
 */
public class FTP {

	FTPClient client = new FTPClient();
	FTPListener listener;

	public FTP(FTPListener listener) {
		this.listener = listener;
	}

	/** The host name may end in ":port" for a server on another port than 21. */
	public void connect(String hostname) throws IOException {
		if (hostname.matches(".*:[0-9]+"))
			client.connect(hostname.substring(0, hostname.lastIndexOf(':')), Integer.parseInt(hostname.substring(hostname.lastIndexOf(':') + 1)));
		else
			client.connect(hostname);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException("FTP server " + hostname + " refused the connection: " + client.getReplyString());
		}
		if (listener != null) listener.connected();
	}

	public void login(String userName, String password) throws IOException {
		if (!client.login(userName, password)) {
			throw new IOException("FTP login failed for " + userName + ": " + client.getReplyString());
		}
		client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
	}

	public void cd(String remoteDir) throws IOException {
		if (!client.changeWorkingDirectory(remoteDir)) {
			throw new IOException("FTP cannot change directory to " + remoteDir + ": " + client.getReplyString());
		}
	}

	/** Names of the entries in the current remote directory. */
	public List dir() throws IOException {
		List<String> names = new ArrayList<String>();
		for (FTPFile file : listFiles()) {
			names.add(file.getName());
		}
		return names;
	}

	/** Full listing lines (permissions, size, date, name) of the current remote directory. */
	public List longDir() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (FTPFile file : listFiles()) {
			lines.add(file.getRawListing());
		}
		return lines;
	}

	public void get(String remoteFile, String localFile, boolean resume) throws IOException {
		get(remoteFile, localFile, resume, false);
	}

	/**
	 * Downloads remoteFile to localFile. With resume set the transfer continues from the size of
	 * an existing local file; with verify set the local size must equal the remote size.
	 */
	public void get(String remoteFile, String localFile, boolean resume, boolean verify) throws IOException {
		File local = new File(localFile);
		long offset = resume && local.exists() ? local.length() : 0;
		client.setRestartOffset(offset);
		OutputStream out = new FileOutputStream(local, offset > 0);
		try {
			if (!client.retrieveFile(remoteFile, out)) {
				throw new IOException("FTP cannot download " + remoteFile + ": " + client.getReplyString());
			}
		} finally {
			out.close();
		}
		if (verify) {
			long remoteSize = -1;
			for (FTPFile file : listFiles()) {
				if (file.getName().equals(remoteFile)) remoteSize = file.getSize();
			}
			if (remoteSize != local.length()) {
				throw new IOException("FTP verification failed for " + remoteFile + ": remote size " + remoteSize + ", local size " + local.length());
			}
		}
	}

	public void rename(String from, String to) throws IOException {
		if (!client.rename(from, to)) {
			throw new IOException("FTP cannot rename " + from + " to " + to + ": " + client.getReplyString());
		}
	}

	public void disconnect() {
		try {
			if (client.isConnected()) {
				try {
					client.logout();
				} finally {
					client.disconnect();
				}
			}
		} catch (IOException e) {
			// the session is gone either way
		}
		if (listener != null) listener.disconnected();
	}

	private FTPFile[] listFiles() throws IOException {
		FTPFile[] files = client.listFiles();
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			throw new IOException("FTP cannot list the directory: " + client.getReplyString());
		}
		return files;
	}
}
