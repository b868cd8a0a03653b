/**
 * The row of tab buttons of a TabbedPanel. The focused tab is the one shown: each time the focus
 * moves to a tab, selectListener shows its content. Left and right move to the next tab.
 */
final class TabBar extends ItemList {
    TabSelectListener selectListener;
    /** Tabs shown. */
    int visibleCount;
    /** Keep each tab's own width instead of sharing the bar equally. */
    boolean fixedWidth;
    /** The tabs' total width. */
    Dimension contentSize;

    TabBar(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.contentSize = new Dimension(0, height);
    }

    void setSelected(int index) {
        if (index >= 0 && index < size()) {
            select(index);
        }
    }

    void select(int index) {
        super.select(index);
        MenuItem tab = get(index);
        if (tab != null && this.selectListener != null) {
            this.selectListener.handleCommand(new Object[]{tab.command, tab});
        }
    }

    /** Left and right go round the tabs; other keys are left to the panel. */
    public boolean handleKey(int type, int code) {
        int n = size();
        if (n == 0 || code != -3 && code != -4) {
            return false;
        }
        if (type == 0) {
            get((Math.max(this.selectedIndex, 0) + (code == -3 ? n - 1 : 1)) % n).focus();
        }
        return true;
    }
}
