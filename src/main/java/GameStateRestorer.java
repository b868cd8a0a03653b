final class GameStateRestorer implements ActionListener {

    private final PageState source;
    private final PagedScreen target;

    GameStateRestorer(PagedScreen target, PageState source) {
        this.target = target;
        this.source = source;
    }

    /**
     * The value argument is not used. Applying copies the section's icon, chosen entry and new-items
     * flag into the screen.
     */
    public final void handleCommand(Object value) {
        PagedScreen.chosenListIcon = this.source.image;
        target.chosenEntryIndex = this.source.chosenEntryIndex;
        target.chosenListHasNewItems = this.source.hasNewItems;
    }
}
