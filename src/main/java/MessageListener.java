/** Receives every message from the server, on the game loop thread. */
public interface MessageListener {
	void onMessage(ActionSender msg);
}
