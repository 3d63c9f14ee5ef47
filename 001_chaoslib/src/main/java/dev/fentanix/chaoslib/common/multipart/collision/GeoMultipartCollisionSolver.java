/*
 * Resolves how an entity's axis-aligned box collides with the posed parts of nearby multipart
 * entities, alongside the world's normal block and entity collision. clipMovement sweeps the box
 * along one axis at a time against the parts gathered by collectCollidableParts.
 * resolveSlopeAscent then adjusts an already resolved movement: it slides the entity down surfaces
 * too steep to stand on, walks it up standable slopes, or steps it onto parts whose owner allows
 * step-up. The remaining public methods answer point queries (overlap, deepest penetration,
 * nearest support, vertical lift-out) for one multipart or for the whole world. Every part test
 * goes through the part's own pose-aware sweep, intersection, penetration and support-surface
 * methods, so all geometry here is measured from the box's center and half extents.
 */
package dev.fentanix.chaoslib.common.multipart.collision;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartSweepResult;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartHitboxMath;
import dev.fentanix.chaoslib.common.multipart.interaction.GeoMultipartServerHitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1941;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

public final class GeoMultipartCollisionSolver {
   private static final double SEARCH_MARGIN = 1.0E-7;
   private static final double CONTACT_BACKOFF = 1.0E-5;
   private static final double CONTACT_SKIN = 0.002;
   private static final double MIN_MOVEMENT_SQUARED = 1.0E-14;
   private static final double SUPPORT_PROBE_DEPTH = 0.05;
   private static final double SLIDE_CONTACT_DEPTH = 0.004;
   private static final double SLOPE_CONTACT_TOLERANCE = 0.08;
   private static final int VERTICAL_SEPARATION_STEPS = 6;
   private static final int SLOPE_ASCENT_STEPS = 8;
   private static final double MIN_UPWARD_NORMAL_Y = 0.0872;
   private static final double MIN_SUPPORT_AXIS_OVERLAP = 1.0E-4;

   /**
    * Only static helpers, so the class is never instantiated.
    */
   private GeoMultipartCollisionSolver() {
   }

   /**
    * Returns the movement shortened so the box stops just short of any collidable part; movements
    * shorter than 1e-7 in length (squared under 1e-14) pass through untouched.
    */
   public static class_243 clipMovement(class_1941 world, class_1297 entity, class_238 box, class_243 movement) {
      if (movement.method_1027() < 1.0E-14) {
         return movement;
      } else {
         // The search box covers the whole swept path plus a 1e-7 margin, so parts touching the
         // end position are still considered.
         java.util.List<GeoMultipartPartState> parts = collectCollidableParts(world, entity, box.method_18804(movement).method_1014(1.0E-7));
         if (parts.isEmpty()) {
            return movement;
         } else {
            class_243 halfExtents = halfExtentsOf(box);
            class_243 center = box.method_1005();
            // The carrier is chosen once, at the start position, and stays fixed for all three
            // axis sweeps; it may be null.
            GeoMultipartEntity carrier = findCarrier(parts, entity, center, halfExtents);
            double x = movement.field_1352;
            double y = movement.field_1351;
            double z = movement.field_1350;
            // Y is resolved first, and the center is moved by the allowed amount so the horizontal
            // sweeps start from the post-vertical position.
            if (y != 0.0) {
               y = clipAxis(parts, carrier, center, halfExtents, class_2350.class_2351.field_11052, y);
               if (y != 0.0) {
                  center = center.method_1031(0.0, y, 0.0);
               }
            }

            // The larger horizontal component goes before the smaller one: with x = 0.1 and z =
            // 0.3, z is clipped first, then x from the shifted center.
            boolean clipZFirst = Math.abs(x) < Math.abs(z);
            if (clipZFirst && z != 0.0) {
               z = clipAxis(parts, carrier, center, halfExtents, class_2350.class_2351.field_11051, z);
               if (z != 0.0) {
                  center = center.method_1031(0.0, 0.0, z);
               }
            }

            if (x != 0.0) {
               x = clipAxis(parts, carrier, center, halfExtents, class_2350.class_2351.field_11048, x);
               // The center only needs moving when z is still to be swept after x; when z went
               // first, x is the last axis and nothing reads the center afterwards.
               if (!clipZFirst && x != 0.0) {
                  center = center.method_1031(x, 0.0, 0.0);
               }
            }

            if (!clipZFirst && z != 0.0) {
               z = clipAxis(parts, carrier, center, halfExtents, class_2350.class_2351.field_11051, z);
            }

            return new class_243(x, y, z);
         }
      }
   }

