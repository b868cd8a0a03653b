import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The plots of the farm on screen, 16 to a page and three pages at most. Plots 0 to tileCount - 1
 * exist and are owned; slot tileCount is where the home farm offers land.
 */
public final class FarmMap {
	public int pageSize = 16;

	public boolean homeFarm;

	public int tileCount;

	public boolean[] owned = new boolean[48];

	private Vector plots = new Vector();

	public Plot plotAt(int n) {
		return (Plot) plots.elementAt(n);
	}

	public void addPlot(Plot plot) {
		plots.addElement(plot);
	}

	/**
	 * Writes the record store "farm": home flag, tileCount, then plotId, plantId and phase of each
	 * plot. A failed write is ignored.
	 */
	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(homeFarm);
			out.writeInt(tileCount);
			for (int n = 0; n < tileCount; n++) {
				Plot plot = plotAt(n);
				out.writeInt(plot.plotId);
				out.writeInt(plot.plantId);
				out.writeInt(plot.phase);
			}
			Storage.writeData("farm", bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
