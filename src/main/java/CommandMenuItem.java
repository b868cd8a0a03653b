/*
 * A focusable cell that paints its own background, border, icon and text, and on fire toggles,
 * notifies its click handler and runs its command through MenuItem. Fields set after construction
 * steer the painting: setIcon reserves the icon box and may grow the height, and paintContent
 * reads style, layout, imageAlign, alignment and lines to place the icon and wrap the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Button or cell: text, optional icon, command. Style 1 is a checkbox (fire toggles checked, the
 * icon shows only when checked), 2 a coloured tile, 3 an icon button, 4 icon beside the text.
 * layout 1 puts the icon above the text; imageAlign 3 puts it right of the text.
 */
public class CommandMenuItem extends MenuItem {
    public String text;
    public Image icon;
    public boolean checked;
    public int style, alignment = Graphics.TOP | Graphics.HCENTER, color, focusColor, borderWidth;
    public int textOffset, imageAlign, layout, lines, iconWidth, iconHeight, offsetX, offsetY;
    /** Second command of a shop tile (its detail view offers it). */
    public Command altAction;
    /** Told on each click (tabs). */
    public ActionListener clickHandler;

    public CommandMenuItem() {
        this((String) null);
    }

    public CommandMenuItem(String text) {
        this.text = text;
        // The default height is one header row; setIcon may raise it later.
        height = Theme.headerHeight;
    }

    public CommandMenuItem(String text, BitmapFont font) {
        this(text);
        this.font = font;
    }

    public CommandMenuItem(int style) {
        this((String) null);
        this.style = style;
    }

    public CommandMenuItem(Command command) {
        this(command.label);
        this.command = command;
        // The width fits the label plus four paddings, or is 60 without a font; with padding 2, a
        // 40-pixel label gives 48.
        width = textFont() == null ? 60 : textFont().stringWidth(text) + 4 * padding;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIcon(Image icon) {
        // The box is the icon's own size, so no centring shift applies.
        setIcon(icon, icon == null ? null : new Dimension(icon.getWidth(), icon.getHeight()), false);
    }

    public void setIcon(Image icon, Dimension box) {
        setIcon(icon, box, false);
    }

    /** box is the space kept for the icon; centre places a smaller icon in its middle. */
    public void setIcon(Image icon, Dimension box, boolean centre) {
        this.icon = icon;
        if (box != null) {
            iconWidth = box.width;
            iconHeight = box.height;
            if (centre && icon != null) {
                // A 16x16 icon in a 24x20 box moves 4 right and 2 down; the shift adds to any
                // offset already set.
                offsetX += (box.width - icon.getWidth()) >> 1;
                offsetY += (box.height - icon.getHeight()) >> 1;
            }
            // The height only grows: when the box is taller than the cell, the height becomes the
            // box plus padding on both sides.
            if (height < iconHeight) {
                height = iconHeight + (padding << 1);
            }
        }
    }

    public void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean fire() {
        if (!enabled) {
            return false;
        }
        // A checkbox toggles before the click handler runs, so the handler sees the new state.
        if (style == 1) {
            checked = !checked;
        }
        if (clickHandler != null) {
            clickHandler.handleCommand(new Object[] {command, this});
        }
        // The click counts as handled when MenuItem's fire reports so, or when a toggle or click
        // handler acted, even with no command.
        return super.fire() || style == 1 || clickHandler != null;
    }

    public void paintContent() {
        Graphics g = Display.graphics;
        // The focus colour is used only when non-zero; a zero colour skips the fill, and the top
        // byte is masked off before setColor.
        int bg = selected && focusColor != 0 ? focusColor : color;
        if (bg != 0) {
            g.setColor(bg & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        // Each ring is inset one pixel from the last, so borderWidth 2 draws two nested
        // rectangles.
        for (int i = 0; i < borderWidth; i++) {
            g.setColor(Theme.colorMidGray);
            g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
        int tx = padding, ty = padding;
        BitmapFont f = textFont();
        // A checkbox shows its icon only when checked; unchecked, it draws an empty square
        // instead.
        if (icon != null && (style != 1 || checked)) {
            int iw = iconWidth > 0 ? iconWidth : icon.getWidth();
            int ix = padding;
            // The icon is centred above the text, so the text starts below the icon's height.
            if (layout == 1 || style == 2 || style == 3 || text == null) {
                ix = (width - iw) >> 1;
                ty = padding + (iconHeight > 0 ? iconHeight : icon.getHeight());
            } else if (imageAlign == 3 && f != null && text != null) {
                // The icon follows the text with a 2-pixel gap, and the text keeps its start at
                // padding.
                ix = padding + f.stringWidth(text) + 2;
            } else {
                // By default the icon sits left, and the text shifts past it by the icon width
                // plus 2.
                tx = padding + iw + 2;
            }
            g.drawImage(icon, ix + offsetX, padding + offsetY, Graphics.TOP | Graphics.LEFT);
        } else if (style == 1) {
            g.setColor(Theme.colorMidGray);
            g.drawRect(padding, padding, height - 2 * padding - 1, height - 2 * padding - 1);
            // The text starts a full cell height in, right of the square, which is the height
            // minus two paddings wide.
            tx = height;
        }
        if (textOffset > 0) {
            ty = textOffset;
        }
        if (text == null || f == null) {
            return;
        }
        // Text wraps only when more than one line is allowed and over 24 pixels remain right of
        // tx.
        String[] parts = lines > 1 && width - tx > 24 ? f.wrapText(text, width - tx - padding) : new String[] {text};
        // Centred text anchors midway between tx and the right padding edge; tx 4, width 100 and
        // padding 4 give 50.
        int x = (alignment & Graphics.HCENTER) != 0 ? (tx + width - padding) >> 1
                : (alignment & Graphics.RIGHT) != 0 ? width - padding : tx;
        int anchor = Graphics.TOP | (alignment & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT));
        // lines of 0 or less draws every part; otherwise at most that many rows are drawn.
        for (int i = 0; i < parts.length && (lines < 1 || i < lines); i++) {
            // A bare TOP anchor has no horizontal bit, so LEFT is added before drawing.
            f.drawString(g, parts[i], x, ty + i * f.getHeight(), anchor == Graphics.TOP ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
