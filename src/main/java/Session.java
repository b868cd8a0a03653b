import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one connection to the game server. Frames both ways are: byte type, int length, length
 * bytes. One reader thread turns each incoming frame into an ActionSender and posts it to the game
 * loop thread, which hands it to every registered listener.
 */
public final class Session implements Runnable {
	private static Session instance;
	// Listeners outlive a session, so they are registered once for the whole run.
	static Vector listeners = new Vector();

	private StreamConnection conn;
	private DataInputStream in;
	DataOutputStream out;

	/**
	 * The open session. When none is open a new one is connected; if that fails the session
	 * returned is not connected (out is null) and is not kept.
	 */
	public static synchronized Session getInstance() {
		if (instance == null) {
			String host = null;
			if (Game.instance != null) host = Game.instance.getAppProperty("server");
			if (host == null) host = System.getProperty("server");
			if (host == null) host = "localhost:5555";
			Session s = new Session();
			try {
				s.conn = (StreamConnection)Connector.open("socket://" + host);
				s.in = s.conn.openDataInputStream();
				s.out = s.conn.openDataOutputStream();
				instance = s;
				new Thread(s).start();
			} catch (IOException e) {
				s.out = null;
				return s;
			}
		}
		return instance;
	}

	public static void addListener(MessageListener l) {
		listeners.addElement(l);
	}

	/** Writes one frame; without an open session the request is dropped. */
	static void send(int type, byte[] body) {
		Session s = instance;
		if (s == null) return;
		try {
			synchronized (s) {
				s.out.writeByte(type);
				s.out.writeInt(body.length);
				s.out.write(body);
				s.out.flush();
			}
		} catch (IOException e) {
			s.close();
		}
	}

	public void close() {
		synchronized (Session.class) {
			if (instance == this) instance = null;
		}
		if (out == null) return;
		try {
			out.close();
			in.close();
			conn.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		try {
			while (true) {
				int type = in.readByte() & 0xFF;
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				Display.post(new ActionSender(type, body));
			}
		} catch (Exception e) {
			// A connection that breaks while still current is reported as message type 0.
			if (instance == this) {
				close();
				Display.post(new ActionSender(0, new byte[0]));
			}
		}
	}
}
