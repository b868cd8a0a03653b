/*
 * Holds child widgets in an array that add and remove replace with a new copy, then re-place them
 * through onLayout, which also sets contentHeight. select keeps selectedIndex, each child's
 * selected flag and scrollY in step, and scrollBy stays within contentHeight. handleKey offers
 * each key to the focused child first and only then moves the focus by a step from perRow. paint
 * shifts the origin to this list, less its parent's scroll, paints the background, the children
 * under a clip and the border, then restores the clip and origin.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Container widget with a focused child. Layout 0 keeps the children where setBounds put them,
 * 1 stacks them vertically (children without a width get the list's) and 2 flows them in rows.
 * Arrow keys move the focus: up/down in a vertical list, left/right in a horizontal one, all four
 * in a grid (columns per row).
 */
public class ItemList extends MenuItem {
    /**
     * Never resized in place; selectedIndex -1 means nothing has the focus.
     */
    public MenuItem[] children = new MenuItem[0];
    public int selectedIndex = -1, alignment, columns, rows, spacing = 2, layout, contentHeight;
    public boolean bordered, centered, floating, horizontal, looping, scrollable = true;
    /** Background animation painted under the children. */
    public SlideAnimator animator;

    public ItemList() {
        this(0, 0, Display.width, Display.height);
    }

    public ItemList(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        padding = 5;
    }

    public void add(MenuItem item) {
        MenuItem[] a = new MenuItem[children.length + 1];
        System.arraycopy(children, 0, a, 0, children.length);
        a[children.length] = item;
        children = a;
        item.parent = this;
        // Only the first focusable child added takes the focus; later ones leave it alone.
        if (selectedIndex < 0 && item.focusable) {
            select(children.length - 1);
        }
        onLayout();
    }

    public MenuItem get(int i) {
        return i >= 0 && i < children.length ? children[i] : null;
    }

    /** The focused child; with deep, the focused item inside nested lists. */
    public MenuItem getFocused(boolean deep) {
        MenuItem c = get(selectedIndex);
        if (deep && c instanceof ItemList) {
            MenuItem d = ((ItemList) c).getFocused(true);
            if (d != null) {
                return d;
            }
        }
        return c;
    }

    public int size() {
        return children.length;
    }

