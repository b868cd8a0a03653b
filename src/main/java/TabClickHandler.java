/**
 * Set as a tab's clickHandler: clicking the tab selects it.
 */
final class TabClickHandler implements ActionListener {
    private final TabbedPanel panel;
    private final CommandMenuItem tab;

    TabClickHandler(TabbedPanel panel, CommandMenuItem tab) {
        this.panel = panel;
        this.tab = tab;
    }

    /**
     * Looks up the tab's index each click, comparing by identity, because the index is not kept
     * and can change; a tab no longer in the bar is ignored.
     */
    public void handleCommand(Object args) {
        TabBar bar = this.panel.tabBar;
        for (int i = 0; i < bar.size(); i++) {
            if (bar.get(i) == this.tab) {
                this.panel.selectTabAt(i);
                return;
            }
        }
    }
}
