/**
 * Shared round data for up to six players: labels, timers, counters, flags, a five-slot hand and
 * discard pile, and a thirty-slot stack. Each pile is tracked by a top counter where -1 means
 * empty. GameAudio's key handling moves tiles between these piles, and resetTimers restores every
 * timer to 40.
 */
public final class PlayerState
{
  public boolean ready;
  
  public boolean[] flags;
  
  public int count = 0;
  
  public String[] labels;
  
  public String[] rankNames;
  
  public String title;
  
  public String subtitle;
  
  public int cursor = 0;
  
  public int[] counters;
  
  public int[] timers;
  
  public TileSlot[] hand;
  
  public int handTop = -1;
  
  public TileSlot[] discards;
  
  public int discardCount = -1;
  
  public int selected = -1;
  
  public TileSlot[] stack;
  
  public int stackTop = -1;
  
  public int targetIndex = -1;
  
  public int score = 0;
  
  public int[] rankScores;
  
  public int rankCount;
  
  public int lastRank;
  
  public boolean dirty;
  
  public PlayerState() {
    this.hand = new TileSlot[5];
    this.discards = new TileSlot[5];
    this.stack = new TileSlot[30];
    this.timers = new int[6];
    this.flags = new boolean[6];
    this.counters = new int[] { 0, 0, 0, 0, 0, 0 };
    this.labels = new String[6];
    this.rankNames = new String[] { "", "", "", "", "", "" };
    this.rankScores = new int[] { -1, -1, -1, -1, -1, -1 };
    this.rankCount = -1;
    this.ready = false;
    this.lastRank = -1;
    this.dirty = false;
    resetTimers();
  }
  
  public final void resetTimers() {
    for (int i = 0; i < 6; i++) {
      this.timers[i] = 40;
      this.counters[i] = 0;
      this.flags[i] = false;
    } 
    this.ready = false;
  }
  
  /**
   * ranks[1..count] give each player's place as text, and ranks[0] is never read. Place p of
   * player i stores labels[i - 1] at rankNames[count - p]; with count 3, place 1 lands at index 2.
   */
  public final void applyRanking(String[] ranks) {
    for (int i = 1; i <= this.count; i++)
      this.rankNames[this.count - Integer.parseInt(ranks[i])] = 
        this.labels[i - 1]; 
    for (int i = 0; i < this.count; i++)
      this.timers[i] = 100; 
    this.ready = true;
  }
}
