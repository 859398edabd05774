/*
 * Holds every on-screen text of the game in static fields, filled from a language file whose
 * entries are fetched by number. loadLanguage reads the list of available languages, and
 * constructing an instance with one language code loads the file named after it and copies its
 * entries into the fields through loadStrings. Because all fields are static, each new instance
 * overwrites the texts set by the one before. Several menu arrays share strings with other fields,
 * so loadStrings assigns the source fields before the arrays that copy them.
 */
package unnamed;

public final class LocalizedText {

    public static String appTitle;

    public static String footerText;

    public static String helpText;

    public static String headerText;

    /**
     * Six entries, filled in loadStrings through the local pauseMenuItems; entries 0 to 2 are
     * reused in helpTopics.
     */
    public static String[] screenTitles;

    public static String languageName;

    public static String quitText;

    public static String okText;

    public static String cancelText;

    public static String startText;

    public static String championshipIntro;

    public static String quickRaceHelp;

    public static String timeTrialHelp;

    /**
     * Five entries; entries 1 to 3 are the first three strings of screenTitles.
     */
    public static String[] helpTopics;

    /**
     * Five entries; entries 1 to 3 are the quickRaceHelp, timeTrialHelp and championshipIntro
     * texts.
     */
    public static String[] helpTexts;

    public static String soundText;

    /**
     * Six entries, or seven when GameScreen.moreGamesEnabled is set while loadStrings runs.
     */
    public static String[] mainMenu;

    public static String soundLabel;

    public static String vibrationLabel;

    public static String hintText;

    public static String[] onOffOptions;

    public static String optionsTitle;

    public static String fileHeader;

    public static String pauseTitle;

    public static String resultTitle;

    public static String menuTitle;

    /**
     * Five entries; entries 1 and 2 are copied into quickRaceEndMenu, timeTrialMenu and
     * raceOverMenu.
     */
    public static String[] pauseMenu;

    public static String gameTitle;

    public static String[] cityNames;

    public static String timeText;

    public static String[] terrainNames;

    public static String backText;

    public static String exitText;

    public static String[] quickRaceEndMenu;

    public static String[] timeTrialMenu;

    public static String lapText;

    public static String stageText;

    public static String[] championshipMenu;

    public static String[] quickRaceMenu;

    public static String pauseOption;

    public static String languageHeader;

    /**
     * Holds the first two helpTexts strings.
     */
    public static String raceTips[];

    public static String tutorialText;

    public static String extraOne;

    public static String extraTwo;

    public static String extraThree;

    public static String[] raceOverMenu;

    /**
     * Four entries; the first two are language entries 15 and 16, the same strings as soundLabel
     * and vibrationLabel.
     */
    public static String[] optionsMenu;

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

    /**
     * Three entries read from language entries 163 to 165.
     */
    public static String[] productNames;

    public static String pressAnyKey;
    public static String pressToContinue;
    public static String loadingText;
    public static String soundPrompt;
    public static String confirmText;
    public static String orientationWarning;
    public static String stagePassed;
    public static String stageFailed;
    public static String raceFinished;
    public static String timeLimitFormat;
    public static String winRequired;
    public static String positionFormat;
    public static String stageGoalSuffix;
    public static String positionLabel;
    public static String rankLabel;
    public static String totalTimeLabel;
    public static String bestTimeLabel;
    public static String distanceUnit;
    public static String championshipWon;
    public static String newChampionshipWarning;
    public static String enterNameTitle;
    public static String nameHint1;
    public static String nameHint2;
    public static String playerNameTitle;
    public static String languageTitle;
    public static String helpTitle;
    public static String trackSelectTitle;
    public static String selectHint;
    public static String carSelectTitle;
    public static String resetTitle;
    public static String resetWarning;
    public static String versionLabel;
    public static String creditsText;
    public static String copyrightText;
    public static String moreGamesTitle;
    public static String moreGamesLogText;
    public static String moreGamesUnavailable;
    public static String openBrowserPrompt;
    public static String buyLabel;
    public static String catalogLabel;
    public static String tetrisCatalogLabel;
    public static String fifaText;
    public static String nfsText;
    public static String tetrisText;
    public static String yesLabel;
    public static String noLabel;
    public static String selectLabel;
    public static String backLabel;

    /**
     * Filled by loadLanguage from entry 0 of the language list file; languageCodes holds entry 1
     * of the same file.
     */
    public static String[] languageNames;