    int indexOf(MenuItem item) {
        for (int i = children.length; --i >= 0;) {
            if (children[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public void remove(MenuItem item) {
        int i = indexOf(item);
        if (i < 0) {
            return;
        }
        MenuItem[] a = new MenuItem[children.length - 1];
        System.arraycopy(children, 0, a, 0, i);
        System.arraycopy(children, i + 1, a, i, a.length - i);
        children = a;
        item.parent = null;
        // Taking out the last child moves the focus to the new last one; an emptied list gets -1.
        select(selectedIndex >= a.length ? a.length - 1 : selectedIndex);
        onLayout();
    }

    /**
     * No onLayout here: scroll and content height are reset directly, and the caller adds new
     * children.
     */
    public void removeAll() {
        for (int i = 0; i < children.length; i++) {
            children[i].parent = null;
        }
        children = new MenuItem[0];
        selectedIndex = -1;
        scrollY = 0;
        contentHeight = 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setLayout(int mode) {
        layout = mode;
        onLayout();
    }

    public void setRows(int n) {
        rows = n;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    /** Sets the focused child and scrolls it into view. */
    void select(int i) {
        selectedIndex = i;
        for (int j = 0; j < children.length; j++) {
            children[j].selected = j == i;
        }
        MenuItem c = get(i);
        if (c != null && scrollable && height > 0) {
            // Example: height 100, scrollY 0, padding 5, a child at posY 90 with height 20 ends at
            // 110 > 100, so scrollY becomes 90 + 20 + 5 - 100 = 15.
            if (c.posY - scrollY < 0) {
                scrollY = c.posY - padding;
            } else if (c.posY + c.height - scrollY > height) {
                scrollY = c.posY + c.height + padding - height;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
    }

    /** Places the children for layout 1 and 2; a floating list leaves them where they are. */
    public void onLayout() {
        int n = children.length, x = padding, y = padding, rowH = 0, rowStart = 0;
        // Children keep their own places; contentHeight is the lowest bottom edge, at least
        // padding.
        if (floating || layout == 0) {
            for (int i = 0; i < n; i++) {
                y = Math.max(y, children[i].posY + children[i].height);
            }
            contentHeight = y;
            return;
        }
        // Runs one step past the last child (c null) so the last row of a flow is closed and
        // centered too.
        for (int i = 0; i <= n; i++) {
            MenuItem c = i < n ? children[i] : null;
            // A row breaks only when it already holds a child (x > padding), so a child wider than
            // the list still gets a row.
            if (layout == 2 && (c == null || x > padding && x + c.width > width - padding)) {
                if (centered || (alignment & Graphics.HCENTER) != 0) {
                    // x ends one spacing past the row, so this is half the free width. Example:
                    // width 100, padding 5, two 30-wide children, spacing 2: x = 69, shift = (100
                    // - 5 - 69 + 2) >> 1 = 14, leaving 19 pixels each side.
                    int shift = (width - padding - x + spacing) >> 1;
                    for (int j = rowStart; j < i; j++) {
                        children[j].posX += shift;
                    }
                }
                x = padding;
                y += rowH + spacing;
                rowH = 0;
                rowStart = i;
            }
            if (c == null) {
                break;
            }
            c.posX = x;
            c.posY = y;
            if (layout == 1 && c.width == 0) {
                c.width = width - (padding << 1);
            }
            if (layout == 2) {
                x += c.width + spacing;
                rowH = Math.max(rowH, c.height);
            } else {
                y += c.height + spacing;
            }
        }
        // Drops the gap after the last row and adds the bottom padding.
        contentHeight = y + padding - spacing;
    }

    /** Children per row: columns, or derived from rows, else those sharing the first grid row. */
    private int perRow() {
        if (columns > 0) {
            return columns;
        }
        if (rows > 0) {
            // Example: 7 children in 3 rows gives (7 + 2) / 3 = 3 per row.
            return (children.length + rows - 1) / rows;
        }
        int n = 0;
        // Outside layout 2 this counts none, so the list is not a grid.
        while (layout == 2 && n < children.length && children[n].posY == children[0].posY) {
            n++;
        }
        return n;
    }

    public boolean handleKey(int type, int code) {
        if (!enabled || !focusable || !visible || children.length == 0) {
            return false;
        }
        MenuItem f = get(selectedIndex);
        // Nested lists and fields get the key first, so they move their own focus before this list
        // does.
        if (f != null && f.handleKey(type, code)) {
            return true;
        }
        if (type != 0) {
            return false;
        }
        int cols = perRow(), step;
        if (code == -3 || code == -4) {
            // A plain vertical list returns left/right unhandled, leaving them to its parent.
            if (cols == 0 && !horizontal) {
                return false;
            }
            step = code == -3 ? -1 : 1;
        } else if (code == -1 || code == -2) {
            if (horizontal && cols == 0) {
                return false;
            }
            // In a grid up/down jump a whole row: with 4 columns, up from 5 goes to 1.
            step = cols > 0 ? cols : 1;
            step = code == -1 ? -step : step;
        } else {
            return false;
        }
        int n = children.length, i = selectedIndex + step;
        // Skips children that cannot take the focus, in the direction of the step.
        while (i >= 0 && i < n && !children[i].focusable) {
            i += step;
        }
        if (i < 0 || i >= n) {
            // Wraps only single steps; a row jump past the edge is left unhandled. Example: n 6,
            // step -1 from 0 gives -1, then 5.
            if (!looping || (step != 1 && step != -1)) {
                return false;
            }
            i = (i + n) % n;
        }
        children[i].focus();
        return true;
    }

    /** The deepest visible item under the absolute point, or null. */
    public MenuItem itemAt(int x, int y) {
        // Back to front, so a child painted later, on top, is found first.
        for (int i = children.length; --i >= 0;) {
            MenuItem c = children[i];
            if (c.contains(x, y)) {
                if (c instanceof ItemList) {
                    MenuItem d = ((ItemList) c).itemAt(x, y);
                    // The nested list itself when none of its children holds the point.
                    return d != null ? d : c;
                }
                return c;
            }
        }
        return null;
    }

    /** Scrolls by dy pixels within the content height. */
    public void scrollBy(int dy) {
        if (scrollable) {
            // The max comes last, so content shorter than the list keeps scrollY at 0.
            scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight - height));
        }
    }

    public void paint() {
        if (!visible) {
            return;
        }
        Graphics g = Display.graphics;
        // Children place themselves inside this list; a nested ItemList is moved up by this list's
        // scrollY the same way.
        int dx = posX, dy = posY - (parent == null ? 0 : parent.scrollY);
        // The clip is saved before translate, in the outer coordinates.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.translate(dx, dy);
        paintContent();
        if (animator != null) {
            animator.paint();
        }
        if (!floating) {
            // A floating list lets its children draw outside its bounds.
            g.clipRect(0, 0, width, height);
        }
        for (int i = 0; i < children.length; i++) {
            children[i].paint();
        }
        // The origin is still shifted, so the saved clip is moved back by dx, dy; the border is
        // drawn outside the children's clip.
        g.setClip(cx - dx, cy - dy, cw, ch);
        paintBorder();
        g.translate(-dx, -dy);
    }

    /** A bordered list has a white panel under its children; a plain one draws nothing. */
    public void paintContent() {
        if (bordered) {
            Display.graphics.setColor(Theme.colorWhite);
            Display.graphics.fillRect(0, 0, width, height);
        }
    }

    protected void paintBorder() {
        if (bordered) {
            Display.graphics.setColor(Theme.colorGray);
            Display.graphics.drawRect(0, 0, width - 1, height - 1);
        }
    }
}
