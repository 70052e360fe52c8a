// Stand-in for the StrikePractice API, not its code: only what XTierSync calls, so the plug-in builds and runs here.
package ga.strikepractice.fights;

import java.util.List;

import ga.strikepractice.battlekit.BattleKit;
import org.bukkit.entity.Player;

public class Fight {
    private final BattleKit kit;
    private final List<Player> players;

    public Fight(BattleKit kit, List<Player> players) {
        this.kit = kit;
        this.players = players;
    }

    public BattleKit getKit() { return kit; }
    public List<Player> getPlayersInFight() { return players; }
}
