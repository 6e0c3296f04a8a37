package com.ralnevan.android.shellappsdk.api;

import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.AppLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one push notification. String fields start as "" and become null only through a setter.
 */
public class RemoteNotificationPayload{

    /**
     * Constant string `normal` to indicate the type of style to display remote
     * notification
     */
    public static final String STYLE_NORMAL = "normal";
    /**
     * Constant string `largeIcon` to indicate the type of style to display
     * remote notification
     */
    public static final String STYLE_LARGEICON = "largeIcon";

    /**
     * Notification message that will be displayed.
     */
    private String message = "";

    /**
     * Message grouping key
     */
    private String collapseKey = "";

    /**
     * Notification presented style
     */
    private String style = "";

    /**
     * Notification sound
     */
    private String sound = "";

    /**
     * Url of the notification icon
     */
    private String iconUrl = "";

    /**
     * Key-Value pairs from the payload's extras
     */
    private Map extras = new Hashtable();

    /**
     * Construct new {@link RemoteNotificationPayload} from {@link Bundle}
     *
     * @param data {@link Bundle} of {{@link RemoteNotificationPayload}
     */
    public RemoteNotificationPayload(Bundle data) {
        loadFromBundle(data);
    }

    /**
     * Construct a new {@link RemoteNotificationPayload} with message string
     * @param message the push message
     */
    public RemoteNotificationPayload(String message) {
        this.message = message;
    }

    /**
     * Leaves style as "" rather than STYLE_NORMAL. Only loading from a bundle applies that
     * default.
     */
    public RemoteNotificationPayload() {}

    /**
     * Bundle.getString gives null for an absent key or a value stored under another type. Both
     * cases yield the default.
     */
    private static String getStringOrDefault(Bundle data, String key, String defaultValue) {
        String returnString = data.getString(key);
        if (returnString == null) {
            return defaultValue;
        }
        return returnString;
    }

    /**
     * Load {@link RemoteNotificationPayload} values from the given
     * remote {@link Bundle}
     *
     * @param data the data bundle
     */
    public void loadFromBundle(Bundle data){
        message = getStringOrDefault(data, "message", "");
        // A missing style falls back to STYLE_NORMAL. The other keys fall back to "".
        style = getStringOrDefault(data, "style", STYLE_NORMAL);
        sound = getStringOrDefault(data, "sound", "");
        collapseKey = getStringOrDefault(data, "collapseKey", "");
        iconUrl = getStringOrDefault(data, "iconUrl", "");

        // Entries go into a new map that replaces the old extras at the end, so reloading never
        // merges with earlier extras.
        Map tmpExtras = new HashMap(0);
        // A missing "extras" key parses as "{}" and gives an empty map.
        String extrasString = getStringOrDefault(data, "extras", "{}");
        try {
            JSONObject json = new JSONObject(extrasString);
            Iterator it = json.keys();

            while(it.hasNext()) {
                String key = (String) it.next();
                // Values are kept in string form, e.g. {"n":1} gives n -> "1".
                String value = json.getString(key);
                tmpExtras.put(key, value);
            }
        }catch(JSONException ex) {
            // A malformed extras string is logged and otherwise ignored. The extras become
            // whatever entries were read before the failure, which is none if the string itself
            // did not parse.
            AppLog.warn("RemoteNotificationPayload", "Failed to decode extras: " + extrasString);
        }

        extras = tmpExtras;
    }

    /**
     * Get the group key for message grouping
     */
    public String getCollapseKey() {
        return collapseKey;
    }

    /**
     * Get the extra parameters from remote notification message
     */
    public Map getExtras() {
        // Returns the stored map itself, not a copy.
        return extras;
    }

    /**
     * Get the remote notification icon URL
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Get the remote notification message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get the remote notification sound uri
     */
    public String getSound() {
        return sound;
    }

    /**
     * Get the remote notification style
     */
    public String getStyle() {
        return style;
    }

    /**
     * Set the message group key
     *
     * @param collapseKey the group key
     */
    public void setCollapseKey(String collapseKey){
        this.collapseKey = collapseKey;
    }

    /**
     * Set the extra that can be delivered with the message
     *
     * @param extras the extras Map
     */
    public void setExtras(Map extras) {
        // toString casts every key and value to String, so the map should hold only strings.
        this.extras = extras;
    }

    /**
     * Set the icon url of remote notification
     *
     * @param iconUrl the icon url of remote notification
     */
    public void setIconUrl(String iconUrl){
        this.iconUrl = iconUrl;
    }

    /**
     * Set the message of remote notification
     *
     * @param message the remote notification message
     */
    public void setMessage(String message){
        this.message = message;
    }

    /**
     * Set the sound URL of remote notification
     *
     * @param sound the remote notification sound URL
     */
    public void setSound(String sound){
        this.sound = sound;
    }

    /**
     * Set the style of remote notification
     * {@link RemoteNotificationPayload#STYLE_NORMAL}
     * or {@link RemoteNotificationPayload#STYLE_LARGEICON}
     *
     * @param style the style of remote notification
     */
    public void setStyle(String style){
        this.style = style;
    }

    @Override
    public String toString() {
        StringBuffer tmpExtras = new StringBuffer();
        tmpExtras.append("{");
        // A comma goes only between entries, e.g. two extras print as {a:1,b:2}. Order follows the
        // map's iteration.
        for (Iterator it = extras.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String value = (String)extras.get(key);
            tmpExtras.append(key + ":" + value);
            if (it.hasNext())
                tmpExtras.append(",");
        }
        tmpExtras.append("}");

        return "RemoteNotificationPayload " +
                "message[" + this.message + "] " +
                "collapseKey[" + this.collapseKey + "] " +
                "style[" + this.style + "] " +
                "iconUrl[" + this.iconUrl + "] " +
                "extras[" + tmpExtras.toString() + "] " +
                "sound[" + this.sound + "]";
    }
}