   /**
    * Returns the largest part of desiredOffset along one axis that no part blocks, as the minimum
    * magnitude over all part hits; the sign always matches desiredOffset because contactTime is
    * never negative.
    */
   private static double clipAxis(
      java.util.List<GeoMultipartPartState> parts, GeoMultipartEntity carrier, class_243 center, class_243 halfExtents, class_2350.class_2351 axis, double desiredOffset
   ) {
      class_243 movement = axisVector(axis, desiredOffset);
      double allowed = desiredOffset;

      for (GeoMultipartPartState state : parts) {
         // For horizontal axes, parts not owned by the carrier are swept with the movement minus
         // the part's own horizontal delta, so the test uses motion relative to that part; carrier
         // parts and vertical sweeps use the raw movement.
         class_243 sweepMovement = axis != class_2350.class_2351.field_11052 && state.part().getOwner() != carrier
            ? movement.method_1023(state.deltaX(), 0.0, state.deltaZ())
            : movement;
         Optional<GeoMultipartSweepResult> hit = state.part()
            .sweepAgainst(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, sweepMovement);
         // A hit at time zero or earlier is ignored when shouldBypassEmbeddedContact says the box
         // is already embedded and moving along its penetration, so the entity can leave a part it
         // overlaps instead of being frozen in place.
         if (!hit.isEmpty() && (!(hit.get().time() <= 0.0) || !shouldBypassEmbeddedContact(state, center, halfExtents, axis, desiredOffset))) {
            // The hit time is pulled back by a fixed 1e-5 blocks converted into sweep-time units.
            // Example: offset 0.5, hit at 0.4 gives 0.4 - 2e-5 = 0.39998 and an allowed move of
            // 0.19999. The 1e-9 floor stops division by zero.
            double contactTime = Math.max(0.0, hit.get().time() - 1.0E-5 / Math.max(Math.abs(desiredOffset), 1.0E-9));
            double partAllowed = desiredOffset * contactTime;
            if (Math.abs(partAllowed) < Math.abs(allowed)) {
               allowed = partAllowed;
            }
         }
      }

      return allowed;
   }

   /**
    * Returns the owner of the first part, in list order, that may support the entity and has a
    * standable support surface within 0.05 below the box, or null when none does.
    */
   private static GeoMultipartEntity findCarrier(java.util.List<GeoMultipartPartState> parts, class_1297 entity, class_243 center, class_243 halfExtents) {
      for (GeoMultipartPartState state : parts) {
         if (state.part().canSupport(entity)) {
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part()
               .findSupportSurface(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, 0.05, 0.0872, 0.08);
            if (!hit.isEmpty() && isStandableSlope((GeoMultipartEntity)state.part().getOwner(), hit.get().normal())) {
               return (GeoMultipartEntity)state.part().getOwner();
            }
         }
      }

      return null;
   }

   /**
    * Builds a vector with the value on the given axis and zero on the other two; the switch covers
    * all three axes.
    */
   private static class_243 axisVector(class_2350.class_2351 axis, double value) {
      return switch (axis) {
         case field_11048 -> new class_243(value, 0.0, 0.0);
         case field_11052 -> new class_243(0.0, value, 0.0);
         case field_11051 -> new class_243(0.0, 0.0, value);
      };
   }

   /**
    * True as soon as any collidable part in the world overlaps the box at its current pose; the
    * box is grown by 1e-7 only for gathering candidate parts.
    */
   public static boolean isOccupied(class_1941 world, class_1297 entity, class_238 box) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();

