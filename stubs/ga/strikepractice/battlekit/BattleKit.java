// Stand-in for the StrikePractice API, not its code: only what XTierSync calls, so the plug-in builds and runs here.
package ga.strikepractice.battlekit;

public class BattleKit {
    private final String name;

    public BattleKit(String name) { this.name = name; }

    public String getName() { return name; }
}
