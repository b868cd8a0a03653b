final class SecondaryConfigCopier implements ActionListener {

    private final PageState source;
    private final PagedScreen target;

    SecondaryConfigCopier(PagedScreen target, PageState source) {
        this.target = target;
        this.source = source;
    }

    /**
     * The value argument is not used. listId is copied into the static PagedScreen.chosenListId.
     */
    public final void handleCommand(Object value) {
        PagedScreen.chosenListId = this.source.listId;
        target.chosenEntryIndex = this.source.chosenEntryIndex;
        target.chosenListHasNewItems = this.source.hasNewItems;
    }
}
