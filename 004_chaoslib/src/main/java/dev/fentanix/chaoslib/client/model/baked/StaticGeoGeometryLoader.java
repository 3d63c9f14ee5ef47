/*
 * Supplies the geometry loader that model loading calls when a model JSON names it; it ignores the
 * JSON and returns a new StaticGeoGeometry.
 */
package dev.fentanix.chaoslib.client.model.baked;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.geometry.IGeometryLoader;

@OnlyIn(Dist.CLIENT)
public final class StaticGeoGeometryLoader implements IGeometryLoader<StaticGeoGeometry> {
	/**
	 * The constructor is private, so this shared instance is the only one.
	 */
	public static final StaticGeoGeometryLoader INSTANCE = new StaticGeoGeometryLoader();

	private StaticGeoGeometryLoader() {
	}

	@Override
	public StaticGeoGeometry read(JsonObject jsonObject, JsonDeserializationContext deserializationContext) {
		// Each read returns a new empty geometry, so nothing from the JSON reaches it.
		return new StaticGeoGeometry();
	}
}
