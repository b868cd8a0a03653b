/*
 * Keeps the game's images in static fields and caches, and fetches those it lacks. Images in the
 * five id tables are requested through ActionSender on the first getCachedImage miss, and
 * storeImage files them and clears the pending mark when data arrives. Icons come from the memory
 * cache, then from a Storage record, and only then from a server request; saveIcon caches and
 * persists the data that comes back. Bundled images are read by number through ImageLoader.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static String dataPath = "/vfarm.dat";
    public static Image witheredPlantImage;
    public static Image seedImage;
    public static Image overlayImage;
    public static Image buttonImage;
    /**
     * Slot i holds the images for tableIdx i + 1, because callers pass tableIdx from 1 to 5.
     */
    private static Hashtable[] imageTables = new Hashtable[5];
    private static Hashtable iconCache = new Hashtable();
    /**
     * Per table, the ids already requested but not yet stored, so that each miss sends only one
     * request.
     */
    private static Vector[] pendingLists = new Vector[5];
    private static Vector pendingIds = new Vector();
    public static Image[] homeToolIcons;
    public static Image[] visitorToolIcons;
    public static Image toolBarImage;
    public static Image[] smallIcons;
    
    static {
        for (int i = 0; i < 5; i++) {
            imageTables[i] = new Hashtable();
            pendingLists[i] = new Vector();
        }
        homeToolIcons = new Image[6];
        visitorToolIcons = new Image[5];
        smallIcons = new Image[3];
    }

    public static void loadImages() {
        toolBarImage = ImageLoader.loadImage(27);
        homeToolIcons[0] = ImageLoader.loadImage(31);
        homeToolIcons[1] = ImageLoader.loadImage(35);
        homeToolIcons[2] = ImageLoader.loadImage(33);
        homeToolIcons[3] = ImageLoader.loadImage(34);
        homeToolIcons[4] = ImageLoader.loadImage(30);
        visitorToolIcons[0] = ImageLoader.loadImage(29);
        visitorToolIcons[1] = ImageLoader.loadImage(28);
        // Visitor slots 2 and 3 reuse the Image objects in home slots 2 and 3, so those home slots
        // must be loaded first.
        visitorToolIcons[2] = homeToolIcons[2];
        visitorToolIcons[3] = homeToolIcons[3];
        visitorToolIcons[4] = ImageLoader.loadImage(32);
    }

    public static void loadResources() {
        // Must run before the loadImage calls below.
        ImageLoader.open(ImageCache.dataPath);
        buttonImage = ImageLoader.loadImage(38);
        witheredPlantImage = ImageLoader.loadImage(22);
        seedImage = ImageLoader.loadImage(23);
    }

    /**
     * Only these four references are dropped. The id tables and the icon cache keep their images.
     */
    public static void releaseImages() {
        buttonImage = null;
        witheredPlantImage = null;
        seedImage = null;
        overlayImage = null;
    }

    /**
     * Icons, placeholders included, are read from storage or requested again on their next use.
     */
    public static void clearCache() {
        pendingIds.removeAllElements();
        iconCache.clear();
    }

    /**
     * Clearing the pending lists too lets ids that were requested but never arrived be requested
     * again.
     */
    public static void clearTables() {
        for (int i = 0; i < imageTables.length; i++) {
            imageTables[i].clear();
        }
        for (int i = 0; i < pendingLists.length; i++) {
            pendingLists[i].removeAllElements();
        }
    }

    private static boolean containsId(Vector list, Integer id) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Integer element = (Integer) list.elementAt(i);
            if (element.intValue() == id.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored image, or null while it is missing. Only the first miss for an id sends a
     * request and marks it pending, until storeImage or clearTables runs. A tableIdx outside 1 to
     * 5 indexes outside the arrays.
     */
    public static Image getCachedImage(int id, int tableIdx) {
        Integer key = new Integer(id);
        if (imageTables[tableIdx - 1].containsKey(key)) {
            return (Image) imageTables[tableIdx - 1].get(key);
        }
        if (containsId(pendingLists[tableIdx - 1], key)) {
            return null;
        }
        if (!pendingLists[tableIdx - 1].contains(key)) {
            ActionSender.requestImage(id, tableIdx);
            pendingLists[tableIdx - 1].addElement(key);
        }
        return null;
    }

    public static void storeImage(int id, byte tableIdx, byte[] data) {
        // Image.createImage throws on data it cannot decode, so nothing is stored and the id stays
        // pending.
        Image img = Image.createImage(data, 0, data.length);
        if (img != null) {
            Integer key = new Integer(id);
            imageTables[tableIdx - 1].put(key, img);
            pendingLists[tableIdx - 1].removeElement(key);
        }
    }

    public static Image loadIcon(int id) {
        Integer key = new Integer(id);
        Image img = (Image) iconCache.get(key);
        if (img == null) {
            // The record name is "image_icon" followed by the id, so id 42 reads "image_icon42",
            // the same name that saveIcon writes.
            byte[] data = Storage.readData(new StringBuffer().append("image_").append(iconKey(id)).toString(), 1);
            img = data != null ? Image.createImage(data, 0, data.length) : null;
            if (img != null) {
                iconCache.put(key, img);
                return img;
            }
            ActionSender.requestIcon(id);
            // A placeholder is cached and returned, so later calls do not request again.
            iconCache.put(key, Game.emptyImage());
            return (Image) iconCache.get(key);
        }
        return img;
    }

    public static void saveIcon(int id, byte[] data) {
        Integer key = new Integer(id);
        // Decoding comes first, so bytes that fail to decode throw here and are neither cached nor
        // written.
        Image img = Image.createImage(data, 0, data.length);
        if (img != null) {
            iconCache.put(key, img);
        }
        // Errors from writeData are swallowed by the inner catch, so a failed save leaves only the
        // in-memory copy.
        try {
            try {
                Storage.writeData(new StringBuffer().append("image_").append(iconKey(id)).toString(), data);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            Storage.reset();
        }
    }

    private static String iconKey(int id) {
        return new StringBuffer().append("icon").append(id).toString();
    }

    public static void loadSmallIcons() {
        smallIcons[0] = ImageLoader.loadImage(26);
        smallIcons[1] = ImageLoader.loadImage(25);
        smallIcons[2] = ImageLoader.loadImage(24);
    }
}
