/**
 * Adds paging to a shop's item list. On a type 0 event, key -4 on the last item moves to the next
 * page and key -3 on the first item moves to the previous one, wrapping at either end, but only
 * when the shop has more than itemsPerPage items. The handler then clears the loaded items,
 * records a focus value (-1 forward, 1 back) and requests the page from pageIndex * itemsPerPage;
 * page 2 at 10 per page starts at 20. Normal list handling always runs afterward.
 */
final class ScrollKeyHandler extends ItemList {
    private final ShopScreen owner;

    ScrollKeyHandler(ShopScreen owner) {
        this.owner = owner;
    }

    public final boolean handleKey(int type, int key) {
        if (type == 0) {
            // Page forward when moving past the last item
            if (key == -4 && ShopScreen.selectedIndexOf(owner) == ShopScreen.itemsOf(owner).size() - 1 
                && ShopScreen.totalItemsOf(owner) > ShopScreen.itemsPerPage) {
                ShopScreen.nextPage(owner);
                if (ShopScreen.pageIndexOf(owner) > ShopScreen.pageCountOf(owner) - 1) {
                    ShopScreen.setPageIndex(owner, 0);
                }
                ShopScreen.clearLoaded(owner, false);
                ShopScreen.setFocusAfterLoad(owner, (byte) -1);
                Requests.requestItems(owner.shopId, (byte) owner.mode,
                        ShopScreen.pageIndexOf(owner) * ShopScreen.itemsPerPage, ShopScreen.itemsPerPage);
            }
            // Page back when moving before the first item
            if (key == -3 && ShopScreen.selectedIndexOf(owner) == 0 
                && ShopScreen.totalItemsOf(owner) > ShopScreen.itemsPerPage) {
                ShopScreen.previousPage(owner);
                if (ShopScreen.pageIndexOf(owner) < 0) {
                    ShopScreen.setPageIndex(owner, ShopScreen.pageCountOf(owner) - 1);
                }
                ShopScreen.clearLoaded(owner, false);
                ShopScreen.setFocusAfterLoad(owner, (byte) 1);
                Requests.requestItems(owner.shopId, (byte) owner.mode,
                        ShopScreen.pageIndexOf(owner) * ShopScreen.itemsPerPage, ShopScreen.itemsPerPage);
            }
        }
        return super.handleKey(type, key);
    }
}
