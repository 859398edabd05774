package unnamed;

public final class LocalizedText {

    public static String appTitle;

    public static String footerText;

    public static String helpText;

    public static String headerText;

    public static String[] pauseMenuItems;

    public static String languageName;

    public static String quitText;

    public static String okText;

    public static String cancelText;

    public static String startText;

    public static String stopText;

    public static String onText;

    public static String offText;

    public static String[] soundOptions;

    public static String[] soundLabels;

    public static String soundText;

    public static String[] raceMenuItems;

    public static String rallyItemOne;

    public static String rallyItemTwo;

    public static String hintText;

    public static String[] confirmLabels;

    public static String optionsTitle;

    public static String fileHeader;

    public static String pauseTitle;

    public static String resultTitle;

    public static String menuTitle;

    public static String[] yesNoLabels;

    public static String gameTitle;

    public static String[] raceLabels;

    public static String timeText;

    public static String[] dataLabels;

    public static String backText;

    public static String exitText;

    public static String[] restartLabels;

    public static String[] resumeLabels;

    public static String lapText;

    public static String stageText;

    public static String[] abortLabels;

    public static String[] exitLabels;

    public static String pauseOption;

    public static String languageHeader;

    public static String soundChoices[];

    public static String tutorialText;

    public static String extraOne;

    public static String extraTwo;

    public static String extraThree;

    public static String[] sideLabels;

    public static String[] rallyLabels;

    public static String speedText;

    public static String distanceText;

    public static String timeLabel;

    public static String retryText;

    public static String positionText;

    public static String infoText;

    public static String countdownText;

    public static String exitPrompt;

    public static String helpHeader;

    public static String helpAlt;

    public static String controlsText;

    public static String restartText;

    public static String resumeText;

    public static String quitPrompt;

    public static String playerLabel;

    public static String playerAltLabel;

    public static String scoreText;

    public static String scoreAlt;

    public static String musicText;

    public static String effectsText;

    public static String confirmQuestion;

    public static String confirmYes;

    public static String confirmNo;

    public static String lapsText;

    public static String[] emptyLabels;


    public static String[] languageNames;

    public static String[] languageCodes;

    public LocalizedText(String code) {
        LanguageFile f = new LanguageFile("/" + code + ".ltp");
        loadStrings(code, f);
    }

    public static final void loadLanguage() {
        LanguageFile lang = new LanguageFile("/language.ltp");
        languageNames = lang.getStringArray(0);
        languageCodes = lang.getStringArray(1);
    }

