/**
 * A short notice that slides in at the bottom right of the current screen and leaves by itself.
 */
final class Notice {

    /**
     * endWait: the text answers a request made behind Dialogs.showWaiting(), so that dialog closes.
     */
    static void show(String text, boolean endWait) {
        if (endWait) {
            Dialogs.close();
        }
        new SlidingMessagePanel(text).start();
    }
}
