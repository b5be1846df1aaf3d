/*
 * Holds one decoded ingredient bitmap with its shape type and its size in world units.
 */
package app.ui.render;

import android.graphics.Bitmap;

public class IngredientSprite {
    public int type;
    public Bitmap bitmap;
    public float scale;

    public IngredientSprite(int index, int specFlag, int type, Bitmap bitmap, float scale) {
        this.scale = scale;
        this.type = type;
        this.bitmap = bitmap;
    }
}
