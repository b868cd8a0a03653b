/**
 * The screen that shows a yes/no dialog for a server item; ClickHandler and PurchaseConfirm are
 * made for it. The inbox (InboxScreen) is the one host.
 */
interface Host {
}
