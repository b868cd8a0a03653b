/**
 * Set as the tab bar's selectListener: shows the content of the tab just selected and makes it
 * the focused one, hides the others and passes the selection on to the panel's listener, if any.
 */
final class TabSelectListener implements ActionListener {
    private final TabbedPanel panel;

    TabSelectListener(TabbedPanel panel) {
        this.panel = panel;
    }

    public void handleCommand(Object args) {
        int index = this.panel.getSelectedIndex();
        ItemList area = this.panel.contentArea;
        for (int i = 0; i < area.size(); i++) {
            MenuItem content = area.get(i);
            content.visible = i == index;
            content.focusable = i == index;
        }
        if (index < area.size()) {
            area.select(index);
        }
        if (this.panel.listener != null) {
            this.panel.listener.handleCommand(args);
        }
    }
}
