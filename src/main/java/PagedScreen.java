import javax.microedition.lcdui.Image;

/**
 * A screen of lists shown a page at a time (the inbox). When a list is chosen,
 * GameStateRestorer and SecondaryConfigCopier copy its PageState in here.
 */
public class PagedScreen extends GameCanvas {
    /** Icon of the list chosen last, drawn in the screen's top right corner. */
    static Image chosenListIcon;
    /** listId of the list whose entry was chosen last. */
    static int chosenListId;
    /** Index on its page of the entry chosen last. */
    int chosenEntryIndex;
    /** The list chosen last held new items. */
    boolean chosenListHasNewItems;

    PagedScreen() {
        super(true);
    }
}
