import java.util.Vector;

/**
 * The Buildings on a map (MapCanvas.actors).
 */
public final class ActorList {
	private Vector items = new Vector();

	/** A building already in the list is not added twice. */
	public void add(Building b) {
		if (b != null && !items.contains(b)) items.addElement(b);
	}

	public void remove(Building b) {
		items.removeElement(b);
	}

	public Building get(int index) {
		return (Building) items.elementAt(index);
	}

	public int size() {
		return items.size();
	}

	public Building findById(int id) {
		for (int i = 0; i < items.size(); i++) {
			Building b = (Building) items.elementAt(i);
			if (b.id == id) return b;
		}
		return null;
	}

	public void clear() {
		items.removeAllElements();
	}
}