      for (GeoMultipartPartState state : collectCollidableParts(world, entity, box.method_1014(1.0E-7))) {
         if (state.part().intersectsAabb(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Given the desired movement and the one already resolved by collision, returns a replacement
    * that handles steep slides, slope climbing or stepping onto parts, or the resolved movement
    * when none applies.
    */
   public static class_243 resolveSlopeAscent(class_1297 entity, class_243 desired, class_243 resolved) {
      double desiredHorizontal = desired.field_1352 * desired.field_1352 + desired.field_1350 * desired.field_1350;
      double resolvedHorizontal = resolved.field_1352 * resolved.field_1352 + resolved.field_1350 * resolved.field_1350;
      double slopeMaxRise = entity.method_49476();
      class_238 startBox = entity.method_5829();
      // Candidate parts are gathered from a box stretched horizontally by the desired move and
      // upward by at least slopeMaxRise, then grown by 0.0500001 so the 0.05-deep support probes
      // below the box also find parts.
      java.util.List<GeoMultipartPartState> parts = collectCollidableParts(
         entity.method_37908(), entity, startBox.method_1012(desired.field_1352, Math.max(slopeMaxRise, desired.field_1351), desired.field_1350).method_1014(0.050000100000000006)
      );
      class_243 halfExtents = halfExtentsOf(startBox);
      class_243 steepSlide = resolveSteepSlopeMovement(entity, desired, resolved, startBox, halfExtents, parts);
      if (steepSlide != null) {
         return steepSlide;
      } else if (!(desired.field_1351 > 0.002) && !(desiredHorizontal < 1.0E-14)) {
         class_243 horizontalMovement = new class_243(desired.field_1352, 0.0, desired.field_1350);
         // Candidates compete on horizontal distance first, starting from what plain collision
         // already allowed, so a climb is used only when it gets at least as far.
         class_243 best = resolved;
         double bestHorizontal = resolvedHorizontal;

         for (GeoMultipartPartState state : parts) {
            if (state.part().canSupport(entity)) {
               Optional<GeoMultipartHitboxMath.SupportSurface> currentSupport = state.part()
                  .findSupportSurface(state.pose(), startBox.method_1005(), halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, 0.05, 0.0872, 0.08);
               if (!currentSupport.isEmpty()) {
                  GeoMultipartHitboxMath.SupportSurface surface = currentSupport.get();
                  class_243 normal = surface.normal();
                  // A negative dot product of the horizontal move with the surface normal means
                  // moving uphill. For a plane, rise over a horizontal step d is -(d·n)/n.y:
                  // normal (-0.6, 0.8, 0) and move x = 0.2 give dot -0.12 and rise 0.15.
                  double uphillDot = desired.field_1352 * normal.field_1352 + desired.field_1350 * normal.field_1350;
                  // When descent is negative, its magnitude plus 0.002 is added to the rise so the
                  // climbed box also clears the gap reported by the support probe.
                  double rise = -uphillDot / normal.field_1351 + (surface.descent() < 0.0 ? -surface.descent() + 0.002 : 0.0);
                  // Only a rise between zero and slopeMaxRise on a standable slope counts as
                  // walking the slope; the part that supports the entity is excluded from the
                  // overlap test below, since the raised box may still graze it.
                  if (uphillDot < -1.0E-14 && isStandableSlope((GeoMultipartEntity)state.part().getOwner(), normal) && rise > 0.0 && rise <= slopeMaxRise) {
                     class_238 candidateBox = startBox.method_989(desired.field_1352, rise, desired.field_1350);
                     class_243 candidate = new class_243(desired.field_1352, rise, desired.field_1350);
                     double horizontal = candidate.field_1352 * candidate.field_1352 + candidate.field_1350 * candidate.field_1350;
                     if (GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, candidateBox)
                        && !isOccupiedExcept(entity.method_37908(), entity, candidateBox, state)
                        && horizontal + 1.0E-14 >= bestHorizontal
                        && (horizontal > bestHorizontal + 1.0E-14 || candidate.field_1351 > best.field_1351)) {
                        best = candidate;
                        bestHorizontal = horizontal;
                     }

                     // A part handled as a slope never falls through to the step-up attempt, even
                     // when its slope candidate lost.
                     continue;
                  }
               }

               // Not walkable as a slope from here: try stepping up onto the part instead.
               GeoMultipartEntity owner = (GeoMultipartEntity)state.part().getOwner();
               if (owner.hasMultipartStepUp()) {
                  double maxRise = owner.getMultipartStepUpHeight(state.part(), entity).resolve(entity.method_49476(), entity.method_17682());
                  // Step-up is tried only when the owner grants a positive height and this part
                  // actually blocks the horizontal move from the start box.
                  if (!(maxRise <= 0.0) && blocksHorizontalSweep(state, startBox, halfExtents, horizontalMovement)) {
                     double low = 0.0;
                     double high = maxRise;
                     // If the part still blocks at the full step height, the step is impossible
                     // and this part is skipped.
                     if (!blocksHorizontalSweep(state, startBox.method_989(0.0, high, 0.0), halfExtents, horizontalMovement)) {
                        // Bisection keeps low blocked and high clear; after 8 halvings high lies
                        // within maxRise/256 above the lowest clear height, about 0.0023 for a
                        // maxRise of 0.6.
                        for (int iteration = 0; iteration < 8; iteration++) {
                           double middle = (low + high) * 0.5;
                           class_238 raisedProbe = startBox.method_989(0.0, middle, 0.0);
                           if (blocksHorizontalSweep(state, raisedProbe, halfExtents, horizontalMovement)) {
                              low = middle;
                           } else {
                              high = middle;
                           }
                        }

                        // The 0.002 margin lifts the box slightly above the lowest clear height,
                        // but never past the owner's limit.
                        double rise = Math.min(maxRise, high + 0.002);
                        class_238 raisedBox = startBox.method_989(0.0, rise, 0.0);
                        // The horizontal move is re-clipped from the raised height, against
                        // vanilla collision and then against parts, because the raised box can hit
                        // things the original did not.
                        class_243 steppedHorizontal = clipStepHorizontalMovement(entity, raisedBox, desired);
                        class_238 raisedCandidateBox = raisedBox.method_989(steppedHorizontal.field_1352, 0.0, steppedHorizontal.field_1350);
                        // The support probe reaches down rise + 0.002, deep enough to find the
                        // part's top surface anywhere from the raised box back to the original
                        // floor.
                        Optional<GeoMultipartHitboxMath.SupportSurface> support = state.part()
                           .findSupportSurface(
                              state.pose(),
                              raisedCandidateBox.method_1005(),
                              halfExtents.field_1352,
                              halfExtents.field_1351,
                              halfExtents.field_1350,
                              rise + 0.002,
                              0.0872
                           );
                        if (!support.isEmpty()) {
                           GeoMultipartHitboxMath.SupportSurface surface = support.get();
                           // The raised box is dropped by the reported descent onto the surface;
                           // the landed rise must exceed 0.002 and stay within maxRise + 0.002, so
                           // tiny or over-limit steps are rejected.
                           double landedRise = rise - Math.max(0.0, surface.descent());
                           if (!(landedRise <= 0.002) && !(landedRise > maxRise + 0.002)) {
                              class_238 candidateBox = startBox.method_989(steppedHorizontal.field_1352, landedRise, steppedHorizontal.field_1350);
                              class_243 normal = surface.normal();
                              // A candidate must satisfy the owner's direction restriction and
                              // standability, and land in space clear of vanilla collision and of
                              // all other parts.
                              if (allowsStepDirection(owner.restrictsMultipartStepUpDirection(state.part(), entity), normal, steppedHorizontal)
                                 && isStandableSlope(owner, normal)
                                 && GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, candidateBox)
                                 && !isOccupiedExcept(entity.method_37908(), entity, candidateBox, state)) {
                                 class_243 candidate = new class_243(steppedHorizontal.field_1352, landedRise, steppedHorizontal.field_1350);
                                 double horizontal = candidate.field_1352 * candidate.field_1352 + candidate.field_1350 * candidate.field_1350;
                                 if (horizontal + 1.0E-14 >= bestHorizontal && (horizontal > bestHorizontal + 1.0E-14 || candidate.field_1351 > best.field_1351)) {
                                    best = candidate;
                                    bestHorizontal = horizontal;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         return best;
      } else {
         return resolved;
      }
   }

   /**
    * True when sweeping the box along the horizontal move hits the part at any time, including an
    * immediate contact.
    */
   private static boolean blocksHorizontalSweep(GeoMultipartPartState state, class_238 startBox, class_243 halfExtents, class_243 horizontalMovement) {
      return state.part()
         .sweepAgainst(state.pose(), startBox.method_1005(), halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, horizontalMovement)
         .isPresent();
   }

   /**
    * Returns the horizontal part of desired, clipped first by the world's vanilla collision shapes
    * along the raised path and then by multipart parts via clipMovement; the vertical component is
    * always dropped.
    */
   private static class_243 clipStepHorizontalMovement(class_1297 entity, class_238 raisedBox, class_243 desired) {
      class_243 horizontal = new class_243(desired.field_1352, 0.0, desired.field_1350);
      class_238 searchBox = raisedBox.method_18804(horizontal);
      List<class_265> entityShapes = entity.method_37908().method_20743(entity, searchBox);
      class_243 vanillaResolved = class_1297.method_20736(entity, horizontal, raisedBox, entity.method_37908(), entityShapes);
      return clipMovement(entity.method_37908(), entity, raisedBox, vanillaResolved);
   }

   /**
    * With a restriction, a step is allowed on a flat surface (horizontal normal squared at most
    * 1e-14) or when moving against the normal's horizontal direction: normal (0.6, 0.8, 0) allows
    * x = -0.1 (dot -0.06) and rejects x = 0.1.
    */
   static boolean allowsStepDirection(boolean restricted, class_243 normal, class_243 movement) {
      if (!restricted) {
         return true;
      } else {
         double horizontalNormalSquared = normal.field_1352 * normal.field_1352 + normal.field_1350 * normal.field_1350;
         return horizontalNormalSquared <= 1.0E-14
            || movement.field_1352 * normal.field_1352 + movement.field_1350 * normal.field_1350 < -1.0E-14;
      }
   }

   /**
    * Returns slide movement when the entity stands on a part surface too steep to stand on, or
    * null to let the caller try climbing; vanilla ground always takes precedence.
    */
   private static class_243 resolveSteepSlopeMovement(
      class_1297 entity, class_243 desired, class_243 resolved, class_238 startBox, class_243 halfExtents, java.util.List<GeoMultipartPartState> parts
   ) {
      if (hasVanillaGroundSupport(entity, startBox)) {
         return null;
      } else {
         GeoMultipartPartState steepState = null;
         class_243 steepNormal = null;
         double closestDescent = Double.POSITIVE_INFINITY;
         class_243 center = startBox.method_1005();

         // Among non-standable surfaces within 0.004 below the box, the one with the smallest
         // absolute descent is taken as the surface the entity rests on.
         for (GeoMultipartPartState state : parts) {
            if (state.part().canSupport(entity)) {
               Optional<GeoMultipartHitboxMath.SupportSurface> support = state.part()
                  .findSupportSurface(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, 0.004, 0.0872, 0.08);
               if (!support.isEmpty() && !isStandableSlope((GeoMultipartEntity)state.part().getOwner(), support.get().normal())) {
                  double descent = Math.abs(support.get().descent());
                  if (descent < closestDescent) {
                     closestDescent = descent;
                     steepState = state;
                     steepNormal = support.get().normal();
                  }
               }
            }
         }

         if (steepState == null) {
            return null;
         } else {
            GeoMultipartEntity owner = (GeoMultipartEntity)steepState.part().getOwner();
            // A jump keeps its vertical speed but loses its uphill horizontal component; if the
            // jumped box is not free, the plain resolved movement is kept.
            if (desired.field_1351 > 0.002) {
               class_243 jump = preserveJumpWhileRejectingUphillMovement(desired, steepNormal, owner.getMultipartMaxSlopeSlideSpeed());
               return canApplySlopeMovement(entity, startBox, jump, steepState) ? jump : resolved;
            } else {
               class_243 candidate = projectMovementDownSlope(desired, steepNormal, 0.0, owner.getMultipartMaxSlopeSlideSpeed());
               if (canApplySlopeMovement(entity, startBox, candidate, steepState)) {
                  return candidate;
               } else {
                  // A zero input with zero acceleration projects to a zero vector, so this
                  // fallback holds the entity in place when that box is free.
                  class_243 fallback = projectMovementDownSlope(class_243.field_1353, steepNormal, 0.0, owner.getMultipartMaxSlopeSlideSpeed());
                  return canApplySlopeMovement(entity, startBox, fallback, steepState) ? fallback : resolved;
               }
            }
         }
      }
   }

   /**
    * Requires method_24828 to be true and a copy of the box moved down 0.004 to touch vanilla
    * collision.
    */
   public static boolean hasVanillaGroundSupport(class_1297 entity, class_238 box) {
      return entity.method_24828() && !GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, box.method_989(0.0, -0.004, 0.0));
   }

   /**
    * Tests the moved box against vanilla collision and against every part except the supporting
    * one.
    */
   private static boolean canApplySlopeMovement(class_1297 entity, class_238 startBox, class_243 movement, GeoMultipartPartState support) {
      class_238 candidateBox = startBox.method_997(movement);
      return GeoMultipartServerHitHelper.isVanillaSpaceEmpty(entity.method_37908(), entity, candidateBox)
         && !isOccupiedExcept(entity.method_37908(), entity, candidateBox, support);
   }

   /**
    * Treats normal as unit length. Removes the normal component, keeps lateral motion, and clamps
    * the downhill speed to [0, maximumSlideSpeed]. Example: normal (0.6, 0.8, 0) gives downhill
    * (0.8, -0.6, 0); desired (-0.1, 0, 0) has downhill speed -0.08 and no lateral part, so the
    * result is zero. A flat normal returns desired unchanged.
    */
   static class_243 projectMovementDownSlope(class_243 desired, class_243 normal, double slideAcceleration, double maximumSlideSpeed) {
      class_243 downhill = new class_243(0.0, -1.0, 0.0).method_1020(normal.method_1021(-normal.field_1351));
      double downhillLength = downhill.method_1033();
      if (downhillLength < 1.0E-14) {
         return desired;
      } else {
         downhill = downhill.method_1021(1.0 / downhillLength);
         class_243 tangent = desired.method_1020(normal.method_1021(desired.method_1026(normal)));
         double downhillSpeed = tangent.method_1026(downhill);
         class_243 lateral = tangent.method_1020(downhill.method_1021(downhillSpeed));
         double acceleratedSpeed = Math.max(0.0, downhillSpeed) + Math.max(0.0, slideAcceleration);
         double cappedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), acceleratedSpeed);
         return lateral.method_1019(downhill.method_1021(cappedSpeed));
      }
   }

   /**
    * Horizontal-only variant for jumps: the normalized horizontal normal is the downhill
    * direction. Normal (0.6, 0.8, 0) and desired (-0.1, 0.42, 0.05) give downhill speed -0.1,
    * clamped to 0, so the result is (0, 0.42, 0.05).
    */
   static class_243 preserveJumpWhileRejectingUphillMovement(class_243 desired, class_243 normal, double maximumSlideSpeed) {
      class_243 horizontalDownhill = new class_243(normal.field_1352, 0.0, normal.field_1350);
      double horizontalLength = horizontalDownhill.method_1033();
      if (horizontalLength < 1.0E-14) {
         return desired;
      } else {
         horizontalDownhill = horizontalDownhill.method_1021(1.0 / horizontalLength);
         double downhillSpeed = desired.method_1026(horizontalDownhill);
         class_243 lateral = new class_243(desired.field_1352, 0.0, desired.field_1350).method_1020(horizontalDownhill.method_1021(downhillSpeed));
         double retainedSpeed = Math.min(Math.max(0.0, maximumSlideSpeed), Math.max(0.0, downhillSpeed));
         class_243 retainedHorizontal = lateral.method_1019(horizontalDownhill.method_1021(retainedSpeed));
         return new class_243(retainedHorizontal.field_1352, desired.field_1351, retainedHorizontal.field_1350);
      }
   }

   /**
    * Same as isOccupied but skips the excluded part, compared by identity, so a box resting on
    * that part does not count as blocked by it.
    */
   private static boolean isOccupiedExcept(class_1941 world, class_1297 entity, class_238 box, GeoMultipartPartState excluded) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();

      for (GeoMultipartPartState state : collectCollidableParts(world, entity, box.method_1014(1.0E-7))) {
         if (state.part() != excluded.part()
            && state.part().intersectsAabb(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns how far the box must rise to clear this one part, or 0 when it already clears it or
    * still overlaps at maxRise. Six bisection steps leave the result at a clear height within
    * maxRise/64 above the minimum, about 0.0078 for a maxRise of 0.5.
    */
   public static double resolveVerticalSeparation(GeoMultipartPartState state, class_238 box, double maxRise) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();
      if (!state.part().intersectsAabb(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350)) {
         return 0.0;
      } else if (state.part()
         .intersectsAabb(state.pose(), center.method_1031(0.0, maxRise, 0.0), halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350)) {
         return 0.0;
      } else {
         double low = 0.0;
         double high = maxRise;

         for (int iteration = 0; iteration < 6; iteration++) {
            double middle = (low + high) * 0.5;
            if (state.part()
               .intersectsAabb(state.pose(), center.method_1031(0.0, middle, 0.0), halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350)) {
               low = middle;
            } else {
               high = middle;
            }
         }

         return high;
      }
   }

   /**
    * Returns the deepest penetration offset against one multipart, or the zero vector when no part
    * overlaps.
    */
   public static class_243 resolvePenetration(GeoMultipartEntity multipart, class_1297 entity, class_238 box) {
      GeoMultipartCollisionSolver.Penetration deepest = resolveDeepestPenetration(multipart, entity, box);
      return deepest == null ? class_243.field_1353 : deepest.offset();
   }

   /**
    * Only this multipart's parts whose enclosing box meets the entity box are tested; the strict
    * comparison skips zero offsets and keeps the first of equal depths, so null means no overlap
    * found.
    */
   public static GeoMultipartCollisionSolver.Penetration resolveDeepestPenetration(GeoMultipartEntity multipart, class_1297 entity, class_238 box) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();
      GeoMultipartCollisionSolver.Penetration deepest = null;
      double deepestLength = 0.0;

      for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
         if (state.enclosingBoxIntersects(box, 0.0) && state.part().canCollideWith(entity)) {
            class_243 offset = state.part().computePenetration(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350);
            double length = offset.method_1027();
            if (length > deepestLength) {
               deepestLength = length;
               deepest = new GeoMultipartCollisionSolver.Penetration(state, offset);
            }
         }
      }

      return deepest;
   }

   public record Penetration(GeoMultipartPartState state, class_243 offset) {
      public GeoEntityPart<?> part() {
         return this.state.part();
      }
   }

   /**
    * Returns the part surface nearest below the box within 0.004, by smallest absolute descent.
    * Unlike findSupportingPart, no standability filter is applied, so steep surfaces are reported
    * too.
    */
   public static Optional<GeoMultipartCollisionSolver.SupportContact> findSupport(GeoMultipartEntity multipart, class_1297 entity, class_238 box) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();
      class_238 probeBox = box.method_1012(0.0, -0.004, 0.0);
      GeoMultipartCollisionSolver.SupportContact closest = null;
      double closestTime = Double.POSITIVE_INFINITY;

      for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
         if (state.enclosingBoxIntersects(probeBox, 0.0) && state.part().canSupport(entity)) {
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part()
               .findSupportSurface(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350, 0.004, 0.0872, 0.08);
            if (hit.isEmpty()) {
               continue;
            }

            double absoluteDescent = Math.abs(hit.get().descent());
            if (absoluteDescent < closestTime) {
               closestTime = absoluteDescent;
               closest = new GeoMultipartCollisionSolver.SupportContact(state, hit.get().normal());
            }
         }
      }

      return Optional.ofNullable(closest);
   }

   public record SupportContact(GeoMultipartPartState state, class_243 normal) {
      /**
       * Angle between the normal and straight up, assuming a unit normal; the clamp keeps rounding
       * from pushing acos outside its domain. A normal y of 0.8 gives about 36.87 degrees.
       */
      public double slopeDegrees() {
         return Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, this.normal.field_1351))));
      }

      public class_243 downhillDirection() {
         return GeoMultipartCollisionSolver.downhillDirection(this.normal);
      }
   }

   /**
    * Unit vector pointing down the surface, as in projectMovementDownSlope; near-flat normals,
    * whose downhill length is under 1e-6, give the zero vector.
    */
   static class_243 downhillDirection(class_243 normal) {
      class_243 downhill = new class_243(0.0, -1.0, 0.0).method_1020(normal.method_1021(-normal.field_1351));
      double length = downhill.method_1033();
      return length < 1.0E-6 ? class_243.field_1353 : downhill.method_1021(1.0 / length);
   }

   /**
    * Owners without slope sliding accept any upward-facing normal; others compare against their
    * maximum standable angle.
    */
   public static boolean isStandableSlope(GeoMultipartEntity owner, class_243 normal) {
      if (!owner.hasMultipartSlopeSliding()) {
         return normal.field_1351 > 0.0;
      } else {
         return isStandableSlope(owner.getMultipartMaxStandableSlope(), normal);
      }
   }

   /**
    * The angle is clamped to 0-90 degrees and becomes a minimum normal y. At 45 degrees that
    * minimum is about 0.7071, so a normal y of 0.8 is standable; at 0 degrees only a fully flat
    * normal y of 1 passes.
    */
   static boolean isStandableSlope(double maximumSlopeDegrees, class_243 normal) {
      double clampedAngle = Math.max(0.0, Math.min(90.0, maximumSlopeDegrees));
      double minimumNormalY = Math.cos(Math.toRadians(clampedAngle));
      return normal.field_1351 >= minimumNormalY;
   }

   public static Optional<GeoMultipartPartState> findPreviousSupportingPart(GeoMultipartEntity multipart, class_1297 entity, class_238 box) {
      return findSupportingPart(multipart, entity, box, true);
   }

   public static Optional<GeoMultipartPartState> findSupportingPart(GeoMultipartEntity multipart, class_1297 entity, class_238 box) {
      return findSupportingPart(multipart, entity, box, false);
   }

   /**
    * Picks the standable part surface with the smallest absolute descent within 0.05, measured
    * against the previous pose when previous is set, or the current pose otherwise.
    */
   private static Optional<GeoMultipartPartState> findSupportingPart(GeoMultipartEntity multipart, class_1297 entity, class_238 box, boolean previous) {
      class_243 halfExtents = halfExtentsOf(box);
      class_243 center = box.method_1005();
      GeoMultipartPartState closest = null;
      double closestTime = Double.POSITIVE_INFINITY;

      for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
         if (state.part().canSupport(entity)) {
            Optional<GeoMultipartHitboxMath.SupportSurface> hit = state.part()
               .findSupportSurface(
                  previous ? state.previousPose() : state.pose(),
                  center,
                  halfExtents.field_1352,
                  halfExtents.field_1351,
                  halfExtents.field_1350,
                  0.05,
                  0.0872,
                  0.08
               );
            if (!hit.isEmpty() && isStandableSlope((GeoMultipartEntity)state.part().getOwner(), hit.get().normal())) {
               double absoluteDescent = Math.abs(hit.get().descent());
               if (absoluteDescent < closestTime) {
                  closestTime = absoluteDescent;
                  closest = state;
               }
            }
         }
      }

      return Optional.ofNullable(closest);
   }

