/*
 * Adds collision shapes for multipart entity parts to an existing shape list. Entities come from
 * GeoMultipartServerHitHelper and must pass its candidate check against the search box. Each part
 * state from GeoMultipartCollisionView.statesOf that overlaps the box and accepts the moving
 * entity becomes a GeoOrientedVoxelShape.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1941;
import net.minecraft.class_238;
import net.minecraft.class_265;

public final class GeoMultipartCollisionShapes {
	private GeoMultipartCollisionShapes() {
	}

	/**
	 * Returns vanillaShapes itself when nothing is added; otherwise it returns a new list holding
	 * the vanilla shapes first, then the part shapes in iteration order.
	 */
	public static List<class_265> appendCollisionShapes(class_1941 world, class_1297 entity, class_238 searchBox, List<class_265> vanillaShapes) {
		List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(world);
		if (worldEntities.isEmpty()) {
			return vanillaShapes;
		}

		// Only copy the vanilla list once a part shape actually has to be added
		ArrayList<class_265> shapes = null;
		for (GeoMultipartEntity multipart : worldEntities) {
			if (!GeoMultipartServerHitHelper.isMultipartCandidate(world, entity, multipart, searchBox)) {
				continue;
			}

			for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
				if (!state.enclosingBoxIntersects(searchBox, 0.0) || !state.part().canCollideWith(entity)) {
					continue;
				}
				if (shapes == null) {
					// The extra capacity leaves room for a few parts, e.g. 10 vanilla shapes give
					// room for 14 before the list grows.
					shapes = new ArrayList<>(vanillaShapes.size() + 4);
					shapes.addAll(vanillaShapes);
				}
				shapes.add(new GeoOrientedVoxelShape(state));
			}
		}

		return shapes == null ? vanillaShapes : shapes;
	}
}
