/**
 * Shared round data for up to six players: labels, statuses, finish flags, a five-slot hand and
 * discard pile, and a thirty-slot stack. Each pile is tracked by a top counter where -1 means
 * empty. GameAudio's key handling moves tiles between these piles, and resetStatuses restores every
 * status to 40.
 */
public final class PlayerState
{
  public boolean ended;
  
  public boolean[] finishedFlags;
  
  public int count = 0;
  
  public String[] labels;
  
  public String[] rankNames;
  
  public String playerId;
  
  public String roomId;
  
  public int cursor = 0;
  
  public int[] counters;
  
  public int[] statuses;
  
  public TileSlot[] hand;
  
  public int handTop = -1;
  
  public TileSlot[] discards;
  
  public int discardCount = -1;
  
  public int selected = -1;
  
  public TileSlot[] stack;
  
  public int stackTop = -1;
  
  public int myIndex = -1;
  
  public int shownHandTop = 0;
  
  public int[] rankPlayers;
  
  public int rankCount;
  
  public int shownCursor;
  
  public boolean sentMark;
  
  public PlayerState() {
    this.hand = new TileSlot[5];
    this.discards = new TileSlot[5];
    this.stack = new TileSlot[30];
    this.statuses = new int[6];
    this.finishedFlags = new boolean[6];
    this.counters = new int[] { 0, 0, 0, 0, 0, 0 };
    this.labels = new String[6];
    this.rankNames = new String[] { "", "", "", "", "", "" };
    this.rankPlayers = new int[] { -1, -1, -1, -1, -1, -1 };
    this.rankCount = -1;
    this.ended = false;
    this.shownCursor = -1;
    this.sentMark = false;
    resetStatuses();
  }
  
  public final void resetStatuses() {
    for (int i = 0; i < 6; i++) {
      this.statuses[i] = 40;
      this.counters[i] = 0;
      this.finishedFlags[i] = false;
    } 
    this.ended = false;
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
      this.statuses[i] = 100; 
    this.ended = true;
  }
}
