/*
 * Converts passages to and from JSON for saving. Each passage becomes an object with one key, the
 * simple name of its class, whose value is the passage's Gson JSON as a string, so the concrete
 * type survives a reload. Objects without such a key are read in an untyped legacy form, where the
 * type is guessed from tId and link contents. A static cachedJsonArray holds already-serialized
 * list entries: listFromJson seeds it, passageAddToJson appends to it and removeElementFromCache
 * trims it, so callers must keep it in step with the list they save.
 */
package com.seldavo.storyengine.model.passage;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.seldavo.storyengine.engine.TwineStoryState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwinePassageFactory {

    /**
     * Index i holds the serialized form of list element i. Entries are never refreshed, so a
     * passage changed after it was cached is saved in its old form.
     */
    private static JSONArray cachedJsonArray = new JSONArray();

    private static JSONObject toJsonObject(final TwinePassage twinePassage) throws JSONException {
        final Gson gson = new Gson();
        final JSONObject jsonObject = new JSONObject();

        // Subclasses without a branch here, such as TwineTypingPassage, are stored under the
        // TwinePassage key and come back as plain TwinePassage.
        if (twinePassage instanceof TwineLinkWaitPassage) {
            jsonObject.put(TwineLinkWaitPassage.class.getSimpleName(), gson.toJson(twinePassage));

        } else if (twinePassage instanceof TwineWaitPassage) {
            jsonObject.put(TwineWaitPassage.class.getSimpleName(), gson.toJson(twinePassage));

        } else {
            jsonObject.put(TwinePassage.class.getSimpleName(), gson.toJson(twinePassage));
        }

        return jsonObject;
    }

    private static TwinePassage passageFromJsonObject(final JSONObject jsonObject) throws JSONException {
        final Gson gson = new Gson();
        final TwinePassage result;

        if (jsonObject.has(TwineLinkWaitPassage.class.getSimpleName())) {
            final String raw = jsonObject.getString(TwineLinkWaitPassage.class.getSimpleName());
            result = gson.fromJson(raw, TwineLinkWaitPassage.class);

        } else if (jsonObject.has(TwineWaitPassage.class.getSimpleName())) {
            final String raw = jsonObject.getString(TwineWaitPassage.class.getSimpleName());
            result = gson.fromJson(raw, TwineWaitPassage.class);

        } else if (jsonObject.has(TwinePassage.class.getSimpleName())) {
            final String raw = jsonObject.getString(TwinePassage.class.getSimpleName());
            result = gson.fromJson(raw, TwinePassage.class);

        } else {
            // For an empty object, keys().next() throws NoSuchElementException instead of logging.
            Log.w(TwinePassageFactory.class.getSimpleName(), "Attempted to parse unrecognized Passage type ["
                    + jsonObject.keys().next()
                    + "]; ignoring.");
            result = null;
        }

        return result;
    }

    public static String toJson(final TwinePassage twinePassage) throws JSONException {
        return toJsonObject(twinePassage).toString();
    }

    public static String toJson(final List<TwinePassage> twinePassageList) throws JSONException {
        final JSONArray jsonArray = new JSONArray();

        for (final TwinePassage twinePassage : twinePassageList) {
            jsonArray.put(toJsonObject(twinePassage));
        }

        return jsonArray.toString();
    }

    public static String passageAddToJson(final List<TwinePassage> twinePassageList)
            throws JSONException {
        // Assumes the list only grows by appending. With a cache of 3 and a list of 5, only
        // elements 3 and 4 are serialized; a list of 2 after a cache of 3 resets the cache and
        // serializes both elements.
        if (twinePassageList.size() < cachedJsonArray.length()) {
            // the list shrank; rebuild the cache from scratch
            cachedJsonArray = new JSONArray();
        }

        final Object[] allInputElements = twinePassageList.toArray();

        for (int i = cachedJsonArray.length(); i < allInputElements.length; i++) {
            cachedJsonArray.put(toJsonObject((TwinePassage) allInputElements[i]));
        }

        return cachedJsonArray.toString();
    }

    public static TwinePassage passageFromJson(final String rawJson) throws JSONException {
        final JSONObject jsonObject = new JSONObject(rawJson);
        TwinePassage result = passageFromJsonObject(jsonObject);

        if (result == null) {
            result = passageFromLegacyJson(rawJson);
        }

        return result;
    }

    public static List<TwinePassage> listFromJson(final String rawJson) throws JSONException {
        final List<TwinePassage> result = new ArrayList<>();
        // Replaces the cache with the raw array; a fallback to legacy empties it instead.
        cachedJsonArray = new JSONArray(rawJson);

        for (int i = 0; i < cachedJsonArray.length(); i++) {
            final JSONObject jsonObject = cachedJsonArray.getJSONObject(i);
            final TwinePassage parsed = passageFromJsonObject(jsonObject);

            // Only the first element decides the format. An unparsable later element is dropped
            // from the result but stays in the cache, so the cache can end up longer than the
            // list.
            if (parsed != null) {
                result.add(parsed);
            } else if (result.isEmpty()) {
                // The first element is not in the typed format,
                // so parse the whole list as legacy json
                Log.w(TwinePassageFactory.class.getSimpleName(), "Falling back to legacy list parsing...");
                // The next passageAddToJson then writes the whole list in the typed format.
                cachedJsonArray = new JSONArray();
                return listFromLegacyJson(rawJson);
            }
        }

        return result;
    }

    private static TwinePassage passageFromLegacyJson(@NonNull final String rawJson) throws JSONException {
        final Gson gson = new Gson();
        final JSONObject jsonObject = new JSONObject(rawJson);
        final TwinePassage result;

        // A tId of WAITLINK, in any letter case, marks a link-wait passage.
        if (jsonObject.has("tId") && "WAITLINK".equalsIgnoreCase(jsonObject.getString("tId"))) {
            result = gson.fromJson(rawJson, TwineLinkWaitPassage.class);
        } else {
            TwinePassage passage = gson.fromJson(rawJson, TwinePassage.class);
            // A passage with two or more links becomes a wait passage if its second link is a
            // check-in link or its first link's duration exceeds
            // TwineStoryState.getLongestTypingSpeed(). For example, if that returns 10, a first
            // duration of 12 qualifies, and the string is parsed again as TwineWaitPassage.
            if (passage.links.size() >= 2 &&
                    (passage.links.elementAt(1).isCheckInLink() ||
                    passage.links.elementAt(0).durationInSeconds > TwineStoryState.getLongestTypingSpeed())) {
                result = gson.fromJson(rawJson, TwineWaitPassage.class);
            } else {
                result = passage;
            }
        }

        return result;
    }

    private static List<TwinePassage> listFromLegacyJson(@NonNull final String rawJson) throws JSONException {
        final Gson gson = new Gson();
        final List<TwinePassage> result = new ArrayList<>();
        final JSONArray array = new JSONArray(rawJson);

        for (int i = 0; i < array.length(); i++) {
            final TwinePassage parsed = passageFromLegacyJson(array.getString(i));
            result.add(parsed);
        }

        return result;
    }

    /**
     * Must mirror a removal at the same index in the saved list. Otherwise a removal followed by
     * an append leaves the list as long as the cache, so nothing new is serialized and the removed
     * passage stays in the output.
     */
    public static void removeElementFromCache(final int index) {
        cachedJsonArray.remove(index);
    }
}
