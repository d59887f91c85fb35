/*
 * The game's manifest.json: version, topic picture, patch addresses, version-list path and entry
 * pages. Null text (no local manifest yet) gives an empty manifest; text that is not a manifest
 * (not a JSON object, or no version) throws IllegalArgumentException.
 */
package com.xm4399.ytzg;

import org.json.JSONException;
import org.json.JSONObject;

public class GameManifest {

    public String version;
    public String topic;
    public String patchURL;
    public String backupPatchURL;
    public String versionFileURI;
    public String entryPage;
    public String entryPage_plat_test;

    public GameManifest(String json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            version = obj.getString("version");
            topic = obj.optString("topic", null);
            patchURL = obj.optString("patchURL", null);
            backupPatchURL = obj.optString("backupPatchURL", null);
            versionFileURI = obj.optString("versionFileURI", null);
            entryPage = obj.optString("entryPage", null);
            entryPage_plat_test = obj.optString("entryPage_plat_test", null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
