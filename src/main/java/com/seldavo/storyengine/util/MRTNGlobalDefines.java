/*
 * Holds constants used across the app: setting keys, sound and font names, link durations, link
 * choice indexes, outbound links, and the preference file names that MRTNDefaultsManager reads and
 * writes. Classes that implement the interface, as MRTNDefaultsManager does, use these names
 * without a prefix.
 */
package com.seldavo.storyengine.util;

/**
 * Interface fields are implicitly public, static and final, so each value here is a compile-time
 * constant.
 */
public interface MRTNGlobalDefines {
    public static final String kBaseCDNUrl = "https://s3-us-west-2.amazonaws.com/martian-assets/stories/";

    /**
     * The six setting keys, setting1 to setting6, are all distinct, so no two settings share a
     * stored entry.
     */
    public static final String kSettingChangeStory = "setting5";
    public static final String kSettingFastFFWD = "setting6";

    /**
     * didLanguageChange stores the language code under the literal key "language" in the settings
     * file, not under this key.
     */
    public static final String kSettingLanguage = "setting2";

    public static final String kSettingWatch = "setting1";

    public static final String kSettingMusic = "setting3";

    public static final String kSettingSfx = "setting4";


    public static final String kSfxSTATUSMESSAGE = "MARTIAN_Answer_prompt_01";
    public static final String kSfxMARKMESSAGE = "message";
    public static final String kSfxNotification = "message_nasa";
    public static final String kSfxSNACKBAR = "nasa";
    public static final String kSfxCHECKIN = "Check_IN_03";
    public static final String kSfxFFWD = "MRTN_FFWRD_3";
    public static final String kSfxDECISIONMESSAGE = "Display_Choice_04";
    public static final String kSfxBUTTON = "Player_Response_03";
    public static final String kSfxCloseEmail = "MARTIAN_Close_email";
    public static final String kSfxOpenEmail = "MARTIAN_Open_email";
    public static final String kSfxOpenTeamMenu = "MARTIAN_Open_Team_Menu";

    public static final String kBGMUSIC = "MARTIAN_Music_4";

    public static final String kSfxBEEP = "beep";


    /**
     * Minimum and default are equal, so the default never falls below the minimum.
     */
    public static final double kMinimumLinkDuration = 3.0;
    public static final double kDefaultLinkDuration = 3.0;

    /**
     * Preference file names of the stored specialists, check-in responses and settings.
     */
    public static final String kSpecialistsKey = "specialistsDict";
    /**
     * Also the prefix of the entry keys inside that file: message i of the default check-in array
     * is stored under this name followed by i, for example systemCheckInResponses0.
     */
    public static final String kMarkResponsesKey = "systemCheckInResponses";
    /**
     * This file holds the "language" entry that didLanguageChange compares with the device
     * language.
     */
    public static final String kSettingsKey = "settingsDict";
    /**
     * Used both as a preference file name and as the key of the JSON entry inside that file.
     */
    public static final String kBioDataKey = "bioDataDict";
    public static final String kLinkFontName = "Avenir-Black";
    public static final String kPassageFontName = "Avenir-Book";
    public static final String kMessageFontName = "Avenir-Book";
    public static final String kSectionFontName = "Avenir-Book";
    public static final String kSubtextFontName = "Avenir-Book";

    public final static String watchActivityShown = "was_wear_shown";
    public static final boolean kDebugOnSettingsEnabled = true;

    /**
     * Index of each of the two link choices.
     */
    public static final int LEFT_LINK_INDEX = 0;
    public static final int RIGHT_LINK_INDEX = 1;

    public static final String watchTrailerLink = "https://www.youtube.com/watch?v=Ue4PCI0NamI";
    public static final String buyTicketsLink = "http://www.fandango.com/themartian_183474/movieoverview";
    public static final String readTheBookLink = "http://hyperurl.co/nxq79j";
    public static final String moreLittleGamesLink = "http://www.studio.example";
    public static final String mailAddress = "feedback@studio.example";
    public static final String privacyLink = "http://privacy.example/us/privacy.html";
    /**
     * These are kept equal to the phone link durations above; the minimum and the default share
     * the same value.
     */
    public static final double kMinimumWatchLinkDuration = 3.0;
    public static final double kDefaultWatchLinkDuration = 3.0;
}
