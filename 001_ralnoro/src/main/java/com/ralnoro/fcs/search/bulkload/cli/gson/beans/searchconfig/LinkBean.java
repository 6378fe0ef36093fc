/*
 * Plain holder for a link's url and its open-new-window flag, both strings.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

public class LinkBean {

    public String url;
    public String open_new_window;

}
