// Stand-in for Cobblemon's ModelWidget: not the real mod. Draws nothing (there is no 3D model
// here); keeps the Pokemon it was given.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public class ModelWidget extends class_339 {
    private final RenderablePokemon pokemon;

    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon,
                       float baseScale, float rotationY, double offsetY, boolean playCryOnClick) {
        this(x, y, width, height, pokemon, baseScale, rotationY, offsetY, playCryOnClick, false);
    }

    /**
     * The display arguments are ignored here; Cobblemon's widget draws with them.
     */
    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon,
                       float baseScale, float rotationY, double offsetY, boolean playCryOnClick, boolean shouldFollowCursor) {
        super(x, y, width, height, class_2561.method_43473());
        this.pokemon = pokemon;
    }

    /** Stand-in only: the Pokemon given. */
    public RenderablePokemon getPokemon() { return pokemon; }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    protected void method_47399(class_6382 builder) {}
}