    public static String[] languageCodes;

    /**
     * Loads the file named after the code, so code "en" reads "/en.ltp", and fills the static text
     * fields from it.
     */
    public LocalizedText(String code) {
        LanguageFile f = new LanguageFile("/" + code + ".ltp");
        loadStrings(code, f);
    }

    public static final void loadLanguage() {
        // Reads the list file rather than one language's file, so it needs no language code.
        LanguageFile lang = new LanguageFile("/language.ltp");
        languageNames = lang.getStringArray(0);
        languageCodes = lang.getStringArray(1);
    }

    /**
     * Copies numbered entries of f into the static fields. Local arrays such as pauseMenuItems are
     * the same objects as the static arrays they are assigned with, so writing through a local
     * fills the field.
     */
    public final void loadStrings(final String lang, final LanguageFile f) {

        appTitle = f.getString(4);
        footerText = f.getString(5);
        helpText = f.getString(79);
        headerText = f.getString(3);

        // Chained assignment: pauseMenuItems and screenTitles refer to one array, so the writes
        // below fill screenTitles.
        String[] pauseMenuItems = screenTitles = new String[6];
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
        // These three texts are reused in helpTexts, so they must be set before that array is
        // built.
        championshipIntro = f.getString(74);
        quickRaceHelp = f.getString(72);
        timeTrialHelp = f.getString(73);
        soundText = f.getString(45);
        String[] soundOptions = helpTopics = new String[5];
        soundOptions[0] = f.getString(70);
        // Shares the first three screenTitles strings instead of reading them again.
        soundOptions[1] = pauseMenuItems[0];
        soundOptions[2] = pauseMenuItems[1];
        soundOptions[3] = pauseMenuItems[2];
        soundOptions[4] = f.getString(75);

        String[] soundLabels = helpTexts = new String[5];
        soundLabels[0] = f.getString(71);
        soundLabels[1] = quickRaceHelp;
        soundLabels[2] = timeTrialHelp;
        soundLabels[3] = championshipIntro;
        soundLabels[4] = f.getString(76);

        // This local keeps the six-item array even when mainMenu is later replaced with a longer
        // one.
        String[] raceMenuItems = mainMenu = new String[6];
        raceMenuItems[0] = f.getString(7);
        raceMenuItems[1] = f.getString(9);
        raceMenuItems[2] = f.getString(8);
        raceMenuItems[3] = f.getString(12);
        raceMenuItems[4] = f.getString(11);
        raceMenuItems[5] = f.getString(19);

        soundLabel = f.getString(15);

        vibrationLabel = f.getString(16);

        hintText = f.getString(30);

        // Entry 48 comes first and entry 47 second in onOffOptions.
        String[] confirmLabels = onOffOptions = new String[2];
        confirmLabels[0] = f.getString(48);

        confirmLabels[1] = f.getString(47);

        optionsTitle = f.getString(50);

        fileHeader = f.getString(68);

        pauseTitle = f.getString(66);

        resultTitle = f.getString(67);

        menuTitle = f.getString(20);
        // Entries 12 and 19 also appear in mainMenu, at positions 3 and 5.
        String[] yesNoLabels = pauseMenu = new String[5];
        yesNoLabels[0] = f.getString(21);
        yesNoLabels[1] = f.getString(22);
        yesNoLabels[2] = f.getString(23);
        yesNoLabels[3] = f.getString(12);
        yesNoLabels[4] = f.getString(19);
        gameTitle = f.getString(33);

        String[] raceLabels = cityNames = new String[6];
        raceLabels[0] = f.getString(51);

        raceLabels[1] = f.getString(52);

        raceLabels[2] = f.getString(53);

        raceLabels[3] = f.getString(55);

        raceLabels[4] = f.getString(58);

        raceLabels[5] = f.getString(59);


        // Entries 0 and 2 come from pauseMenu; only entry 1 is read from the file, and
        // quickRaceMenu reuses it.
        String[] restartLabels = quickRaceEndMenu = new String[3];
        restartLabels[0] = yesNoLabels[1];
        restartLabels[1] = f.getString(44);
        restartLabels[2] = yesNoLabels[2];

        String[] resumeLabels = timeTrialMenu = new String[2];
        resumeLabels[0] = yesNoLabels[1];

        resumeLabels[1] = yesNoLabels[2];

        String[] abortLabels = championshipMenu = new String[2];
        abortLabels[0] = f.getString(36);

        abortLabels[1] = f.getString(37);

        String[] exitLabels = quickRaceMenu = new String[2];
        exitLabels[0] = f.getString(43);

        // Same string as quickRaceEndMenu[1].
        exitLabels[1] = restartLabels[1];


        confirmYes = f.getString(86);

        confirmNo = f.getString(83);

        confirmQuestion = f.getString(84);

        lapText = f.getString(87);

        exitPrompt = f.getString(85);

        String[] sideLabels = raceOverMenu = new String[2];
        sideLabels[0] = yesNoLabels[1];

        sideLabels[1] = yesNoLabels[2];

        String[] rallyLabels = optionsMenu = new String[4];
        rallyLabels[0] = f.getString(15);

        rallyLabels[1] = f.getString(16);

        rallyLabels[2] = f.getString(17);

        rallyLabels[3] = f.getString(18);


        controlsText = f.getString(88);
        restartText = f.getString(96);
        resumeText = f.getString(95);

        String[] emptyLabels = productNames = new String[3];
        emptyLabels[0] = f.getString(163);
        emptyLabels[1] = f.getString(164);
        emptyLabels[2] = f.getString(165);

        helpHeader = f.getString(98);
        // The only text here read with getAltString rather than getString.
        helpAlt = f.getAltString(97);
        musicText = f.getString(89);
        effectsText = f.getString(90);

        quitPrompt = f.getString(91);

        playerLabel = f.getString(105);
        playerAltLabel = f.getString(106);

        scoreText = f.getString(108);
        scoreAlt = f.getString(109);
        // When set, a seven-item array replaces mainMenu: items 0 to 5 copy the six existing
        // entries in order and item 6 is language entry 13.
        if (GameScreen.moreGamesEnabled) {
            String[] items = new String[raceMenuItems.length + 1];
            for (int i = 0; i < items.length; i++)
                if (i != items.length - 1)
                    items[i] = raceMenuItems[i];
                else
                    items[i] = f.getString(13);
            mainMenu = items;
        }

        // Built from helpTexts entries 0 and 1, so those must already be filled.
        String[] soundChoices = raceTips = new String[2];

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
        // Order in terrainNames is entry 63, then 61, then 62.
        String[] dataLabels = terrainNames = new String[3];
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

        // From here on, entries 112 to 162 map one to one onto the fields in ascending order.
        extraOne = f.getString(112);
        extraTwo = f.getString(113);
        extraThree = f.getString(114);

        pressAnyKey = f.getString(115);
        pressToContinue = f.getString(116);
        loadingText = f.getString(117);
        soundPrompt = f.getString(118);
        confirmText = f.getString(119);
        orientationWarning = f.getString(120);
        stagePassed = f.getString(121);
        stageFailed = f.getString(122);
        raceFinished = f.getString(123);
        timeLimitFormat = f.getString(124);
        winRequired = f.getString(125);
        positionFormat = f.getString(126);
        stageGoalSuffix = f.getString(127);
        positionLabel = f.getString(128);
        rankLabel = f.getString(129);
        totalTimeLabel = f.getString(130);
        bestTimeLabel = f.getString(131);
        distanceUnit = f.getString(132);
        championshipWon = f.getString(133);
        newChampionshipWarning = f.getString(134);
        enterNameTitle = f.getString(135);
        nameHint1 = f.getString(136);
        nameHint2 = f.getString(137);
        playerNameTitle = f.getString(138);
        languageTitle = f.getString(139);
        helpTitle = f.getString(140);
        trackSelectTitle = f.getString(141);
        selectHint = f.getString(142);
        carSelectTitle = f.getString(143);
        resetTitle = f.getString(144);
        resetWarning = f.getString(145);
        versionLabel = f.getString(146);
        creditsText = f.getString(147);
        copyrightText = f.getString(148);
        moreGamesTitle = f.getString(149);
        moreGamesLogText = f.getString(150);
        moreGamesUnavailable = f.getString(151);
        openBrowserPrompt = f.getString(152);
        buyLabel = f.getString(153);
        catalogLabel = f.getString(154);
        tetrisCatalogLabel = f.getString(155);
        fifaText = f.getString(156);
        nfsText = f.getString(157);
        tetrisText = f.getString(158);
        yesLabel = f.getString(159);
        noLabel = f.getString(160);
        selectLabel = f.getString(161);
        backLabel = f.getString(162);

    }
}
