/**
 * A screen that carries a TitleBanner at the top of its list (the inbox, InboxScreen).
 */
interface BannerHost {
}
