/* Stand-in for Google Play services' Nearby Messages API (not served): found and lost beacon messages,
 * read from the NEARBY broadcast's plain extras:
 *   "found", "lost"  String[], each message as TYPE/HEX: its type (Message.MESSAGE_TYPE_I_BEACON_ID
 *                    or MESSAGE_TYPE_EDDYSTONE_UID) and its content in hex (see IBeaconId, EddystoneUid)
 */
package com.google.android.gms.nearby.messages;

import android.content.Intent;

public class Messages {
    public void handleIntent(Intent intent, MessageListener listener) {
        for (String found : list(intent, "found")) {
            listener.onFound(Message.parse(found));
        }
        for (String lost : list(intent, "lost")) {
            listener.onLost(Message.parse(lost));
        }
    }

    private static String[] list(Intent intent, String name) {
        String[] messages = intent.getStringArrayExtra(name);
        return messages == null ? new String[0] : messages;
    }
}
