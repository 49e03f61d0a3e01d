/**
 * Shared position and hitbox base of the hero (Hero) and the sprites (Sprite). x is the
 * world x and y the bottom edge, so rectsOverlap takes the top as y minus height.
 */
class Rect {
    int x, y;
    int width, height;
    int drawX, drawY;
    int offsetX, offsetY;
    int level;
    byte action;
    boolean facingRight;
    int hp, maxHp, speed, sightRange;
    short homeX, homeY;
}
