import javax.microedition.lcdui.Image;

/**
 * A pack such as "/common.dat" is the folder "/common" of numbered PNG entries.
 */
public final class ImageLoader {
    private static String folder = "";

    public static void open(String pack) {
        folder = folderOf(pack);
    }

    static String folderOf(String pack) {
        int dot = pack.lastIndexOf('.');
        return dot > 0 ? pack.substring(0, dot) : pack;
    }

    /**
     * Entry i of the open pack, or null when the pack has no such entry.
     */
    public static Image loadImage(int i) {
        try {
            return Image.createImage(folder + "/" + i + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static Image load(String pack, int i) {
        open(pack);
        return loadImage(i);
    }
}
