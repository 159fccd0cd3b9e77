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
    int i = this.trackHeight - 2 * this.game.arrowImages[2].getHeight();

    graphics.setColor(0);
    graphics.drawLine(this.posX + 4, this.posY + this.game.arrowImages[2].getHeight(), this.posX + 4, this.posY + this.game.arrowImages[2].getHeight() + i);
    graphics.drawLine(this.posX + 6, this.posY + this.game.arrowImages[2].getHeight(), this.posX + 6, this.posY + this.game.arrowImages[2].getHeight() + i);
    graphics.setColor(16777215);
    graphics.drawLine(this.posX + 5, this.posY + this.game.arrowImages[2].getHeight(), this.posX + 5, this.posY + this.game.arrowImages[2].getHeight() + i);

    graphics.drawImage(this.game.arrowImages[2], this.posX, this.posY, 20);
    graphics.drawImage(this.game.arrowImages[3], this.posX, this.posY + this.game.arrowImages[2].getHeight() + i, 20);

    if (this.max > 0)
      graphics.drawImage(this.game.thumbImage, this.posX, this.posY + this.game.arrowImages[2].getHeight() + (i - this.game.thumbImage.getHeight()) * this.value / this.max, 20);
  }

  public void update(long key)
  {
  }
}
