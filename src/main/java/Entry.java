/**
 * A row of a friend, ranking or farm-shop list, drawn by EntryItem. kind picks the row style.
 */
public class Entry extends Board {
	public byte kind;
}
