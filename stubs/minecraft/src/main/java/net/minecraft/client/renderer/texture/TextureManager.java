// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by id; an unknown id gets a blank 1x1 texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        // An unknown id gets a blank texture here, whereas Minecraft loads that id's texture file
        // from the resources.
        return textures.computeIfAbsent(id, key -> new DynamicTexture(key::toString, new NativeImage(1, 1)));
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
