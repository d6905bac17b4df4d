/*
 * Mutable holders for collection data: GameInfo nests a host and a guest TeamInfo, and PlayerInfo
 * names one player. The shown code fills and reads only the team names, avatar paths and the
 * player's name and avatar.
 */
package com.ixbetia.platform.ixroria;

import java.util.List;

public class CollectionMetadata {

    public static class TeamInfo {
        public List<PlayerInfo> players;
        public String teamName;
        public String avatarPath;
    }

    public static class PlayerInfo {
        public String avatarPath;
        public String playerName;

        public PlayerInfo(String avatarPath, String playerName) {
            this.avatarPath = avatarPath;
            this.playerName = playerName;
        }
    }

    public static class GameInfo {
        public List<String> hosts;
        public TeamInfo hostTeam;
        public TeamInfo guestTeam;
        public String gameTime;
    }
}
