/*
 * Intent extra keys; UpdateActivity reads PARAM_SHOW_DIALOG_TYPE to choose which dialog to show.
 */
package com.ixbetia.updatehelper.utils;

public class Constants {

    public static String PARAM_PROGRESS = "progress";
    public static String PARAM_START_UPDATER = "start_update_dater";
    public static String PARAM_RECEIVER_TYPE = "receiver_type";
    public static String PARAM_SHOW_DIALOG_TYPE = "show_dialog_type";


}
