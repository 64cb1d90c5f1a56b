// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: the renderer provider registered per entity type, the game's own first (items, players and zombies).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    static {
        register(EntityTypes.ITEM, ItemEntityRenderer::new);
        register(EntityTypes.PLAYER, AvatarRenderer::new);
        register(EntityTypes.ZOMBIE, ZombieRenderer::new);
    }

    private EntityRenderers() {
    }

    /**
     * Public in this stub; the game's EntityRenderers keeps this method private, so only its own
     * static block registers providers.
     */
    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    static EntityRendererProvider<?> provider(EntityType<?> type) {
        return PROVIDERS.get(type);
    }
}
