/*
 * Holds an update response: message text, version number and the files to fetch.
 */
package com.caltetro.jlbb.data;

import java.util.ArrayList;
import java.util.List;

public class checkUpdate {
    public String msg;
    public long version;
    public List<item> files = new ArrayList<>();
}