   /**
    * Gathers part states from every multipart the helper accepts as a candidate for this entity
    * and box. The list is allocated only once a part qualifies; the empty result is immutable.
    */
   public static java.util.List<GeoMultipartPartState> collectCollidableParts(class_1941 world, class_1297 entity, class_238 searchBox) {
      java.util.List<GeoMultipartEntity> worldEntities = GeoMultipartServerHitHelper.multipartEntitiesIn(world);
      if (worldEntities.isEmpty()) {
         return java.util.List.of();
      } else {
         ArrayList<GeoMultipartPartState> parts = null;

         for (GeoMultipartEntity multipart : worldEntities) {
            if (GeoMultipartServerHitHelper.isMultipartCandidate(world, entity, multipart, searchBox)) {
               for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(multipart)) {
                  if (state.part().canCollideWith(entity)) {
                     // The enclosing-box test is grown by the part's total per-axis delta, so a
                     // fast-moving part whose motion could carry it into the search box is still
                     // included.
                     double reach = Math.abs(state.deltaX()) + Math.abs(state.deltaY()) + Math.abs(state.deltaZ());
                     if (state.enclosingBoxIntersects(searchBox, reach)) {
                        if (parts == null) {
                           parts = new ArrayList<>();
                        }

                        parts.add(state);
                     }
                  }
               }
            }
         }

         return parts == null ? java.util.List.of() : parts;
      }
   }

   /**
    * True when the two boxes overlap by at least 1e-4 on both X and Z; height is ignored. Spans
    * [0, 1] and [0.99995, 2] overlap by only 5e-5, so they fail.
    */
   public static boolean hasSupportFootprint(class_238 first, class_238 second) {
      double xOverlap = Math.min(first.field_1320, second.field_1320) - Math.max(first.field_1323, second.field_1323);
      double zOverlap = Math.min(first.field_1324, second.field_1324) - Math.max(first.field_1321, second.field_1321);
      return xOverlap >= 1.0E-4 && zOverlap >= 1.0E-4;
   }

   /**
    * Half the box size on each axis; a box 0.6 wide and 1.8 tall gives (0.3, 0.9, 0.3).
    */
   public static class_243 halfExtentsOf(class_238 box) {
      return new class_243((box.field_1320 - box.field_1323) * 0.5, (box.field_1325 - box.field_1322) * 0.5, (box.field_1324 - box.field_1321) * 0.5);
   }

   /**
    * Decides whether a zero-time hit should be ignored: penetration up to 0.002 deep (squared up
    * to 4e-6) still blocks, while deeper penetration is bypassed when its component on this axis
    * is zero or has the same sign as the movement.
    */
   private static boolean shouldBypassEmbeddedContact(
      GeoMultipartPartState state, class_243 center, class_243 halfExtents, class_2350.class_2351 axis, double desiredOffset
   ) {
      class_243 penetration = state.part().computePenetration(state.pose(), center, halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350);
      if (penetration.method_1027() <= 4.0E-6) {
         return false;
      } else {
         double axisComponent = switch (axis) {
            case field_11048 -> penetration.field_1352;
            case field_11052 -> penetration.field_1351;
            case field_11051 -> penetration.field_1350;
         };
         double penetrationOnAxis = axisComponent;
         return penetrationOnAxis == 0.0 || Math.signum(penetrationOnAxis) == Math.signum(desiredOffset);
      }
   }
}
