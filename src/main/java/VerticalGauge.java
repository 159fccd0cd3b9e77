/*
 * Draws a vertical track of three one-pixel lines between an up and a down arrow image, with a
 * marker placed at value/max along it.
 */
import javax.microedition.lcdui.Graphics;

public class VerticalGauge extends Widget
{
  int trackHeight;
  int value;
  int max;
  GameCanvas game;

  public VerticalGauge(GameCanvas game, int x, int y, int trackHeight, int value, int max)
  {
    super(x, y, false, false);
    this.game = game;
    this.trackHeight = trackHeight;
    this.value = value;
    this.max = max;
  }

  public void paint(Graphics graphics)
  {
    // Track length between the arrows, the full height minus both arrow heights.
    int i = this.trackHeight - 2 * this.game.arrows[2].getHeight();

    graphics.setColor(0);
    graphics.drawLine(this.x + 4, this.y + this.game.arrows[2].getHeight(), this.x + 4, this.y + this.game.arrows[2].getHeight() + i);
    graphics.drawLine(this.x + 6, this.y + this.game.arrows[2].getHeight(), this.x + 6, this.y + this.game.arrows[2].getHeight() + i);
    graphics.setColor(16777215);
    graphics.drawLine(this.x + 5, this.y + this.game.arrows[2].getHeight(), this.x + 5, this.y + this.game.arrows[2].getHeight() + i);

    graphics.drawImage(this.game.arrows[2], this.x, this.y, 20);
    graphics.drawImage(this.game.arrows[3], this.x, this.y + this.game.arrows[2].getHeight() + i, 20);

    if (this.max > 0)
      graphics.drawImage(this.game.equalIcon, this.x, this.y + this.game.arrows[2].getHeight() + (i - this.game.equalIcon.getHeight()) * this.value / this.max, 20);
  }

  public void update(long key)
  {
  }
}
