/*
 * Holds the team names, avatar paths and caption for a two-team title image. The ffmpeg generator
 * puts the caption on the first line and joins the names as "Host  VS  Guest" on the second. The
 * host avatar goes on the left and the guest avatar on the right, and an avatar not found on disk
 * is left out.
 */
package com.ixbetia.platform.ixroria;

public final class TitleImageInfo {

    final String hostTeamName;
    final String hostTeamAvatarPath;
    final String guestTeamName;
    final String guestTeamAvatarPath;
    final String caption;

    public TitleImageInfo(String hostTeamName, String hostTeamAvatarPath, String guestTeamName, String guestTeamAvatarPath, String caption) {
        this.hostTeamName = hostTeamName;
        this.hostTeamAvatarPath = hostTeamAvatarPath;
        this.guestTeamName = guestTeamName;
        this.guestTeamAvatarPath = guestTeamAvatarPath;
        this.caption = caption;
    }

    public String getHostTeamName() {
        return this.hostTeamName;
    }

    public String getHostTeamAvatarPath() {
        return this.hostTeamAvatarPath;
    }

    public String getGuestTeamName() {
        return this.guestTeamName;
    }

    public String getGuestTeamAvatarPath() {
        return this.guestTeamAvatarPath;
    }

    public String getCaption() {
        return this.caption;
    }
}
