/*
 * Records analytics events from app code. Every public entry point builds a flat JSON object of
 * string pairs and tags it with an event name under "~e". It then adds shared fields from
 * PyzeManager and passes the object to PyzePost.save, after which the event name is appended to a
 * running "eventflow" string in the SDK's shared preferences. Free-form events go through
 * postCustomEventWithAttributes, which rejects an empty name and more than 100 attributes. The
 * nested category classes build a fixed map of named fields and merge it with caller attributes
 * through saveKeyValue, or through sendExplicitActivationsViaTraits for activations. All methods
 * are static and hold no state of their own; the only shared state is the preferences string and
 * what PyzeManager returns.
 */
package com.valravik.android;

import android.text.TextUtils;

import com.valravik.android.constants.Constants;
import com.valravik.android.events.dto.PyzeGeoPoint;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for posting events. Every path ends in PyzePost.save with a JSONObject whose
 * values are all strings. Callers that reach saveEventFlow also add one token per event to the
 * stored event flow, in call order.
 */
public class PyzeEvents {
    /**
     * Post an event to Pyze without any attributes.
     *
     * @param event String representing the event occurrence.
     */
    public static void postCustomEvent(String event) {
        // Passing null skips the attribute loop in postCustomEventWithAttributes, so the saved
        // payload holds only "~e", "~r" and the common data. The empty-name check still applies,
        // so postCustomEvent("") throws IllegalArgumentException and nothing is saved.
        postCustomEventWithAttributes(event, null);
    }

    /**
     * Post a timed event. When a start time is given, the seconds elapsed since then are added
     * to the attributes as "elapsedSeconds".
     *
     * @param event      String representing the event occurrence.
     * @param startTime  Timer reference taken when the timed activity began, or 0 for none.
     * @param attributes Key value pairs to be associated with this event occurrence.
     */
    public static void postTimedWithEventName(String event, double startTime, HashMap<String, String> attributes) {
        // A start time of exactly 0.0 means "no timer": no elapsed value is computed and the event
        // is posted with the attributes unchanged. Any other value, including a negative one, is
        // treated as a reading from PyzeMetrics.getTimerReference().
        if (startTime != 0.0) {
            // Elapsed time is the current timer reading minus the stored start, in the same units
            // the timer uses. For example, a start of 120.0 and a current reading of 125.5 give
            // 5.5.
            double elapsed = PyzeMetrics.getTimerReference() - startTime;
            // A negative result means the start reading is later than the current one. In that
            // case no "elapsedSeconds" entry is added, but the event is still posted below.
            if (elapsed >= 0.0) {
                // A null map is replaced only on this branch, where there is a value to carry.
                // When the caller passes its own map, that map is changed in place and still holds
                // "elapsedSeconds" after the call returns.
                if (attributes == null) {
                    attributes = new HashMap<>();
                }
                // String concatenation uses Double's text form, so 5.5 becomes "5.5" and 3.0
                // becomes "3.0". A caller-supplied "elapsedSeconds" key is overwritten by this
                // value.
                attributes.put("elapsedSeconds", "" + elapsed);
                Log.d("Posted timed event: " + event + " with elapsed time: " + elapsed);
            } else {
                // Despite the wording, nothing has been posted yet at this point. The post happens
                // on the next statement for every path through this method.
                Log.d("Posted timed event: " + event + " without elapsed time.");
            }
        }
        // Runs for every start time, timed or not. The name check and the 100-attribute limit in
        // postCustomEventWithAttributes apply here too, so an empty name throws only after any
        // elapsed value has already been added to the caller's map.
        postCustomEventWithAttributes(event, attributes);
    }

    /**
     * The long start time widens to double. With null attributes a new map is created only when
     * the elapsed time is non-negative; otherwise null reaches postCustomEventWithAttributes and
     * only the base fields are saved.
     */
    public static void postTimedWithEventName(String event, long startTime) {
        postTimedWithEventName(event, startTime, null);
    }

