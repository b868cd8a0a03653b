/**
 * Tabbed container with a horizontal tab bar at the top and swappable content area below.
 * Each tab shows a different panel.
 */
public class TabbedPanel extends ItemList {

    public ActionListener listener;
    public TabBar tabBar;
    public ItemList contentArea;
    private int backgroundColor = Theme.colorDarkPanel;

    public TabbedPanel(int x, int y, int width, int height) {
        this(x, y, width, height, Theme.headerHeight);
    }

    /**
     * Builds the tab bar and the content area below it.
     */
    private TabbedPanel(int x, int y, int width, int height, int tabBarHeight) {
        super(x, y, width, height);
        this.bordered = false;
        this.scrollable = false;

        this.tabBar = new TabBar(0, 0, width, tabBarHeight);
        // Content starts 2 px below the tab bar, leaving room for the separator drawn in
        // paintBorder.
        this.contentArea = new ItemList(0, tabBarHeight + 2, width, height - tabBarHeight - 2);

        this.add(this.tabBar);
        this.add(this.contentArea);

        this.tabBar.selectListener = new TabSelectListener(this);
        this.tabBar.bordered = true;
    }

    /**
     * Creates a panel covering the whole screen.
     */
    public TabbedPanel() {
        this(0, 0, Display.width, Display.height);
    }

    /**
     * Adds a tab with the given title and content panel. The content is
     * resized and positioned to fit the content area.
     */
    public final void addTab(String title, MenuItem content) {
        // A new tab starts where the last tab ends.
        int x = 0;
        if (this.tabBar.size() > 0) {
            TabButton lastTab = (TabButton) this.tabBar.children[this.tabBar.children.length - 1];
            x = lastTab.posX + lastTab.width;
        }

        TabButton tab = new TabButton(title);
        // The tab is wide enough for its title in both the normal and selected fonts, plus padding
        // on each side. A 40-px title with padding 4 gives 48.
        tab.setBounds(x, 0, Math.max(tab.font.stringWidth(title), tab.selectedFont.stringWidth(title)) + (tab.padding << 1), Theme.headerHeight);
        this.insertTab(tab, content);
    }

    /**
     * Validates the insert position and attaches the tab.
     */
    private void insertTab(CommandMenuItem tab, MenuItem item) {
        this.checkIndex(0);
        this.attachTab(tab, item);
    }

    /**
     * Adds the tab and its content panel, then lays out the tab bar again.
     */
    private void attachTab(CommandMenuItem tab, MenuItem item) {
        // A null content adds nothing, but the tabs are still laid out again.
        if (item != null) {
            this.tabBar.add(tab);

            item.setBounds(0, 0,
                    this.contentArea.width - (this.contentArea.padding << 1),
                    this.contentArea.height - (this.contentArea.padding << 1));

            this.contentArea.add(item);
            this.tabBar.visibleCount = this.tabBar.size() + 1;
            this.tabBar.contentSize.width = this.tabBar.contentSize.width + tab.width;
            // New content stays hidden until its tab is selected.
            item.visible = false;
            tab.clickHandler = new TabClickHandler(this, tab);
        }

        // layoutTabs recomputes every tab's x, so the x chosen in addTab is replaced.
        this.layoutTabs();
    }

    /**
     * Returns the content panel at index.
     */
    public final MenuItem getTabContent(int index) {
        this.checkIndex(index);
        return this.contentArea.get(index);
    }

    /**
     * Validates that the index is within valid bounds.
     */
    private void checkIndex(int index) {
        // An index equal to the child count is accepted, as an insert position.
        if (index < 0 || index > this.contentArea.size()) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
    }

    /**
     * Returns the index of the currently selected tab, or -1.
     */
    public final int getSelectedIndex() {
        // Returns -1 only when there is no tab bar.
        return this.tabBar != null ? this.tabBar.selectedIndex : -1;
    }

    /**
     * Selects the first tab.
     */
    public final void resetSelection(int index) {
        this.checkIndex(0);
        this.tabBar.setSelected(0);
    }

    /**
     * Selects the tab at the given index.
     */
    public final void selectTabAt(int index) {
        this.checkIndex(index);
        this.tabBar.get(index).focus();
    }

    /**
     * Selects the tab with the given title.
     */
    public final boolean selectTab(String title) {
        int index = this.indexOfTab(title);
        if (index == -1) {
            return false;
        }
        this.selectTabAt(index);
        return true;
    }

    /**
     * Returns the index of the tab with the given title, or -1.
     */
    public final int indexOfTab(String title) {
        int index = this.tabBar.size();
        // Scans from the last tab backwards, so with duplicate titles the last one is found. Ends
        // at -1 when none match.
        while (--index >= 0 && !title.equals(((TabButton) this.tabBar.get(index)).title))
            ;
        return index;
    }

    /**
     * Draws a separator line below the tab bar.
     */
    protected final void paintBorder() {
        Display.graphics.setColor(0x6AAAF9);
        // drawRect with height 1 outlines two pixel rows.
        Display.graphics.drawRect(0, this.tabBar.height, this.contentArea.width - 1, 1);
    }

    public void paintContent() {
        Display.graphics.setColor(this.backgroundColor);
        Display.graphics.fillRect(0, this.contentArea.posY, this.width, this.contentArea.height);
    }

    public final void onLayout() {
        super.onLayout();
        // The tab bar is activated only after the base layout has run.
        this.tabBar.focus();
    }

    /**
     * Repositions all tabs, giving them equal widths unless the tab bar keeps fixed widths.
     */
    public final void layoutTabs() {
        int xPos;
        int index;
        if (this.tabBar.fixedWidth) {
            xPos = 0;
            for (index = 0; index < this.tabBar.children.length; ++index) {
                this.tabBar.children[index].posX = xPos;
                this.tabBar.children[index].baseX = xPos;
                xPos += this.tabBar.children[index].width;
            }
        } else {
            xPos = 0;
            for (index = 0; index < this.tabBar.children.length; ++index) {
                // Equal widths use integer division. A 240-px bar with margin 2 and padding 2
                // gives 232 / 3 = 77 per tab, leaving 1 px unused.
                this.tabBar.children[index].width = (this.tabBar.width - 2 * (this.margin + this.padding)) / this.tabBar.children.length;
                this.tabBar.children[index].posX = xPos;
                this.tabBar.children[index].baseX = xPos;
                xPos += this.tabBar.children[index].width;
            }
        }
    }
}
