/*
 * One file entry in an update: a file name and its source URL.
 */
package com.caltetro.jlbb.data;

public class item {
    public String name;
    public String url;
}
