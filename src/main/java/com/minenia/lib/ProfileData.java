/*
 * Holds a user's public profile fields and builds thumbnail URLs from a fixed storage base address
 * and parts of the user's ID.
 */
package com.minenia.lib;

public class ProfileData {
    // Server Address
    private static String SERVER = "http://data-bucket.example/";
    // member
    public String mineniaId;
    public String nickName;
    public String comment;
    public String thumbXL;
    public String thumbL;
    public String thumbM;
    public String thumbS;

    /**
     * Sets all seven fields back to null so that one instance can be reused for another profile.
     */
    public void Clear() {
        mineniaId = null;
        nickName = null;
        comment = null;
        thumbXL = null;
        thumbL = null;
        thumbM = null;
        thumbS = null;
    }

    public static String getThumbnailUrl(final String appId, final String mineniaId, final String thumbFileName) {
        String ret = null;
        // Returns null when either the ID or the file name is null; a null appId is appended by
        // StringBuilder as the text "null".
        if (mineniaId != null && thumbFileName != null) {
            StringBuilder sb = new StringBuilder();
            // mineniaId needs at least 12 characters. For example, "abcdef123456789" becomes
            // SERVER + "123/456/789/pf_app/" + appId + "/1/" + file.
            sb.append(SERVER).append(mineniaId.substring(6,9)).append("/").append(mineniaId.substring(9,12)).append("/").append(mineniaId.substring(12)).append("/");
            sb.append("pf_app/").append(appId).append("/1/").append(thumbFileName);
            ret = sb.toString();
        }
        return ret;
    }
}
