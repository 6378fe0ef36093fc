/*
 * Plain holder for one field's input name, output name and datatype string.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

public class FieldBean {

    public String name_in;
    public String name_out;
    public String datatype;

}
