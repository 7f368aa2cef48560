/**
 * A tile with a position, a value, a kind, a step and a flipped flag, whose random setup draws
 * from LicenseManager.randomInt. Kinds 0..3 take values 0..8, 9..17, 18..26 and 27..37, and kind 4
 * takes value 38. initTimer makes kinds 5..8 with value 0, and advance later turns these into
 * kinds 0..3 with a value from the matching range. The copy methods differ only in which fields
 * they take.
 */
public final class Tile
{
  public int posX = 0;
  
  public int posY = 0;
  
  public int value = -1;
  
  public int kind;
  
  public int step;
  
  public boolean flipped = false;
  
  public Tile() {
    this.posX = 0;
    this.posY = 0;
    this.value = -1;
    this.kind = -1;
    this.step = -1;
    this.flipped = false;
  }
  
  public final void copyFrom(Tile other) {
    this.posX = other.posX;
    this.posY = other.posY;
    this.value = other.value;
    this.kind = other.kind;
    this.step = other.step;
    this.flipped = other.flipped;
  }
  
  public final void copyAt(Tile other, int px, int py) {
    this.posX = px;
    this.posY = py;
    this.value = other.value;
    this.kind = other.kind;
    this.step = other.step;
    this.flipped = other.flipped;
  }
  
  public final void copyState(Tile other) {
    this.value = other.value;
    this.kind = other.kind;
    this.step = other.step;
    this.flipped = other.flipped;
  }
  
  public final void randomize(int px, int py) {
    this.posX = px;
    this.posY = py;
    // Kind 4 survives only when the first draw is 4 (one in five) and the second draw is 97..99
    // (three in a hundred), about 0.6 percent overall. Every other case redraws the kind from
    // 0..3.
    this.kind = LicenseManager.randomInt(0, 5);
    if (this.kind == 4 && LicenseManager.randomInt(0, 100) > 96) {
      this.kind = 4;
    } else {
      this.kind = LicenseManager.randomInt(0, 4);
    } 
    switch (this.kind) {
      case 0:
        this.value = LicenseManager.randomInt(0, 9);
        break;
      case 1:
        this.value = LicenseManager.randomInt(9, 18);
        break;
      case 2:
        this.value = LicenseManager.randomInt(18, 27);
        break;
      case 3:
        this.value = LicenseManager.randomInt(27, 38);
        break;
      case 4:
        this.value = 38;
        break;
    } 
    this.step = 0;
  }
  
  public final void initTimer(int px, int py) {
    this.posX = px;
    this.posY = py;
    this.kind = LicenseManager.randomInt(5, 9);
    this.value = 0;
    this.step = 0;
  }
  
  /**
   * Hidden tiles start flipped, with kind 0..3 and value 37 + index.
   */
  public final void initHidden(int px, int py, int index) {
    this.posX = px;
    this.posY = py;
    this.kind = LicenseManager.randomInt(0, 4);
    this.value = 37 + index;
    this.step = 0;
    this.flipped = true;
  }
  
  public final void advance() {
    this.kind -= 5;
    switch (this.kind) {
      case 0:
        this.value = LicenseManager.randomInt(0, 9);
        break;
      case 1:
        this.value = LicenseManager.randomInt(9, 18);
        break;
      case 2:
        this.value = LicenseManager.randomInt(18, 27);
        break;
      case 3:
        this.value = LicenseManager.randomInt(27, 38);
        break;
      case 4:
        this.value = 38;
        break;
    } 
  }
}
