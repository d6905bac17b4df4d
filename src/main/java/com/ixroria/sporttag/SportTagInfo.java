/*
 * Holder for one tag with no setters or constructor, so its fields are set by reflection and their
 * names, underscores included, must match the source's keys.
 */
package com.ixroria.sporttag;

/**
 * One sport event tag from R.raw.sports_tags. Icons are drawables named "assets_images_" + an
 * icon name; name_key is the name of the tag's string resource.
 */
public class SportTagInfo {
    private int id;
    private String name_key;
    private String icon_name_108;
    private String icon_name_152;
    private String small_icon_name;

    public int getId() {
        return id;
    }

    public String getName_key() {
        return name_key;
    }

    public String getIcon_name_108() {
        return icon_name_108;
    }

    public String getIcon_name_152() {
        return icon_name_152;
    }

    public String getSmall_icon_name() {
        return small_icon_name;
    }
}
