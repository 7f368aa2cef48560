/**
 * A bomb sent or received in a match: who it belongs to, its kind and its value.
 */
public final class TileSlot
{
  public int owner;
  
  public int kind;
  
  public int value;
  
  public TileSlot(int owner, int kind, int value) {
    this.owner = owner;
    this.kind = kind;
    this.value = value;
  }
}
