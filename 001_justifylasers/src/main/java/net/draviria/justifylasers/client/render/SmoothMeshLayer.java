/*
 * Turns a render type into an equivalent one whose pipeline draws triangles. Each variant is built
 * once from a copied pipeline and kept in a bounded cache; clear drops every stored variant.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

final class SmoothMeshLayer {
	/**
	 * Access-ordered, so a get moves an entry to the end and iteration starts at the least
	 * recently used one.
	 */
	private static final Map<RenderType, RenderType> CACHE = new LinkedHashMap<>(32, 0.75F, true);

	static RenderType of(RenderType source) {
		if (source.primitiveTopology() == PrimitiveTopology.TRIANGLES) return source;
		RenderType layer = CACHE.get(source);
		if (layer != null) return layer;
		// Evicts that least recently used entry before inserting, so the cache never holds more
		// than 512 entries.
		if (CACHE.size() >= 512) CACHE.remove(CACHE.keySet().iterator().next());
		RenderPipeline pipeline = RenderPipelineTools
			.copy("smooth_mesh", source.pipeline())
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();
		layer = MaterialVariants.pipeline(source, pipeline);
		CACHE.put(source, layer);
		return layer;
	}

	static void clear() {
		CACHE.clear();
	}

	private SmoothMeshLayer() {
	}
}
