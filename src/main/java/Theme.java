/**
 * Holds shared colours as 0xRRGGBB ints and layout sizes in pixels, in public static fields read
 * directly elsewhere. ShopScreen uses titleBarHeight and colorWhite, TitleBanner uses
 * headerHeight, and margin pads the payment panel and animations. Because the fields are mutable
 * statics, changing one affects every reader.
 */
public final class Theme {
    public static int colorBackground = 0x202025;
    public static int colorGray = 0xAAAAAA;
    public static int colorWhite = 0xFFFFFF;
    public static int colorDarkPanel = 0x222830;
    public static int colorSlate = 0x3079ED;
    public static int colorSteel = 0x4787ED;
    public static int colorOrange = 0xFF9000;
    public static int colorAmber = 0xFAC200;
    public static int colorRed = 0xFF0000;
    public static int colorMidGray = 0x666666;
    public static int colorDeepGray = 0x222222;
    public static int colorSlate2 = 0x3079ED;
    public static int colorSteel2 = 0x4787ED;
    public static int titleBarHeight = 20;
    public static int smallGap = 8;
    public static int margin = 3;
    public static int headerHeight = 20;
    public static int padding = 6;
    public static int spacing = 8;
}
