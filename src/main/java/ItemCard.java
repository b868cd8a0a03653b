import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell of the shop grid: the tab frame and the picture of item index of the shop's page.
 * Focusing a card makes it the shop's selected item, whose details the shop paints.
 */
public class ItemCard extends CommandMenuItem {
    private final ShopScreen owner;
    private int index;

    public ItemCard(ShopScreen owner) {
        this.owner = owner;
    }

    public static void setIndex(ItemCard card, int index) {
        card.index = index;
    }

    public void focus() {
        super.focus();
        ShopScreen.setSelectedIndex(owner, index);
    }

    public void paintContent() {
        Graphics g = Display.graphics;
        Image[] tabs = ShopScreen.tabImagesOf(owner);
        Image frame = tabs == null ? null : tabs[selected ? 1 : 0];
        if (frame != null) {
            g.drawImage(frame, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.setColor(selected ? 0xCFE3FC : 0xEEEEEE);
            g.fillRect(0, 0, width, height);
        }
        java.util.Vector items = ShopScreen.itemsOf(owner);
        if (items != null && index < items.size()) {
            Image img = Game.itemImage(owner.shopId, ((ShopItem) items.elementAt(index)).imageId);
            if (img != null) {
                g.drawImage(img, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }
}
