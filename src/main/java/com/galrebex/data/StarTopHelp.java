/*
 * Pairs a url string with a list of StarTop entries; the constructor keeps the list reference it
 * is given, so later changes to that list show through here.
 */
package com.galrebex.data;

import java.util.List;

public class StarTopHelp {
    public static final String IMUSICURL = "url";

    public String imusicUrl;
    public List<StarTop> starTopList;

    public StarTopHelp(String imusicUrl, List<StarTop> starTopList) {
        super();
        this.imusicUrl = imusicUrl;
        this.starTopList = starTopList;
    }
}
