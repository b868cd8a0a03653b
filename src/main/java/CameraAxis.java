/**
 * One scroll axis of a map. offset is the scroll position used for drawing (screen = world -
 * offset); update() eases it toward target once a frame.
 */
public final class CameraAxis {
	public int offset;
	public int target;

	public void update() {
		int d = target - offset;
		// A quarter of the distance each frame, and the last few pixels at once.
		offset += (d > 3 || d < -3) ? d / 4 : d;
	}
}
