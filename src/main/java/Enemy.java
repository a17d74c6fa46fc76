/*
 * Moves and draws one falling sprite on a 176 by 220 screen, keeping positions in fixed point with
 * 8 fractional bits. The constructor takes a signed horizontal velocity from speeds by direction
 * and an upward one from a later entry. update either steps the sprite sideways and down until it
 * lands (state 0) or applies gravity and bounces it off the screen edges (state 1). draw clips to
 * one frame of the image and advances the frame counters, so animation speed follows how often
 * draw is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
    /**
     * Width and height pairs per type: type t uses sizes[t*2] as width and sizes[t*2+1] as height,
     * so type 0 is 29 by 40.
     */
    public static int[] sizes = {29, 40, 27, 34, 25, 31, 22, 27, 19, 23, 16, 16};
    public static int screenHeight = 220, screenWidth = 176;
    
    public Image image;
    // Positions are fixed point with 8 fractional bits
    public int fixedX, fixedY;
    /**
     * speed is added to y in whole pixels on each state 0 update.
     */
    public int speed, type, column, direction;
    public byte state = 0;
    
    int velX = 0, velY = 0;
    private int row, animTimer, animFrame = 0;
    private boolean animating;
    public boolean landed;
    int accelX = 0, gravity = 210;
    /**
     * Fixed point velocities: the entry at type is horizontal, and the entries at type+4 and
     * type+5 are upward launch speeds.
     */
    private int[] speeds = {1000, 1000, 960, 960, 960, 3600, 3600, 3200, 3200, 3200};
    
    public Enemy(Image image, int x, int y, int speed, int column, int type, int direction, byte state) {
        this.image = image;
        fixedX = x << 8;
        fixedY = y << 8;
        this.speed = speed;
        this.type = type;
        this.column = column;
        this.direction = direction;
        this.state = state;
        landed = false;

        screenWidth = 176;
        screenHeight = 220;
        
        int velocity = speeds[type];
        if (direction == 1) {
            velocity = speeds[type];
        } else {
            velocity = -speeds[type];
        }
        
        setVelocity(velocity, -speeds[type + 4]);
        // A random start phase from 0 to 14 keeps the type 3 animation out of step between
        // enemies.
        animTimer = Math.abs(GameCanvas.random.nextInt()) % 15;
        row = 0;
        animating = false;
        animFrame = 0;
    }
    
    private void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }
    
    public void update() {
        switch(state) {
            case 0:
                // Without a bonus the direction is cleared, so the enemy only falls straight down.
                if (!GameCanvas.bonusActive) {
                    direction = 0;
                }
                
                if (direction == -1) {
                    if ((fixedX >> 8) - sizes[type * 2] / 2 > 0) {
                        // 512 is two pixels in fixed point.
                        fixedX -= 512;
                    } else {
                        fixedX = sizes[type * 2] / 2 << 8;
                        direction = 1;
                    }
                } else if (direction == 1) {
                    if ((fixedX >> 8) + sizes[type * 2] / 2 < screenWidth) {
                        fixedX += 512;
                    } else {
                        // The shift binds looser than minus, so this is (screenWidth - half width)
                        // << 8.
                        fixedX = screenWidth - sizes[type * 2] / 2 << 8;
                        direction = -1;
                    }
                }

                fixedY += speed << 8;
                // For type 0 the half height is 20, so it lands at y 200 on the 220 pixel screen.
                if (fixedY >> 8 >= screenHeight - sizes[type * 2 + 1] / 2) {
                    fixedY = screenHeight - sizes[type * 2 + 1] / 2 << 8;
                    landed = true;
                }
                break;
                
            case 1:
                // A gravity of 210 adds about 0.82 pixel per update to the downward speed.
                velY += gravity;
                velX += accelX;
                fixedX += velX;
                fixedY += velY;
                
                if (fixedY >> 8 < sizes[type * 2 + 1] / 2) {
                    velY = -velY;
                    fixedY = sizes[type * 2 + 1] / 2 << 8;
                } else if (fixedY >> 8 >= screenHeight - sizes[type * 2 + 1] / 2) {
                    fixedY = screenHeight - sizes[type * 2 + 1] / 2 << 8;
                    setVelocity(velX, -speeds[type + 5]);
                } else if (fixedX >> 8 <= sizes[type * 2] / 2) {
                    if (direction == 1) velY = -velY;
                    velX = -velX;
                    fixedX = sizes[type * 2] / 2 << 8;
                } else if (fixedX >> 8 > screenWidth - sizes[type * 2] / 2) {
                    if (direction == -1) velY = -velY;
                    velX = -velX;
                    fixedX = screenWidth - sizes[type * 2] / 2 << 8;
                }
                break;
        }
    }
    
    public void draw(Graphics graphics) {
        // clipRect intersects with the current clip, so the full screen clip is restored first.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        if (image == GameCanvas.faceImages[5]) {
            // This image holds four 38 by 46 frames side by side; shifting it left by animFrame*38
            // places the wanted frame inside the clip.
            graphics.clipRect((fixedX >> 8) - 19, (fixedY >> 8) - 23, 38, 46);
            graphics.drawImage(
                image,
                (fixedX >> 8) - 19 - animFrame * 38,
                (fixedY >> 8) - 23,
                Graphics.TOP | Graphics.LEFT
            );
            animFrame++;
            if (animFrame >= 4) {
                animFrame = 0;
            }
        } else {
            graphics.clipRect(
                (fixedX >> 8) - sizes[type * 2] / 2,
                (fixedY >> 8) - sizes[type * 2 + 1] / 2,
                sizes[type * 2],
                sizes[type * 2 + 1]
            );
            // column picks the frame across, and row, with frames 27 pixels apart, picks it down.
            graphics.drawImage(
                image,
                (fixedX >> 8) - sizes[type * 2] / 2 - column * sizes[type * 2],
                (fixedY >> 8) - sizes[type * 2 + 1] / 2 - row * 27,
                Graphics.TOP | Graphics.LEFT
            );
        }
        
        // Every 35 draws the type 3 sprite steps row through 1, 2 and 3, then back to 0.
        if (type == 3 && state == 0) {
            animTimer++;
            if (animTimer % 35 == 0) {
                animating = true;
            }

            if (animating) {
                row++;
                if (row > 3) {
                    row = 0;
                    animating = false;
                }
            }
        }
    }
}
