/**
 * BillingService STANDS IN FOR THE OPERATOR'S BILLING (the mGold purchase at the ATM). It keeps a
 * log of every charge it was asked for and answers "unpaid" to all of them.
 */
public class BillingService {
	/** Every charge asked for, as "name:amount" (for tests). */
	public static final java.util.List<String> asked = new java.util.ArrayList<String>();

	/** True when the player paid; the stand-in never takes a payment. */
	public static synchronized boolean charge(String player, int amount) {
		asked.add(player + ":" + amount);
		return false;
	}
}