    /**
     * Post an event to Pyze along with attributes specific to this particular event.
     *
     * @param event      String representing the event occurrence.
     * @param attributes Key value pairs to be associated with this event occurrence.
     */
    public static void postCustomEventWithAttributes(String event, HashMap<String, String> attributes) {
        // Validation comes before any work. A null or empty name throws with nothing saved and
        // nothing appended to the event flow, and callers of the timed variants see the same
        // exception.
        if (event == null || event.length() == 0) {
            throw new IllegalArgumentException("event cannot be null or empty");
        }

        // One JSONObject carries the whole event. Base fields go in first and caller attributes
        // after them, so on a key clash the attribute wins.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("~e", event);
            // Reachability is read at post time, so it reflects the network state when the event
            // is recorded, not when it is later sent.
            jsonObject.put("~r", PyzeServiceReachability.getReachability(PyzeManager.getContext()));
            // If adding common data throws JSONException, the stack trace is printed and the
            // method goes on. The event is then saved with whatever fields were already put.
            PyzeManager.sendCommonData(PyzeManager.getContext(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When attributes are null or empty the payload stays as built above, and the size check
        // is never reached.
        if (attributes != null && !attributes.isEmpty()) {
            int size = attributes.size();
            // At most 100 attributes are accepted: 100 passes and 101 throws. The throw comes
            // after the base fields are built but before PyzePost.save, so an oversized map queues
            // no event and adds no event-flow token.
            if (size > 100) {
                Log.d(String.format(
                        "attributes size is %d, exceeding the maximum size of %d.  Did the caller make an error?", size,
                        100));
                throw new IllegalArgumentException(String.format(
                        "attributes size is %d, exceeding the maximum size of %d.  Did the caller make an error?",
                        size, 100));
            }

            // Entries are put after "~e" and "~r". An attribute named "~e" therefore replaces the
            // event name in the saved payload, while the event flow still records the original
            // name passed to this method.
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                try {
                    // A null key is stored under "". If the map also holds a real "" key, both
                    // land on the same JSON key and whichever the HashMap iterates last wins.
                    if (k == null) {
                        k = "";
                    }

                    // A null value becomes "", so the key is still present in the payload rather
                    // than dropped.
                    if (v == null) {
                        v = "";
                    }

                    jsonObject.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The payload is handed to PyzePost under type "e", the same type saveKeyValue uses for
        // the category events.
        PyzePost.save(PyzeManager.getContext(), "e", jsonObject, null, false);
        // The flow token is appended only after save returns, so the flow order matches the order
        // in which events were passed to PyzePost.
        saveEventFlow(event);
    }

    /**
     * Shared builder for every category event except activation. Pairs are copied from kvMap, then
     * from attributes, then reachability and common data are added, and the result is saved under
     * type "e". It adds no event-flow token; each caller does that after this returns.
     */
    private static void saveKeyValue(Map<String, String> kvMap, HashMap<String, String> attributes) {
        JSONObject jsonObject = new JSONObject();

        // kvMap holds the fixed fields of one event, always including "~e" in the shown callers.
        if (kvMap != null && !kvMap.isEmpty()) {
            for (Map.Entry<String, String> entry : kvMap.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                try {
                    // TextUtils.isEmpty is true for both null and "", so null keys and null values
                    // both end up as "". For example, postLiveChatStartedWithTopic(null, ...)
                    // saves "topic" with an empty value.
                    if (TextUtils.isEmpty(k)) {
                        k = "";
                    }

                    if (TextUtils.isEmpty(v)) {
                        v = "";
                    }

                    jsonObject.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Reached only for a null or empty kvMap. Every shown caller puts "~e" first, so none
            // of them reaches this log.
            if (Constants.LOGS_ENABLED) {
                Log.d("attributes is empty.  Did the caller make an error?");
            }
        }

        // Caller attributes go in after the fixed fields, so they overwrite them on a clash. kvMap
        // {"~e":"CartView","cartId":"c1"} with attributes {"cartId":"c2"} saves cartId "c2". No
        // size limit is applied here, unlike postCustomEventWithAttributes.
        if (attributes != null && !attributes.isEmpty()) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                try {
                    if (TextUtils.isEmpty(k)) {
                        k = "";
                    }

                    if (TextUtils.isEmpty(v)) {
                        v = "";
                    }

                    jsonObject.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // "~r" is put after the attributes, so a caller's "~r" is replaced by the measured
            // reachability. In postCustomEventWithAttributes the order is reversed, and there a
            // caller's "~r" wins.
            jsonObject.put("~r", PyzeServiceReachability.getReachability(PyzeManager.getContext()));
            // Common data is added last and so overwrites any same-named key from kvMap or
            // attributes. A JSONException here still leaves the pairs copied so far in the saved
            // payload.
            PyzeManager.sendCommonData(PyzeManager.getContext(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PyzePost.save(PyzeManager.getContext(), "e", jsonObject, null, false);
    }

    /**
     * Same two-map merge as saveKeyValue, used only by PyzeExplicitActivation. Two steps differ:
     * no "~r" is added, and the payload is saved under type "t" instead of "e".
     */
    private static void sendExplicitActivationsViaTraits(Map<String, String> kvMap, HashMap<String, String> attributes) {
        JSONObject jsonObject = new JSONObject();

        if (kvMap != null && !kvMap.isEmpty()) {
            for (Map.Entry<String, String> entry : kvMap.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                try {
                    if (TextUtils.isEmpty(k)) {
                        k = "";
                    }

                    if (TextUtils.isEmpty(v)) {
                        v = "";
                    }

                    jsonObject.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (Constants.LOGS_ENABLED) {
                Log.d("attributes is empty.  Did the caller make an error?");
            }
        }

        if (attributes != null && !attributes.isEmpty()) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                try {
                    if (TextUtils.isEmpty(k)) {
                        k = "";
                    }

                    if (TextUtils.isEmpty(v)) {
                        v = "";
                    }

                    jsonObject.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Only common data is added on top of the merged pairs, so caller attributes that
            // clash with common data are overwritten here as well.
            PyzeManager.sendCommonData(PyzeManager.getContext(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The log is written before PyzePost.save is called and does not depend on its outcome.
        Log.d("sendExplicitActivationsViaTraits: success");
        // Type "t" routes this payload apart from the "e" events; any later handling of the two
        // types is up to PyzePost.
        PyzePost.save(PyzeManager.getContext(), "t", jsonObject, null, false);
    }

    /**
     * Keeps an ordered trail of every event posted through this class as one string in the SDK
     * preferences. Each call reads the current string, appends one token and writes the whole
     * string back.
     */
    private static void saveEventFlow(String event) {
        // Without a context there are no preferences to read. The token is dropped silently while
        // the event itself may already have been saved.
        if (PyzeManager.getContext() != null) {
            // Get existing eventflow if it's there in shared preferences.
            String eventflow = PyzeManager.getPyzePreferences(PyzeManager.getContext()).getString("eventflow", "");
            // Each token is "$$" + name + "~~0". A first "Login" gives "$$Login~~0", and a
            // following "CartView" makes it "$$Login~~0$$CartView~~0". The trailing "~~0" is fixed
            // for every token.
            String tempEventflow = "$$" + event + "~~0";
            // If event flow is empty, then we start off with '$$event~~0'.
            // Otherwise, just concatenate to the existing eventflow: '$$event1~~0$$event2~~0'
            if (TextUtils.isEmpty(eventflow)) {
                eventflow = tempEventflow;
            } else {
                eventflow = eventflow + tempEventflow;
            }

            // Commit the eventflow back into shared preferences.
            PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putString("eventflow", eventflow).commit();
        }

    }

    /**
     * Support events tied to an order. Each method puts its fixed "~e" name and fields in a new
     * map, merges it with the caller attributes through saveKeyValue, then appends the same name
     * to the event flow.
     */
    public static class PyzeCommerceSupport {
        public static void postLiveChatStartedWithTopic(String topic,
                                                        String orderNumber,
                                                        HashMap<String, String> attributes) {
            // A new map per call, so no field carries over between events. Its contents are copied
            // into the JSON payload inside saveKeyValue and are not used after that.
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CommerceSupportLiveChatStarted");
            // A null topic or order number is not rejected here; saveKeyValue turns it into an
            // empty string in the payload.
            kvMap.put("topic", topic);
            kvMap.put("orderNumber", orderNumber);
            // Caller attributes may overwrite "topic" or "orderNumber", because saveKeyValue
            // applies them after these fixed fields.
            saveKeyValue(kvMap, attributes);

            // The flow token is added only after saveKeyValue has returned, matching the order
            // used by postCustomEventWithAttributes.
            saveEventFlow("CommerceSupportLiveChatStarted");
        }

        public static void postLiveChatEndedWithTopic(String topic,
                                                      String orderNumber,
                                                      HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CommerceSupportLiveChatEnded");
            kvMap.put("topic", topic);
            kvMap.put("orderNumber", orderNumber);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CommerceSupportLiveChatEnded");
        }

        public static void postTicketCreated(String topic,
                                             String itemId,
                                             String orderNumber,
                                             HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CommerceSupportTicketCreated");
            kvMap.put("topic", topic);
            // The key is "itemID" with a capital D even though the parameter is itemId; the
            // payload uses the key as written here.
            kvMap.put("itemID", itemId);
            kvMap.put("orderNumber", orderNumber);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CommerceSupportTicketCreated");
        }

        public static void postFeedbackReceived(String feedback,
                                                String orderNumber,
                                                HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CommerceSupportFeedbackReceived");
            kvMap.put("feedback", feedback);
            kvMap.put("orderNumber", orderNumber);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CommerceSupportFeedbackReceived");
        }

        /**
         * Rating is taken as a string and passed through unchanged, so "4", "4.5" or any other
         * text reaches the payload as given.
         */
        public static void postQualityOfServiceRated(String comment,
                                                     String rating,
                                                     String orderNumber,
                                                     HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CommerceSSupportQualityOfService");
            kvMap.put("comment", comment);
            kvMap.put("rating", rating);
            kvMap.put("orderNumber", orderNumber);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CommerceSSupportQualityOfService");
        }
    }

    /**
     * Support events without an order number. The payload shape is the same as in
     * PyzeCommerceSupport minus the "orderNumber" field.
     */
    public static class PyzeSupport {
        /**
         * Only the event name is fixed, so the payload is "~e", any caller attributes, "~r" and
         * common data.
         */
        public static void postRequestedPhonecallback(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SupportRequestedPhoneCallback");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SupportRequestedPhoneCallback");
        }

        public static void postLiveChatStartedWithTopic(String topic, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SupportLiveChatStarted");
            kvMap.put("topic", topic);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SupportLiveChatStarted");
        }

        public static void postLiveChatEndedWithTopic(String topic, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "LiveChatEnded");
            kvMap.put("topic", topic);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("LiveChatEnded");
        }

        public static void postTicketCreated(String itemId, String topic, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SupportTicketCreated");
            kvMap.put("itemID", itemId);
            kvMap.put("topic", topic);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SupportTicketCreated");
        }

        /**
         * Feedback text is stored whole under "feedback"; no length limit is applied in the shown
         * code.
         */
        public static void postFeedbackReceived(String feedback, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SupportFeedbackReceived");
            kvMap.put("feedback", feedback);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SupportFeedbackReceived");
        }

        public static void postQualityOfServiceRated(String comment, String rating, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SupportQualityOfService");
            kvMap.put("comment", comment);
            kvMap.put("rating", rating);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SupportQualityOfService");
        }
    }

    /**
     * Ad lifecycle events keyed by ename and reqId. A caller can line up a request, its response
     * and a click by giving the same reqId to each.
     */
    public static class PyzeAd {
        public static void postAdRequested(String ename,
                                           String reqId,
                                           String adsize,
                                           String adtype,
                                           HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdRequested");
            kvMap.put("ename", ename);
            kvMap.put("reqId", reqId);
            // The key is "adSize" while the parameter is adsize. The "adtype" key on the next line
            // is all lower case.
            kvMap.put("adSize", adsize);
            kvMap.put("adtype", adtype);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdRequested");
        }

        public static void postAdReceived(String ename,
                                          String reqId,
                                          String result,
                                          boolean success,
                                          HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdResponse");
            kvMap.put("ename", ename);
            kvMap.put("reqId", reqId);
            kvMap.put("result", result);
            // Boolean.toString yields "true" or "false", since every payload value must be a
            // string.
            kvMap.put("success", Boolean.toString(success));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdResponse");
        }

        public static void postAdClicked(String ename,
                                         String reqId,
                                         String adcode,
                                         boolean success,
                                         String errcode,
                                         HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdClicked");
            kvMap.put("ename", ename);
            kvMap.put("reqId", reqId);
            kvMap.put("adcode", adcode);
            // errcode is stored whether success is true or false. A null errcode is saved as an
            // empty string.
            kvMap.put("errcode", errcode);
            kvMap.put("success", Boolean.toString(success));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdClicked");
        }
    }


    /**
     * Advocacy events carry only the event name and caller attributes, so all detail has to come
     * through the map.
     */
    public static class PyzeAdvocacy {

        public static void postRequestForFeedback(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdvocacyRequestForFeedback");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdvocacyRequestForFeedback");
        }

        public static void postFeedbackProvided(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdvocacyFeedbackProvided");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdvocacyFeedbackProvided");
        }

        public static void postRequestRating(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AdvocacyRequestRating");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AdvocacyRequestRating");
        }

    }

    /**
     * Account lifecycle events. Most carry only the event name; the social-login ones add a "type"
     * and postLoginCompleted adds a result.
     */
    public static class PyzeAccount {
        public static void postLoginOffered(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountLoginOffered");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountLoginOffered");
        }

        public static void postLoginStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountLoginStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountLoginStarted");
        }

        /**
         * "type" holds whatever text the caller gives, such as a network name; no list of allowed
         * values is checked.
         */
        public static void postSocialLoginOffered(String type, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountSocialLoginOffered");
            kvMap.put("type", type);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountSocialLoginOffered");
        }

        public static void postSocialLoginStarted(String type, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountSocialLoginStarted");
            kvMap.put("type", type);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountSocialLoginStarted");
        }

        public static void postSocialLoginCompleted(String type, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountSocialLoginCompleted");
            kvMap.put("type", type);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountSocialLoginCompleted");
        }

        public static void postRegistrationOffered(HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountRegistrationOffered");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountRegistrationOffered");
        }

        public static void postRegistrationStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountRegistrationStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountRegistrationStarted");
        }

        public static void postRegistrationCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountRegistrationCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountRegistrationCompleted");
        }

        /**
         * success becomes "true" or "false", and errCodeStr is stored as given, or as an empty
         * string when null.
         */
        public static void postLoginCompleted(boolean success, String errCodeStr, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountLoginCompleted");
            kvMap.put("success", Boolean.toString(success));
            kvMap.put("errCodeStr", errCodeStr);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountLoginCompleted");
        }

        public static void postLogoutCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountLogoutCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountLogoutCompleted");
        }

        public static void postPasswordResetRequested(HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountPasswordResetRequested");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountPasswordResetRequested");
        }

        public static void postPasswordResetCompleted(HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AccountPasswordResetCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AccountPasswordResetCompleted");
        }

    }

    /**
     * Content events identified by name, category and id. The three id fields are put in the same
     * order in each method, but JSON key order carries no meaning.
     */
    public static class PyzeContent {
        public static void postViewed(String contentName,
                                      String contentCategory,
                                      String contentId,
                                      HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ContentView");
            kvMap.put("contentCategory", contentCategory);
            kvMap.put("contentId", contentId);
            kvMap.put("contentName", contentName);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ContentView");
        }

        public static void postSearched(String searchString,
                                        HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ContentSearch");
            kvMap.put("searchString", searchString);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ContentSearch");
        }

        /**
         * The int rating is turned into text, so 4 becomes "4". No 1-to-5 range check is made, so
         * 0 or 7 pass through unchanged.
         */
        public static void postRatedOn5PointScale(String contentName,
                                                  String contentCategory,
                                                  String contentId,
                                                  int rating,
                                                  HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ContentRated");
            kvMap.put("contentCategory", contentCategory);
            kvMap.put("contentId", contentId);
            kvMap.put("contentName", contentName);
            kvMap.put("rating", String.valueOf(rating));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ContentRated");
        }

        public static void postRatedThumbsUp(String contentName,
                                             String contentCategory,
                                             String contentId,
                                             HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ContentThumbsUp");
            kvMap.put("contentCategory", contentCategory);
            kvMap.put("contentId", contentId);
            kvMap.put("contentName", contentName);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ContentThumbsUp");

        }

        public static void postRatedThumbsDown(String contentName,
                                               String contentCategory,
                                               String contentId,
                                               HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ContentThumbsDown");
            kvMap.put("contentCategory", contentCategory);
            kvMap.put("contentId", contentId);
            kvMap.put("contentName", contentName);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ContentThumbsDown");
        }

    }

    /**
     * Messaging events keyed by a caller-chosen uniqueId. Both MessageSent methods write the same
     * event name and flow token.
     */
    public static class PyzeMessaging {

        public static void postMessageSent(String uniqueId, HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "MessageSent");
            kvMap.put("uniqueId", uniqueId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("MessageSent");
        }

        public static void postMessageSentOfType(Constants.PyzeMessageType type, String uniqueId, HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "MessageSent");
            kvMap.put("uniqueId", uniqueId);
            // The type is sent as its enum ordinal, so its value depends on the declaration order
            // of Constants.PyzeMessageType. Reordering that enum changes what is recorded, and a
            // null type throws NullPointerException before anything is saved.
            kvMap.put("type", String.valueOf(type.ordinal()));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("MessageSent");
        }

        public static void postMessageReceived(String uniqueId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "MessageReceived");
            kvMap.put("uniqueId", uniqueId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("MessageReceived");
        }

        public static void postMessageNewConversation(String uniqueId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "MessageNewConversation");
            kvMap.put("uniqueId", uniqueId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("MessageNewConversation");
        }

        public static void postMessageVoiceCall(String uniqueId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "MessageVoiceCall");
            kvMap.put("uniqueId", uniqueId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("MessageVoiceCall");
        }

    }

    /**
     * Purchase events. The three postBuyItem variants share the event name "InAppPurchaseBuy" but
     * use different field sets.
     */
    public static class PyzeInAppPurchaseRevenue {
        public static void postPriceListViewed(
                String appScreenRequestFromId,
                HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "InAppPurchaseListView");
            kvMap.put("appScreenRequestFromId", appScreenRequestFromId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("InAppPurchaseListView");
        }

        /**
         * Every value except success is taken as a string and stored as given. Price "4.99" stays
         * "4.99" with no parsing or rounding.
         */
        public static void postBuyItem(String itemName,
                                       String currencyISO4217Code,
                                       String price,
                                       String itemType,
                                       String itemSku,
                                       String quantity,
                                       String appScreenRequestFromId,
                                       boolean success,
                                       String successOrErrorCode,
                                       HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "InAppPurchaseBuy");
            kvMap.put("appScreenRequestFromId", appScreenRequestFromId);
            kvMap.put("itemName", itemName);
            kvMap.put("price", price);
            kvMap.put("currencyISO4217Code", currencyISO4217Code);
            kvMap.put("itemType", itemType);
            kvMap.put("itemSKU", itemSku);
            kvMap.put("quantity", quantity);
            // String.valueOf(boolean) gives "true" or "false", the same text Boolean.toString
            // gives in the other classes.
            kvMap.put("success", String.valueOf(success));
            kvMap.put("successOrErrorCode", successOrErrorCode);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("InAppPurchaseBuy");
        }

        public static void postBuyItem(String item, String price, String currencyISO4217Code, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "InAppPurchaseBuy");
            // This overload stores the name under "item", whereas the long overload uses
            // "itemName".
            kvMap.put("item", item);
            kvMap.put("price", price);
            kvMap.put("currencyISO4217Code", currencyISO4217Code);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("InAppPurchaseBuy");
        }

