/**
 * Page ids for Dialogs.openPage: each is one tab of the personal page screen.
 */
public final class Pages {
    public static final byte inventory = 0;
    public static final byte transport = 1;
    public static final byte storage = 2;
    public static final byte profile = 3;
    /** String keys of the tab titles, indexed by page id. */
    static final String[] names = {"inventory", "transport", "store", "profile"};
}
