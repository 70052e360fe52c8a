// Stand-in for the StrikePractice API, not its code: only what XTierSync calls, so the plug-in builds and runs here.
package ga.strikepractice.events;

import ga.strikepractice.fights.Fight;

public class FightStartEvent {
    private final Fight fight;

    public FightStartEvent(Fight fight) { this.fight = fight; }

    public Fight getFight() { return fight; }
}