        /**
         * Fixes the currency to "USD". A caller attribute "currencyISO4217Code" would still
         * replace it, because attributes are applied after kvMap.
         */
        public static void postBuyItemInUSD(String item, String price, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "InAppPurchaseBuy");
            kvMap.put("item", item);
            kvMap.put("price", price);
            kvMap.put("currencyISO4217Code", "USD");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("InAppPurchaseBuy");
        }

    }

    /**
     * A single calendar event that carries only caller attributes besides its name.
     */
    public static class PyzeTasks {

        public static void postAddToCalendarwithAttributes(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AddToCalendar");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AddToCalendar");
        }
    }

    /**
     * Social events. Most take a network name, a content reference and a category, stored under
     * the same three keys.
     */
    public static class PyzeSocial {


        public static void postSocialContentShareForNetworkName(String socialNetworkName,
                                                                String contentReference,
                                                                String category,
                                                                HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialContentShare");
            kvMap.put("socialNetworkName", socialNetworkName);
            kvMap.put("contentReference", contentReference);
            kvMap.put("category", category);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialContentShare");
        }

        public static void postLiked(String socialNetworkName,
                                     String contentReference,
                                     String category, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialLike");
            kvMap.put("socialNetworkName", socialNetworkName);
            kvMap.put("contentReference", contentReference);
            kvMap.put("category", category);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialLike");
        }

        public static void postFollowed(String socialNetworkName,
                                        String contentReference,
                                        String category, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialFollow");
            kvMap.put("socialNetworkName", socialNetworkName);
            kvMap.put("contentReference", contentReference);
            kvMap.put("category", category);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialFollow");
        }

        public static void postSubscribed(String socialNetworkName,
                                          String contentReference,
                                          String category,
                                          HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialSubscribe");
            kvMap.put("socialNetworkName", socialNetworkName);
            kvMap.put("contentReference", contentReference);
            kvMap.put("category", category);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialSubscribe");
        }

        /**
         * Only the network name is fixed; any detail about the invite has to come through
         * attributes.
         */
        public static void postInvitedFriend(String socialNetworkName,
                                             HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialInviteFriend");
            kvMap.put("socialNetworkName", socialNetworkName);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialInviteFriend");

        }

        /**
         * "source" holds the caller's text for where friends were found.
         */
        public static void postFoundFriends(String source,
                                            HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SocialFoundFriends");
            kvMap.put("source", source);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SocialFoundFriends");

        }

    }

    /**
     * Product discovery events, each with one identifying field beyond the event name.
     */
    public static class PyzeCommerceDiscovery {
        public static void postSearched(String searchString,
                                        int resultCount,
                                        HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DiscoverySearch");
            kvMap.put("searchString", searchString);
            kvMap.put("resultCount", String.valueOf(resultCount));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DiscoverySearch");
        }

        public static void postBrowsedCategory(String category, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DiscoveryBrowsedCategory");
            kvMap.put("category", category);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DiscoveryBrowsedCategory");
        }

        public static void postBrowsedDeals(String uniqueDealId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DiscoveryBrowsedDeals");
            // The key is "uniqueDealID" with a capital D, while postAddItemFromDeals in
            // PyzeCommerceCart uses "uniqueDealId".
            kvMap.put("uniqueDealID", uniqueDealId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DiscoveryBrowsedDeals");
        }

        public static void postBrowsedRecommendations(String uniqueRecommendationId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DiscoveryBrowsedRecommendations");
            kvMap.put("uniqueRecommendationID", uniqueRecommendationId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DiscoveryBrowsedRecommendations");
        }

        /**
         * Both range ends are plain strings and are not compared, so a start after the end is
         * stored as given.
         */
        public static void postBrowsedPrevOrders(String rangeStart, String rangeEnd, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DiscoveryBrowsedPrevOrders");
            kvMap.put("rangeStart", rangeStart);
            kvMap.put("rangeEnd", rangeEnd);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DiscoveryBrowsedPrevOrders");
        }

    }

    /**
     * Curated list events. Lists are identified by uniqueCuratedListID in some methods and by a
     * curatedList name plus creator in others.
     */
    public static class PyzeCommerceCuratedList {
        public static void postCreated(String uniqueCuratedListId,
                                       String curatedListType, HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListCreated");
            kvMap.put("uniqueCuratedListID", uniqueCuratedListId);
            kvMap.put("curatedListType", curatedListType);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListCreated");
        }

        public static void postBrowsed(String curatedList,
                                       String curatedListCreator,
                                       HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListBrowsed");
            kvMap.put("curatedList", curatedList);
            kvMap.put("curatedListCreator", curatedListCreator);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListBrowsed");
        }

        /**
         * Adding an item records the list, the item category and the item id under "itemID".
         */
        public static void postAddedItem(String uniqueCuratedListId,
                                         String itemCategory,
                                         String itemId,
                                         HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListAddedItem");
            kvMap.put("uniqueCuratedListID", uniqueCuratedListId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListAddedItem");
        }

        public static void postRemovedItem(String uniqueCuratedListId,
                                           String curatedListType,
                                           String itemId,
                                           HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListRemovedItem");
            kvMap.put("uniqueCuratedListID", uniqueCuratedListId);
            kvMap.put("curatedListType", curatedListType);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListRemovedItem");
        }

        public static void postShared(String curatedList,
                                      String curatedListCreator,
                                      HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListShared");
            kvMap.put("curatedList", curatedList);
            kvMap.put("curatedListCreator", curatedListCreator);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListShared");
        }

        public static void postPublished(String curatedList,
                                         String curatedListCreator,
                                         HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CuratedListPublished");
            kvMap.put("curatedList", curatedList);
            kvMap.put("curatedListCreator", curatedListCreator);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CuratedListPublished");
        }

    }

    /**
     * Wish list events, each carrying the list's uniqueWishListId and, for item changes, the item
     * category and "itemID".
     */
    public static class PyzeCommerceWishList {
        public static void postCreated(String uniqueWishListId,
                                       String wishListType, HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WishListCreated");
            kvMap.put("uniqueWishListId", uniqueWishListId);
            kvMap.put("wishListtype", wishListType);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WishListCreated");
        }

        public static void postBrowsed(String uniqueWishListId, HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WishListBrowsed");
            kvMap.put("uniqueWishListId", uniqueWishListId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WishListBrowsed");

        }

        /**
         * Same fields as postRemovedItem; only the event name tells adds and removals apart.
         */
        public static void postAddedItem(String uniqueWishListId,
                                         String itemCategory,
                                         String itemId,
                                         HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WishListAddedItem");
            kvMap.put("uniqueWishListId", uniqueWishListId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WishListAddedItem");

        }

        public static void postRemovedItem(String uniqueWishListId,
                                           String itemCategory,
                                           String itemId,
                                           HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WishListRemovedItem");
            kvMap.put("uniqueWishListId", uniqueWishListId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WishListRemovedItem");

        }

        public static void postShared(String uniqueWishListId,
                                      HashMap<String, String> attributes) {

            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WishListShared");
            kvMap.put("uniqueWishListId", uniqueWishListId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WishListShared");

        }

    }

    /**
     * Cart events. Every add variant records cartId, itemCategory and itemID, plus one field
     * naming where the item came from, and uses a distinct event name per source.
     */
    public static class PyzeCommerceCart {
        public static void postAddItem(String cartId,
                                       String itemCategory,
                                       String itemId,
                                       HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddedItem");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddedItem");
        }

        /**
         * The deal id goes under "uniqueDealId" here, with a lower-case d.
         */
        public static void postAddItemFromDeals(String cartId,
                                                String itemCategory,
                                                String itemId,
                                                String uniqueDealId,
                                                HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromDeals");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("uniqueDealId", uniqueDealId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromDeals");
        }

        public static void postAddItemFromWishList(String cartId,
                                                   String itemCategory,
                                                   String itemId,
                                                   String uniqueWishListId,
                                                   HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromWishList");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("uniqueWishListId", uniqueWishListId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromWishList");
        }

        /**
         * The curated list id key is "uniqueCuratedListID", the same key PyzeCommerceCuratedList
         * uses.
         */
        public static void postAddItemFromCuratedList(String cartId,
                                                      String itemCategory,
                                                      String itemId,
                                                      String uniqueCuratedListId,
                                                      HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromCuratedList");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("uniqueCuratedListID", uniqueCuratedListId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromCuratedList");
        }

        public static void postAddItemFromRecommendations(String cartId,
                                                          String itemCategory,
                                                          String itemId,
                                                          String uniqueRecommendationId,
                                                          HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromRecommendations");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("uniqueRecommendationID", uniqueRecommendationId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromRecommendations");
        }

        /**
         * previousOrderId links the cart add to an earlier order; the event name is shortened to
         * "CartAddItemFromPrevOrders".
         */
        public static void postAddItemFromPreviousOrders(String cartId,
                                                         String itemCategory,
                                                         String itemId,
                                                         String previousOrderId,
                                                         HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromPrevOrders");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("previousOrderId", previousOrderId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromPrevOrders");
        }

        public static void postAddItemFromSearchResults(String cartId,
                                                        String itemCategory,
                                                        String itemId,
                                                        String searchString,
                                                        HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromSearchResults");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("searchString", searchString);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromSearchResults");
        }

        /**
         * The subscription id goes under "uniqueSubscriptionId", and the event name is shortened
         * to "CartAddItemFromSubs".
         */
        public static void postAddItemFromSubcriptionList(String cartId,
                                                          String itemCategory,
                                                          String itemId,
                                                          String uniqueSubscriptionId,
                                                          HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartAddItemFromSubs");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            kvMap.put("uniqueSubscriptionId", uniqueSubscriptionId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartAddItemFromSubs");
        }

        /**
         * Removal carries the same three fields as a plain add, without any source field.
         */
        public static void postRemoveItemFromCart(String cartId,
                                                  String itemCategory,
                                                  String itemId,
                                                  HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartRemoveItem");
            kvMap.put("cartId", cartId);
            kvMap.put("itemCategory", itemCategory);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartRemoveItem");
        }

        public static void postView(String cartId,
                                    HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartView");
            kvMap.put("cartId", cartId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartView");
        }

        /**
         * sharedWith is stored as given; it may name a person or a channel, since no format is
         * enforced.
         */
        public static void postShare(String cartId,
                                     String sharedWith,
                                     String itemId,
                                     HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CartShare");
            kvMap.put("cartId", cartId);
            kvMap.put("sharedWith", sharedWith);
            kvMap.put("itemID", itemId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CartShare");
        }

    }

    /**
     * Beacon region events. The beacon UUID, major and minor arrive as strings, so any numeric
     * formatting is left to the caller.
     */
    public static class PyzeCommerceBeacon {
        public static void postEnteredRegion(String iBeaconUUID,
                                             String iBeaconMajor,
                                             String iBeaconMinor,
                                             String uniqueRegionIdentifier,
                                             HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BeaconEnteredRegion");
            kvMap.put("iBeaconUUID", iBeaconUUID);
            kvMap.put("iBeaconMajor", iBeaconMajor);
            kvMap.put("iBeaconMinor", iBeaconMinor);
            kvMap.put("uniqueRegionIdentifier", uniqueRegionIdentifier);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BeaconEnteredRegion");
        }

        public static void postExitedRegion(String iBeaconUUID,
                                            String iBeaconMajor,
                                            String iBeaconMinor,
                                            String uniqueRegionIdentifier,
                                            HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BeaconExitedRegion");
            kvMap.put("iBeaconUUID", iBeaconUUID);
            kvMap.put("iBeaconMajor", iBeaconMajor);
            kvMap.put("iBeaconMinor", iBeaconMinor);
            kvMap.put("uniqueRegionIdentifier", uniqueRegionIdentifier);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BeaconExitedRegion");
        }

        /**
         * Adds proximity and actionId to the region fields. Both are free text stored as given.
         */
        public static void postTransactedInRegion(String iBeaconUUID,
                                                  String iBeaconMajor,
                                                  String iBeaconMinor,
                                                  String uniqueRegionIdentifier,
                                                  String proximity,
                                                  String actionId,
                                                  HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BeaconTransactedRegion");
            kvMap.put("iBeaconUUID", iBeaconUUID);
            kvMap.put("iBeaconMajor", iBeaconMajor);
            kvMap.put("iBeaconMinor", iBeaconMinor);
            kvMap.put("uniqueRegionIdentifier", uniqueRegionIdentifier);
            kvMap.put("proximity", proximity);
            kvMap.put("actionId", actionId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BeaconTransactedRegion");
        }
    }

    /**
     * Billing stages as four attribute-only events. Amounts or identifiers must come through the
     * attributes map.
     */
    public static class PyzeCommerceBilling {
        public static void postBillingStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BillingStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BillingStarted");
        }

        public static void postBillingCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BillingCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BillingCompleted");
        }

        public static void postBillingAbandoned(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BillingAbandoned");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BillingAbandoned");
        }

        public static void postBillingFailed(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BillingFailed");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BillingFailed");
        }
    }

    /**
     * Checkout stages, built the same way as billing: fixed event name plus caller attributes.
     */
    public static class PyzeCommerceCheckout {
        public static void postCheckoutStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CheckoutStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CheckoutStarted");
        }

        public static void postCheckoutCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CheckoutCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CheckoutCompleted");
        }

        public static void postCheckoutAbandoned(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CheckoutAbandoned");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CheckoutAbandoned");
        }

        public static void postCheckoutFailed(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "CheckoutFailed");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("CheckoutFailed");
        }
    }

    /**
     * Shipping stages with the same started, completed, abandoned and failed set as billing and
     * checkout.
     */
    public static class PyzeCommerceShipping {
        public static void postShippingStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ShippingStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ShippingStarted");
        }

        public static void postShippingCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ShippingCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ShippingCompleted");
        }

        public static void postShippingAbandoned(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ShippingAbandoned");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ShippingAbandoned");
        }

        public static void postShippingFailed(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ShippingFailed");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ShippingFailed");
        }
    }

    /**
     * Payment stages with the same four-event pattern.
     */
    public static class PyzeCommercePayment {
        public static void postPaymentStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "PaymentStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("PaymentStarted");
        }

        /**
         * Records the event name "PaymentCompleted", which is also the flow token.
         */
        public static void postPaymentCompleteed(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "PaymentCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("PaymentCompleted");
        }

        public static void postPaymentAbandoned(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "PaymentAbandoned");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("PaymentAbandoned");
        }

        public static void postPaymentFailed(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "PaymentFailed");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("PaymentFailed");
        }
    }

    /**
     * Activation events. This is the only class that goes through
     * sendExplicitActivationsViaTraits, so its payloads are saved under type "t" and carry no "~r"
     * field.
     */
    public static class PyzeExplicitActivation {

        /**
         * The event name "~a:Activation" is both the "~e" value and the flow token. Caller
         * attributes can overwrite "~e" in the payload but not in the flow.
         */
        public static void post(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "~a:Activation");
            sendExplicitActivationsViaTraits(kvMap, attributes);

            saveEventFlow("~a:Activation");
        }

        /**
         * Passes null attributes, so the payload is just "~e" plus the common data.
         */
        public static void post() {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "~a:Activation");
            sendExplicitActivationsViaTraits(kvMap, null);

            saveEventFlow("~a:Activation");
        }
    }

    /**
     * Revenue events, all saved under the event name "~ecor" with the amount under "revenue".
     */
    public static class PyzeCommerceRevenue {

        /**
         * The amount is an int, so it is stored as whole units: 1999 becomes "1999". Fractions
         * cannot be expressed through this parameter.
         */
        public static void postRevenue(int revenue, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "~ecor");
            kvMap.put("revenue", String.valueOf(revenue));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("~ecor");
        }

        /**
         * Adds "paymentInstrument" to the revenue payload. A null instrument is saved as an empty
         * string.
         */
        public static void postRevenue(int revenue, String paymentInstrument, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "~ecor");
            kvMap.put("revenue", String.valueOf(revenue));
            kvMap.put("paymentInstrument", paymentInstrument);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("~ecor");
        }

        /**
         * Delegates with the fixed instrument "ApplePay", so the payload and flow token match a
         * direct postRevenue call.
         */
        public static void postRevenueUsingApplePay(int revenue, HashMap<String, String> attributes) {
            postRevenue(revenue, "ApplePay", attributes);
        }

        /**
         * Same as the ApplePay helper but with "SamsungPay" as the instrument.
         */
        public static void postRevenueUsingSamsungPay(int revenue, HashMap<String, String> attributes) {
            postRevenue(revenue, "SamsungPay", attributes);
        }

        /**
         * Same delegation with "GooglePay" as the instrument.
         */
        public static void postRevenueUsingGooglePay(int revenue, HashMap<String, String> attributes) {
            postRevenue(revenue, "GooglePay", attributes);
        }
    }

    /**
     * Item interaction events. All of them except the rating carry only the event name and caller
     * attributes.
     */
    public static class PyzeCommerceItem {
        public static void postViewedItem(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemView");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemView");
        }

        public static void postScannedItem(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemScanned");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemScanned");
        }

        public static void postViewedReviews(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemViewedReviews");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemViewedReviews");
        }

        public static void postViewedDetails(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemViewedDetails");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemViewedDetails");
        }

        public static void postViewedPrice(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemViewedPrice");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemViewedPrice");
        }

        public static void postItemShareItem(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemShare");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemShare");
        }

        /**
         * Both the SKU and the rating are strings stored as given; "itemSKU" is the same key that
         * postBuyItem uses.
         */
        public static void postItemRateOn5Scale(String itemSku, String rating, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ItemRate");
            kvMap.put("rating", rating);
            kvMap.put("itemSKU", itemSku);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ItemRate");
        }

    }

    /**
     * Wallet events with no fixed fields beyond the event name. Any amounts or addresses must come
     * through attributes.
     */
    public static class PyzeBitcoin {
        public static void postSentBitCoins(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinSent");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinSent");
        }

        public static void postRequestedBitCoins(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinRequested");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinRequested");
        }

        public static void postReceivedBitCoins(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinReceived");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinReceived");
        }

        public static void postViewedTransactions(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinViewTransaction");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinViewTransaction");
        }

        public static void postImportedPrivateKey(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinImportPrivateKey");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinImportPrivateKey");
        }

        public static void postScannedPrivateKey(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "BitcoinScannedPrivateKey");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("BitcoinScannedPrivateKey");
        }

    }

    /**
     * Game events. Level, score and similar values are strings, so the caller chooses their
     * format.
     */
    public static class PyzeGaming {

        public static void postLevelStarted(String level, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingLevelStart");
            kvMap.put("level", level);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingLevelStart");
        }

        /**
         * success is a string here, not a boolean, so "true", "yes" or "1" are all stored exactly
         * as given.
         */
        public static void postLevelEnded(String level, String score, String success, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingLevelEnd");
            kvMap.put("level", level);
            kvMap.put("score", score);
            kvMap.put("success", success);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingLevelEnd");
        }

        /**
         * Power-up events record the level, the power-up type and its value, all as strings.
         */
        public static void postPowerUpConsumed(String level, String type, String value, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingPowerUpConsumed");
            kvMap.put("level", level);
            kvMap.put("type", type);
            kvMap.put("value", value);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingPowerUpConsumed");
        }

        public static void postInGameItemPurchased(String uniqueItemId, String itemType, String value, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingPurchase");
            kvMap.put("uniqueItemId", uniqueItemId);
            kvMap.put("itemTYpe", itemType);
            kvMap.put("value", value);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingPurchase");
        }

        /**
         * The achievement id and type are stored as given under "uniqueAchievementId" and "type".
         */
        public static void postAchievementEarned(String uniqueAchievementId, String type, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingAchievementEarned");
            kvMap.put("uniqueAchievementId", uniqueAchievementId);
            kvMap.put("type", type);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingAchievementEarned");
        }

        public static void postSummaryViewed(String level, String type, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingSummaryView");
            kvMap.put("level", level);
            kvMap.put("type", type);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingSummaryView");
        }

        public static void postLeaderBoardViewed(String level, String score, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingLeaderBoard");
            kvMap.put("level", level);
            kvMap.put("score", score);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingLeaderBoard");
        }

        public static void postScorecardViewed(String level, String score, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingScorecardView");
            kvMap.put("level", level);
            kvMap.put("score", score);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingScorecardView");
        }

        public static void postHelpViewed(String helpTopicId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingHelpView");
            kvMap.put("helpTopicId", helpTopicId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingHelpView");
        }

        public static void postTutorialViewed(String tutorialId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingTutorialView");
            kvMap.put("tutorialId", tutorialId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingTutorialView");
        }

        public static void postFriendChallenged(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingFriendChallenge");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingFriendChallenge");
        }

        public static void postChallengeAccepted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingChallengeAccepted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingChallengeAccepted");
        }

        public static void postChallengeDeclined(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingChallengeDeclined");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingChallengeDeclined");
        }

        /**
         * Game start records only the starting level; postGameEnd records the session totals.
         */
        public static void postGameStart(String level, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingStart");
            kvMap.put("level", level);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingStart");
        }

        /**
         * levelsPlayed and levelsWon are strings and are not compared, so more wins than plays is
         * stored as given.
         */
        public static void postGameEnd(String levelsPlayed, String levelsWon, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "GamingEnd");
            kvMap.put("levelsPlayed", levelsPlayed);
            kvMap.put("levelsWon", levelsWon);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("GamingEnd");
        }
    }

    /**
     * Health and fitness events carrying only the event name and caller attributes.
     */
    public static class PyzeHealthAndFitness {
        public static void postStarted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessStarted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessStarted");
        }

        public static void postEnded(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessEnded");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessEnded");
        }

        public static void postAchievementReceived(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessAchievement");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessAchievement");
        }

        public static void postStepGoalCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessStepGoal");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessStepGoal");
        }

        public static void postGoalCompleted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessGoalCompleted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessGoalCompleted");
        }

        public static void postChallengedFriend(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessChallengeFriend");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessChallengeFriend");
        }

        public static void postChallengeAccepted(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "HealthAndFitnessChallengeAccepted");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("HealthAndFitnessChallengeAccepted");
        }
    }

    /**
     * Drone events. Status values are free text, while the few numeric inputs are ints turned into
     * decimal strings.
     */
    public static class PyzeDrone {
        /**
         * The battery percentages are ints with no range check, so 85 becomes "85" and values
         * above 100 pass through unchanged.
         */
        public static void postPreflightCheckCompleted(String overallStatus,
                                                       String storageStatus,
                                                       int droneBatteryChargePercent,
                                                       int deviceBatteryChargePercent,
                                                       String calibrationStatus,
                                                       String gpsStatus,
                                                       HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "PreFlightCheckCompleted");
            kvMap.put("overallStatus", overallStatus);
            kvMap.put("storageStatus", storageStatus);
            kvMap.put("droneBatteryChargePercent", String.valueOf(droneBatteryChargePercent));
            kvMap.put("deviceBatteryChargePercent", String.valueOf(deviceBatteryChargePercent));
            kvMap.put("calibrationStatus", calibrationStatus);
            kvMap.put("gpsStatus", gpsStatus);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("PreFlightCheckCompleted");
        }

        /**
         * All six in-flight fields are strings stored as given under keys matching the parameter
         * names.
         */
        public static void postInflightCheckCompleted(String overallStatus,
                                                      String rollStatus,
                                                      String pitchStatus,
                                                      String yawStatus,
                                                      String throttleStatus,
                                                      String trimmingSettings,
                                                      HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "InFlightCheckCompleted");
            kvMap.put("overallStatus", overallStatus);
            kvMap.put("rollStatus", rollStatus);
            kvMap.put("pitchStatus", pitchStatus);
            kvMap.put("yawStatus", yawStatus);
            kvMap.put("throttleStatus", throttleStatus);
            kvMap.put("trimmingSettings", trimmingSettings);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("InFlightCheckCompleted");
        }

        public static void postConnected(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DroneConnected");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DroneConnected");
        }

        public static void postDisconnected(String code, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DroneDisconnected");
            kvMap.put("code", code);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DroneDisconnected");
        }

        public static void postAirborne(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DroneAirborne");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DroneAirborne");
        }

        public static void postLanded(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "DroneLanded");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("DroneLanded");
        }

        /**
         * The flight path id goes under "uniqueFlightPathId"; every flight path method in this
         * class uses that key.
         */
        public static void postFlightPathCreated(String flightPathId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlightPathCreated");
            kvMap.put("uniqueFlightPathId", flightPathId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlightPathCreated");
        }

        public static void postFlightPathUploaded(String flightPathId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlightPathUploaded");
            kvMap.put("uniqueFlightPathId", flightPathId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlightPathUploaded");
        }

        public static void postFlightPathEdited(String flightPathId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlightPathEdited");
            kvMap.put("uniqueFlightPathId", flightPathId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlightPathEdited");
        }

        public static void postFlightPathDeleted(String flightPathId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlightPathDeleted");
            kvMap.put("uniqueFlightPathId", flightPathId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlightPathDeleted");
        }

        public static void postFlightPathCompleted(String flightPathId, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlightPathCompleted");
            kvMap.put("uniqueFlightPathId", flightPathId);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlightPathCompleted");
        }

        public static void postFirstPersonViewEnabled(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FirstPersonViewEnabled");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FirstPersonViewEnabled");
        }

        public static void postFirstPersonViewDisabled(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FirstPersonViewDisabled");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FirstPersonViewDisabled");
        }

        public static void postStartedAerialVideo(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "StartedAerialVideo");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("StartedAerialVideo");
        }

        /**
         * This overload adds one more field holding the video identifier to the same
         * "StartedAerialVideo" event and flow token.
         */
        public static void postStartedAerialVideo(String status, String videoIdentifier, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "StartedAerialVideo");
            kvMap.put("status", status);
            kvMap.put("videoIdentifer", videoIdentifier);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("StartedAerialVideo");
        }

        /**
         * secondsLength is a string, so the caller decides its unit format.
         */
        public static void postStoppedAerialVideo(String status, String secondsLength, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "StoppedAerialVideo");
            kvMap.put("status", status);
            kvMap.put("secondsLength", secondsLength);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("StoppedAerialVideo");
        }

        public static void postTookAerialPicture(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "TookAerialPicture");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("TookAerialPicture");
        }

        public static void postStartedAerialTimelapse(String status, int seconds, String cameraIntervalSeconds, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "StartedAerialTimelapse");
            kvMap.put("status", status);
            kvMap.put("seconds", String.valueOf(seconds));
            kvMap.put("cameraIntervalSeconds", cameraIntervalSeconds);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("StartedAerialTimelapse");
        }

        public static void postStoppedAerialTimelapse(String status, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "StoppedAerialTimelapse");
            kvMap.put("status", status);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("StoppedAerialTimelapse");
        }

        public static void postRequestedReturnToBase(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "RequestedReturnToBase");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("RequestedReturnToBase");
        }

        /**
         * The four flying-mode methods share the event name "FlyingMode" and differ only in the
         * "mode" value, here the fixed text "Helicopter".
         */
        public static void postSwitchedToHelicopterFlyingMode(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlyingMode");
            kvMap.put("mode", "Helicopter");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlyingMode");
        }

        public static void postSwitchedToAttitudeFlyingMode(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlyingMode");
            kvMap.put("mode", "Attitude");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlyingMode");
        }

        public static void postSwitchedToGPSHoldFlyingMode(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlyingMode");
            kvMap.put("mode", "GPSHold");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlyingMode");
        }

        /**
         * A custom mode is stored as its decimal int, so 3 becomes "3". Such a value shares the
         * "mode" key with the named modes "Helicopter", "Attitude" and "GPSHold".
         */
        public static void postSwitchedToCustomFlyingMode(int flyingMode, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "FlyingMode");
            kvMap.put("mode", String.valueOf(flyingMode));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("FlyingMode");
        }

        /**
         * The altitude int is stored under "altitudeInMeters" as text, with no range check.
         */
        public static void postSetMaxAltitude(int maxAltitudeInMeters, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SetMaxAltitude");
            kvMap.put("altitudeInMeters", String.valueOf(maxAltitudeInMeters));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SetMaxAltitude");
        }

        public static void postSetAutoReturnInSeconds(int seconds, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "SetAutoReturnInSeconds");
            kvMap.put("seconds", String.valueOf(seconds));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("SetAutoReturnInSeconds");
        }

        /**
         * The kilobyte count goes under "memoryLeftInKilobytes" as decimal text.
         */
        public static void postSetAutoReturnWhenLowMemory(int kilobytesLeft, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AutoReturnLowMemory");
            kvMap.put("memoryLeftInKilobytes", String.valueOf(kilobytesLeft));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AutoReturnLowMemory");
        }

        /**
         * The battery percent goes under "batterylevelPercent" as decimal text, with no 0 to 100
         * check.
         */
        public static void postSetAutoReturnWhenLowBattery(int batteryPercentLeft, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "AutoReturnLowBattery");
            kvMap.put("batterylevelPercent", String.valueOf(batteryPercentLeft));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("AutoReturnLowBattery");
        }
    }

    /**
     * Weather and forecast events. Request methods record their inputs, while most response
     * methods carry only caller attributes.
     */
    public static class PyzeWeatherAndForecast {
        /**
         * Both ints become decimal strings: a weatherType of 2 and nDays of 7 give "2" and "7".
         */
        public static void postWeatherRequestedForType(int weatherType, int nDays, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherReqType");
            kvMap.put("wtype", String.valueOf(weatherType));
            kvMap.put("nDays", String.valueOf(nDays));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherReqType");
        }

        /**
         * The two long intervals are stored as decimal text and not compared, so their unit and
         * order are left to the caller.
         */
        public static void postWeatherHistoricalRequest(long startTimeInterval, long endTimeInterval, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherHistoricReqType");
            kvMap.put("startInterval", String.valueOf(startTimeInterval));
            kvMap.put("endInterval", String.valueOf(endTimeInterval));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherHistoricReqType");
        }

        /**
         * The point is read directly, so a null point throws NullPointerException before anything
         * is saved. Latitude goes under "lat" and longitude under "lan", each as String.valueOf of
         * the field.
         */
        public static void postWeatherStationsRequestWithClusterData(String clusterData, PyzeGeoPoint point, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherStationReqType");
            kvMap.put("clusterData", clusterData);
            kvMap.put("lat", String.valueOf(point.mLatitude));
            kvMap.put("lan", String.valueOf(point.mLongitude));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherStationReqType");
        }

        public static void postWeatherMapLayersRequested(String layerName, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherMapLayer");
            kvMap.put("layerName", layerName);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherMapLayer");
        }

        /**
         * Uses the same "lat" and "lan" keys as the station request, with the same null-point
         * behavior.
         */
        public static void postWeatherRequestForUVIndexAtPoint(PyzeGeoPoint point, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherUVIndex");
            kvMap.put("lat", String.valueOf(point.mLatitude));
            kvMap.put("lan", String.valueOf(point.mLongitude));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherUVIndex");
        }

        /**
         * The response type is stored as decimal text under "wtype", the same key the request
         * uses.
         */
        public static void postWeatherResponseForType(int weatherType, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherResponseForType");
            kvMap.put("wtype", String.valueOf(weatherType));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherResponseForType");
        }

        public static void postWeatherResponseForHistoricalData(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherResponseForHistorical");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherResponseForHistorical");
        }

        public static void postWeatherStationResponseData(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherStationResponse");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherStationResponse");
        }

        public static void postWeatherMapLayersResponse(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherMapLayersResponse");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherMapLayersResponse");
        }

        public static void postWeatherResponseForUVIndex(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "WeatherResponseForUVIndex");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("WeatherResponseForUVIndex");
        }

        /**
         * Keywords are stored as a single string; any splitting is left to the consumer of the
         * payload.
         */
        public static void postForecastRequestForKeywords(String keywords, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ForecastRequest");
            kvMap.put("keywords", keywords);
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ForecastRequest");
        }

        public static void postForecastResponseForKeywords(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ForecastResponse");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ForecastResponse");
        }

        /**
         * nDays is an int turned into text, so 5 becomes "5", with no range check.
         */
        public static void postForecastFetch(int nDays, HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ForecastFetch");
            kvMap.put("nDays", String.valueOf(nDays));
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ForecastFetch");
        }

        /**
         * Fetch responses carry only the event name and caller attributes, like the other response
         * methods.
         */
        public static void postForecastFetchResponse(HashMap<String, String> attributes) {
            Map<String, String> kvMap = new WeakHashMap<>();
            kvMap.put("~e", "ForecastFetchResponse");
            saveKeyValue(kvMap, attributes);

            saveEventFlow("ForecastFetchResponse");
        }
    }
}
