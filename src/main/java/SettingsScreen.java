/**
 * An option screen. The stored sound, vibrate and language values are loaded into a static array
 * shared by all instances, so a value missing from Storage keeps whatever it held before. The
 * option selector starts at the vibrate value, and the guide checkbox starts from
 * Dialogs.guideMode. When the OK command (id 1) fires, the checkbox is saved under "guide" as 1 or
 * 0, copied into Dialogs.guideMode, and showScreen(null) is called. Any other command goes to the
 * superclass.
 */
public final class SettingsScreen extends GameCanvas implements ActionListener {
    private static int[] settings = new int[3];
    private OptionSelector optionList;
    private Command okCommand = new Command(1, Strings.get("OK"), this);
    private TextLabel vibrateOption;
    private CommandMenuItem guideBox;

    public SettingsScreen() {
        super(true);
        
        vibrateOption = new TextLabel(Strings.get("vibrate"));
        guideBox = new CommandMenuItem(1);
        guideBox.checked = Dialogs.guideMode == 1;
        
        screenId = "SETTING";
        title = Strings.get("option");
        
        Integer vibrateSetting = Storage.getInt("vibrate");
        Integer soundSetting = Storage.getInt("sound");
        Integer languageSetting = Storage.getInt("lang");
        
        if (vibrateSetting != null) {
            settings[1] = vibrateSetting.intValue();
        }
        if (soundSetting != null) {
            settings[0] = soundSetting.intValue();
        }
        if (languageSetting != null) {
            settings[2] = languageSetting.intValue();
        }
        
        rightCommand = Dialogs.backCommand;
        leftCommand = okCommand;
        
        vibrateOption.setBounds(10, Theme.headerHeight + 40, content.width - (content.padding << 1) - 20, Theme.headerHeight);
        
        optionList = new OptionSelector(20, (Theme.headerHeight << 1) + 40, content.width - 40);
        optionList.selectedIndex = settings[1];
        optionList.listener = this;
        optionList.refresh();
        
        guideBox.setText("Hiển thị hướng dẫn");
        guideBox.setIcon(Event.checkIcon, new Dimension(Event.checkIcon.getWidth(), Event.checkIcon.getWidth()));
        guideBox.setBounds(Display.centerX - (Theme.headerHeight << 1) - Theme.margin - Theme.headerHeight, Display.centerY + Theme.headerHeight + Theme.margin, 120, guideBox.height);
        
        content.add(guideBox);
    }

    public final void handleCommand(Object args) {
        // args must be an Object[] whose first element is the Command that fired.
        Command command = (Command) ((Object[]) args)[0];
        
        switch (command.commandId) {
            case 1:
                if (guideBox.checked) {
                    Storage.putInt("guide", 1);
                    Dialogs.guideMode = 1;
                } else {
                    Storage.putInt("guide", 0);
                    Dialogs.guideMode = 0;
                }
                showScreen(null);
                break;
            default:
                super.handleCommand(args);
        }
    }
}
