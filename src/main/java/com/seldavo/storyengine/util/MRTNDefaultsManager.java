/*
 * Seeds the story's default state through a singleton bound to the first context it is given. It
 * writes check-in responses, locked specialist records and bio data into separate
 * SharedPreferences files, and pushes matching story variables, plus day-of-week and time-of-day
 * flags, into TwineStoryState through updateVariablesWithDictionary.
 * createDefaultsWithCurrentState runs these steps in one fixed sequence. The specialist step
 * writes only when its file is empty, while the check-in and bio data steps replace their stored
 * data on every call. didLanguageChange separately compares the device language with the one kept
 * in the settings file and records the new one.
 */
package com.seldavo.storyengine.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.seldavo.storyengine.R;
import com.seldavo.storyengine.engine.MRTNSpecialistObj;
import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineOperation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class MRTNDefaultsManager implements MRTNGlobalDefines {

    /**
     * Created on the first sharedManager call; the context passed then is kept for every later
     * caller, and contexts passed afterwards are ignored.
     */
    private static MRTNDefaultsManager sharedMyManager = null;
    private final Context context;

    private MRTNDefaultsManager(Context context) {
        this.context = context;
    }

    public static synchronized MRTNDefaultsManager sharedManager(Context context) {
        if (sharedMyManager == null) {
            sharedMyManager = new MRTNDefaultsManager(context);
        }
        return sharedMyManager;
    }

    public void createDefaultsWithCurrentState() {
        createDefaultSettings();
        createDefaultLockedSpecialists();
        createDefaultBioData();
        updateTwineVariables();
        createDefaultMarkResponses();
    }

    /**
     * Builds one map of set operations and applies it in a single updateVariablesWithDictionary
     * call, so the day name and all four time flags change together.
     */
    void updateTwineVariables() {
        Map<String, TwineOperation> vars = new HashMap<String, TwineOperation>();
        TwineOperation day = null;
        // Uses the default locale, so the stored day name follows the device language, e.g. the
        // full weekday name such as "Monday" on an English device.
        DateFormat dateFormatter = new SimpleDateFormat("EEEE");
        Calendar calendar = Calendar.getInstance();
        String finalDay = dateFormatter.format(calendar.getTime());
        day = new TwineOperation();
        day.value = finalDay;
        day.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        vars.put("$dayOfWeek", day);

        int isMorning = 0;
        int isAfternoon = 0;
        int isEvening = 0;
        int isNight = 0;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Exactly one flag becomes 1: hours 21-23 and 0-4 are night, 17-20 evening, 5-11 morning
        // and 12-16 afternoon. For example, hour 16 fails every earlier test and lands on
        // afternoon.
        if (hour > 20 || hour < 5) {
            isNight = 1;
        } else if (hour > 16) {
            isEvening = 1;
        } else if (hour < 12) {
            isMorning = 1;
        } else {
            isAfternoon = 1;
        }

        TwineOperation night = new TwineOperation();
        night.number = isNight;
        night.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        TwineOperation eve = new TwineOperation();
        eve.number = isEvening;
        eve.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        TwineOperation morn = new TwineOperation();
        morn.number = isMorning;
        morn.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        TwineOperation noon = new TwineOperation();
        noon.number = isAfternoon;
        noon.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        vars.put("$isNight", night);
        vars.put("$isEvening", eve);
        vars.put("$isMorning", morn);
        vars.put("$isAfternoon", noon);

        String cityVar = (String) TwineStoryState.sharedManager(context).getImmutableVariableList().get("$userCity");
        // The city is blanked only when the variable is absent, so a city already held in the
        // story state is not overwritten.
        if (cityVar == null) {
            TwineOperation blankUserCity = new TwineOperation();
            blankUserCity.value = "";
            blankUserCity.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
            vars.put("$userCity", blankUserCity);
        }
        TwineStoryState.sharedManager(context).updateVariablesWithDictionary(vars);
    }

    void createDefaultMarkResponses() {
        SharedPreferences systemCheckInResponsesDict = context.getSharedPreferences(kMarkResponsesKey, Context.MODE_PRIVATE);
        String[] arr = context.getResources().getStringArray(R.array.kDefaultCheckinMsgs);
        SharedPreferences.Editor editor = systemCheckInResponsesDict.edit();

        // Clearing first drops responses left over from a longer earlier array, so only the
        // current resource entries remain.
        editor.clear();
        for (int i = 0; i < arr.length; i++) {
            // Keys are the prefix plus the index, e.g. kMarkResponsesKey + "0" for the first
            // message, so readers can walk them in order.
            editor.putString(kMarkResponsesKey + i, arr[i]);
        }

        editor.apply();
    }

    void createDefaultSettings() {
        // Nothing
    }


    /**
     * Reads four string arrays in parallel by index; the titles array sets the count, so the other
     * three must be at least as long.
     */
    void createDefaultLockedSpecialists() {
        SharedPreferences specialistsDict = context.getSharedPreferences(kSpecialistsKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = specialistsDict.edit();
        Hashtable<String, Object> tempDict = new Hashtable();

        ArrayList<String> specialistsTitles = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.specialistsTitles)));
        ArrayList<String> specialistsNames = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.specialistsNames)));
        ArrayList<String> specialistStoryVariables = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.specialistsStoryVariables)));
        ArrayList<String> specialistIntroEmails = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.specialistsIntroEmails)));

        // Runs only on an empty specialists file, so specialists already stored, and their locked
        // state, survive later calls.
        if (specialistsDict.getAll().size() == 0) {
            Hashtable<String, TwineOperation> specialistVariableDict = new Hashtable<String, TwineOperation>();
            for (int x = 0; x < specialistsTitles.size(); x++) {
                MRTNSpecialistObj spec = new MRTNSpecialistObj();
                spec.title = specialistsTitles.get(x);
                spec.name = specialistsNames.get(x);
                spec.isLocked = true;
                spec.imageName = "fillerSpecImage";
                spec.introEmailTitle = specialistIntroEmails.get(x);
                spec.ranking = x;
                // Keyed by name, so two specialists sharing a name collapse into the later one.
                tempDict.put(spec.name, spec);

                TwineOperation operation = new TwineOperation();
                // Each specialist's story variable starts at 0 through an "=" operation.
                operation.setOperationFromString("=");
                operation.number = 0;
                specialistVariableDict.put(specialistStoryVariables.get(x), operation);
            }

            Gson json = new Gson();
            editor.clear();
            // Hashtable key order is not insertion order, so the "Specialist" + i index does not
            // follow the arrays; the ranking field keeps the original position.
            Object[] keys = tempDict.keySet().toArray();
            for (int i = 0; i < keys.length; i += 1) {
                MRTNSpecialistObj specialistObj = (MRTNSpecialistObj) tempDict.get(keys[i]);
                Specialist simpleSpecialist = new Specialist();
                simpleSpecialist.name = specialistObj.name;
                simpleSpecialist.title = specialistObj.title;
                simpleSpecialist.imageName = specialistObj.imageName;
                simpleSpecialist.introEmailTitle = specialistObj.introEmailTitle;
                simpleSpecialist.isLocked = specialistObj.isLocked;
                simpleSpecialist.ranking = specialistObj.ranking;
                // Each entry is stored as Gson JSON of the plain Specialist model rather than the
                // engine object.
                editor.putString("Specialist" + i, json.toJson(simpleSpecialist));
            }
            editor.apply();

            TwineStoryState.sharedManager(context).updateVariablesWithDictionary(specialistVariableDict);
        }
    }

    /**
     * Sets $HeartRate, $BloodPressure and $BodyTemp to "Broken" both in the story state and, as
     * one JSON map, under kBioDataKey, replacing any earlier values.
     */
    void createDefaultBioData() {

        SharedPreferences bioDataDict = context.getSharedPreferences(kBioDataKey, Context.MODE_PRIVATE);
        String[] bioDataStoryVariables = new String[]{"$HeartRate", "$BloodPressure", "$BodyTemp"};

        Map<String, TwineOperation> tempDict = new HashMap<>();
        Hashtable<String, String> bioDataVariableDict = new Hashtable<String, String>();

        for (int x = 0; x < bioDataStoryVariables.length; x++) {
            bioDataVariableDict.put(bioDataStoryVariables[x], "Broken");
            TwineOperation operation = new TwineOperation();
            operation.setOperationFromString("=");
            operation.value = "Broken";
            tempDict.put(bioDataStoryVariables[x], operation);
        }

        // Use the storyengine to update the global variables
        TwineStoryState.sharedManager(context).updateVariablesWithDictionary(tempDict);

        // Store it in the settings
        Gson json = new Gson();
        SharedPreferences.Editor editor = bioDataDict.edit();
        editor.clear();
        editor.putString(kBioDataKey, json.toJson(bioDataVariableDict));
        editor.apply();
    }

    public boolean didLanguageChange() {
        String language = Locale.getDefault().toString();
        // Keeps only the first two characters of the locale string, e.g. "fr_FR" becomes "fr".
        if (language.length() > 2) {
            language = language.substring(0, 2);
        }
        SharedPreferences settingsDict = context.getSharedPreferences(kSettingsKey, Context.MODE_PRIVATE);

        String[] supportedLanguages = {"en", "fr", "it", "de", "es"};
        // Any other language is compared as the "en" that is stored for it.
        if (!Arrays.asList(supportedLanguages).contains(language)) {
            language = "en";
        }
        boolean didChange = false;
        // An empty stored value on first run always counts as a change.
        if (!settingsDict.getString("language", "").equals(language)) {
            didChange = true;
            SharedPreferences.Editor editor = settingsDict.edit();
            // The loop writes "en" for each entry before the match and then the matched code, and
            // the last put wins. For "fr" it writes "en", then "fr", then stops, so "fr" is
            // stored.
            for (String lang : supportedLanguages) {
                if (lang.contains(language)) {
                    editor.putString("language", language);
                    break;
                }
                editor.putString("language", "en");
            }

            editor.apply();
        }
        return didChange;
    }


}