    public final void loadStrings(final String lang, final LanguageFile f) {

        appTitle = f.getString(4);
        footerText = f.getString(5);
        helpText = f.getString(79);
        headerText = f.getString(3);

        pauseMenuItems = new String[6];
        pauseMenuItems[0] = f.getString(42);
        pauseMenuItems[1] = f.getString(29);
        pauseMenuItems[2] = f.getString(49);
        pauseMenuItems[3] = f.getString(14);
        pauseMenuItems[4] = f.getString(65);
        pauseMenuItems[5] = f.getString(103);

        languageName = f.getString(0);

        quitText = f.getString(110);

        okText = f.getString(2);

        cancelText = f.getString(6);

        startText = f.getString(28);
        stopText = f.getString(74);
        onText = f.getString(72);
        offText = f.getString(73);
        soundText = f.getString(45);
        soundOptions = new String[5];
        soundOptions[0] = f.getString(70);
        soundOptions[1] = pauseMenuItems[0];
        soundOptions[2] = pauseMenuItems[1];
        soundOptions[3] = pauseMenuItems[2];
        soundOptions[4] = f.getString(75);

        soundLabels = new String[5];
        soundLabels[0] = f.getString(71);
        soundLabels[1] = onText;
        soundLabels[2] = offText;
        soundLabels[3] = stopText;
        soundLabels[4] = f.getString(76);

        raceMenuItems = new String[6];
        raceMenuItems[0] = f.getString(7);
        raceMenuItems[1] = f.getString(9);
        raceMenuItems[2] = f.getString(8);
        raceMenuItems[3] = f.getString(12);
        raceMenuItems[4] = f.getString(11);
        raceMenuItems[5] = f.getString(19);

        rallyItemOne = f.getString(15);

        rallyItemTwo = f.getString(16);

        hintText = f.getString(30);

        confirmLabels = new String[2];
        confirmLabels[0] = f.getString(48);

        confirmLabels[1] = f.getString(47);

        optionsTitle = f.getString(50);

        fileHeader = f.getString(68);

        pauseTitle = f.getString(66);

        resultTitle = f.getString(67);

        menuTitle = f.getString(20);
        yesNoLabels = new String[5];
        yesNoLabels[0] = f.getString(21);
        yesNoLabels[1] = f.getString(22);
        yesNoLabels[2] = f.getString(23);
        yesNoLabels[3] = f.getString(12);
        yesNoLabels[4] = f.getString(19);
        gameTitle = f.getString(33);

        raceLabels = new String[6];
        raceLabels[0] = f.getString(51);

        raceLabels[1] = f.getString(52);

        raceLabels[2] = f.getString(53);

        raceLabels[3] = f.getString(55);

        raceLabels[4] = f.getString(58);

        raceLabels[5] = f.getString(59);


        restartLabels = new String[3];
        restartLabels[0] = yesNoLabels[1];
        restartLabels[1] = f.getString(44);
        restartLabels[2] = yesNoLabels[2];

        resumeLabels = new String[2];
        resumeLabels[0] = yesNoLabels[1];

        resumeLabels[1] = yesNoLabels[2];

        abortLabels = new String[2];
        abortLabels[0] = f.getString(36);

        abortLabels[1] = f.getString(37);

        exitLabels = new String[2];
        exitLabels[0] = f.getString(43);

        exitLabels[1] = restartLabels[1];


        confirmYes = f.getString(86);

        confirmNo = f.getString(83);

        confirmQuestion = f.getString(84);

        lapText = f.getString(87);

        exitPrompt = f.getString(85);

        sideLabels = new String[2];
        sideLabels[0] = yesNoLabels[1];

        sideLabels[1] = yesNoLabels[2];

        rallyLabels = new String[4];
        rallyLabels[0] = f.getString(15);

        rallyLabels[1] = f.getString(16);

        rallyLabels[2] = f.getString(17);

        rallyLabels[3] = f.getString(18);


        controlsText = f.getString(88);
        restartText = f.getString(96);
        resumeText = f.getString(95);

        emptyLabels = new String[3];
        emptyLabels[0] = "";
        emptyLabels[1] = "";
        emptyLabels[2] = "";

        helpHeader = f.getString(98);
        helpAlt = f.getAltString(97);
        musicText = f.getString(89);
        effectsText = f.getString(90);

        quitPrompt = f.getString(91);

        playerLabel = f.getString(105);
        playerAltLabel = f.getString(106);

        scoreText = f.getString(108);
        scoreAlt = f.getString(109);
        if (GameScreen.debugEnabled) {
            String[] items = new String[raceMenuItems.length + 1];
            for (int i = 0; i < items.length; i++)
                if (i != items.length - 1)
                    items[i] = raceMenuItems[i];
                else
                    items[i] = f.getString(13);
            raceMenuItems = items;
        }

        soundChoices = new String[2];

        soundChoices[0] = soundLabels[0];
        soundChoices[1] = soundLabels[1];

        String[] soundChoicesCopy = new String[2];

        soundChoicesCopy[0] = soundLabels[0];
        soundChoicesCopy[1] = soundLabels[1];

        speedText = f.getString(24);

        distanceText = f.getString(32);

        timeLabel = f.getString(25);

        retryText = f.getString(111);

        positionText = f.getString(26);

        infoText = f.getString(27);

        countdownText = f.getString(81);

        timeText = f.getString(60);
        dataLabels = new String[3];
        dataLabels[0] = f.getString(63);

        dataLabels[1] = f.getString(61);

        dataLabels[2] = f.getString(62);

        backText = f.getString(64);

        exitText = f.getString(80);

        lapsText = f.getString(34);

        stageText = f.getString(35);

        pauseOption = f.getString(46);

        languageHeader = f.getString(69);

        tutorialText = f.getString(31);

        extraOne = f.getString(112);
        extraTwo = f.getString(113);
        extraThree = f.getString(114);

    }
}
