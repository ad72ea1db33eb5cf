/**
 * Empty marker type; Sprite implements it.
 */
public interface Drawable {
}
