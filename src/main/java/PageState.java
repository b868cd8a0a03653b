import javax.microedition.lcdui.Image;

/**
 * One paged list of a PagedScreen (an inbox section): the server's list id, the page on screen,
 * the entries of that page and whether the section is open.
 */
final class PageState {
    int listId;
    int page;
    /** Entries in the whole list, over all pages. */
    int count;
    boolean expanded;
    String title;
    /** The section's icon (the map's alert icon for it). */
    Image image;
    /** Index on the page of the entry chosen last. */
    int chosenEntryIndex;
    /** The list holds new items that the player has not looked at. */
    boolean hasNewItems;
    String[] entries;
    int[] ids;
    /** asks[i]: entry i waits for a yes or no (friend request, invitation). */
    boolean[] asks;
}
