/*
 * Drives the example volume block and volume chest through a shared TestGame by placing their
 * items, using them as a player would and reading back block states, menus, sounds and rendered
 * pixels. Placement goes through a BlockPlaceContext aimed at the floor under the target position,
 * so the block lands there with the facing chosen by the player's yaw. Item rendering is captured
 * by a recorder that counts vertices and render types instead of drawing. The chest test carries
 * state from step to step (joined halves, stored items, a saved and reloaded level), so its steps
 * must stay in order.
 */
package dev.fentanix.chaoslib.common.api.example.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearanceRegistry;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;
import dev.fentanix.chaoslib.testing.TestGame;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class ExampleBlocksTest {
    private static final TestGame GAME = new TestGame();

    /** The player, looking along {@code yRot}, places the block's item on the floor at {@code pos}. */
    private static BlockState place(Block block, BlockPos pos, float yRot) {
        // The yaw is set before placing because the block's placement state reads the player's
        // facing.
        GAME.player.setYRot(yRot);
        BlockItem item = itemOf(block);
        // The hit is on the top face of the block below, which makes the item place into pos
        // itself.
        BlockHitResult floor = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false);
        item.place(new BlockPlaceContext(GAME.level, GAME.player, InteractionHand.MAIN_HAND, new ItemStack(item), floor));
        return GAME.level.getBlockState(pos);
    }

    private static BlockItem itemOf(Block block) {
        // Assumes the block's item shares its registry id and is a BlockItem; the cast fails
        // otherwise.
        return (BlockItem) BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(block));
    }

    private static void use(Level level, Player player, BlockPos pos) {
        // Uses the block with an empty hand, aiming at its top face.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Counts the vertices an item is drawn with and the render types asked for. */
    private static final class Recorder implements MultiBufferSource, VertexConsumer {
        /**
         * Every buffer request is recorded, so the list shows both which render types were used
         * and how many times.
         */
        final List<RenderType> types = new ArrayList<>();
        int vertices;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            types.add(renderType);
            return this;
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            // Only positions are counted; colour, UV, overlay, light and normal calls return the
            // recorder untouched.
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }

    private static Recorder drawItem(ItemStack stack) {
        Recorder recorder = new Recorder();
        // Renders in the first-person right-hand context onto a fresh pose stack, so every buffer
        // call lands in the recorder.
        new BlockEntityWithoutLevelRenderer().renderByItem(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), recorder, 0xF000F0, 0);
        return recorder;
    }

    @Test
    void theVolumeBlockFacesAwayFromItsPlacerAndItsItemIsDrawnAsItsModel() {
        Block block = ChaosExampleContent.volumeBlock();
        // A yaw of 180 has the player looking north; the assertion below expects the block to face
        // south.
        BlockState state = place(block, new BlockPos(-6, 0, -6), 180.0F);
        assertEquals(Direction.SOUTH, state.getValue(RetainedBlockExample.FACING), "placed looking north");
        ChaosRetainedBlock retained = (ChaosRetainedBlock) block;
        // South counts as two quarter-turn yaw steps for the retained renderer, a half turn.
        assertEquals(2, retained.getVolumeYawSteps(state), "turned half round");
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(retained, block, state);
        assertEquals("animation.example_animated_entity.idle", appearance.clip());

        Recorder drawn = drawItem(new ItemStack(itemOf(block)));
        // The item must be drawn with exactly one cutout entity render type on the appearance's
        // texture.
        assertEquals(List.of(RenderType.entityCutout(appearance.texture())), drawn.types);
        // Vertex count must be positive and a multiple of 4, because the model is emitted as
        // quads.
        assertTrue(drawn.vertices > 0 && drawn.vertices % 4 == 0, "the model's quads: " + drawn.vertices);
        // The trident item must request no buffers at all from this renderer.
        assertEquals(0, drawItem(new ItemStack(ChaosExampleContent.tridentItem())).types.size(), "other items are left to the game");
    }

    @Test
    void chestsJoinKeepTheirItemsInCellsAnimateTheirLidAndDropTheirItemsWhenBroken() {
        Block chest = ChaosExampleContent.volumeChest();
        BlockPos left = new BlockPos(2, 0, 8);
        BlockPos right = new BlockPos(3, 0, 8);
        // The chunk is sent after the first half so the client level holds the chest before the
        // pair forms.
        place(chest, left, 0.0F);
        GAME.sendChunk(left);
        // Both halves face the same way and sit side by side, so the second becomes RIGHT and its
        // neighbour turns LEFT.
        assertEquals(ChestType.RIGHT, place(chest, right, 0.0F).getValue(BlockStateProperties.CHEST_TYPE));
        assertEquals(ChestType.LEFT, GAME.level.getBlockState(left).getValue(BlockStateProperties.CHEST_TYPE), "the neighbour joined");

        use(GAME.level, GAME.player, left);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, GAME.player.containerMenu);
        // A joined pair opens a 6-row menu, 54 slots; a single half opens 3 rows further down.
        assertEquals(6, menu.getRowCount());
        Container both = menu.getContainer();
        both.setItem(0, new ItemStack(itemOf(chest), 5));
        // Slot 30 lies past the first 27 slots; later assertions show it belongs to the left half
        // while slot 0 belongs to the right.
        both.setItem(30, new ItemStack(ChaosExampleContent.tridentItem()));
        GAME.tick(1);
        assertTrue(GAME.clientLevel.getBlockState(left).getValue(BlockStateProperties.OPEN), "the client's lid opens");
        // The client copy of the other half must also report a full animation cycle of 1.0 while
        // the lid is open.
        assertEquals(1.0F, ((ChaosRetainedBlock) chest).getVolumeAnimationCycle(GAME.clientLevel.getBlockState(right)));
        GAME.player.closeContainer();
        GAME.tick(1);
        assertTrue(!GAME.clientLevel.getBlockState(left).getValue(BlockStateProperties.OPEN), "and closes");
        // Across this one open and close, the level records the open sound twice and then the
        // close sound twice, in that order.
        assertEquals(List.of(SoundEvents.CHEST_OPEN, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, SoundEvents.CHEST_CLOSE), GAME.level.playedSounds);

        // A second server player opens the other half so both menus can be checked for shared
        // contents.
        ServerPlayer other = new ServerPlayer(GAME.level.getServer(), GAME.level);
        use(GAME.level, GAME.player, left);
        use(GAME.level, other, right);
        Container mine = ((ChestMenu) GAME.player.containerMenu).getContainer();
        Container theirs = ((ChestMenu) other.containerMenu).getContainer();
        mine.setItem(1, new ItemStack(itemOf(chest), 2));
        assertEquals(2, theirs.getItem(1).getCount(), "a second player at the chest sees the item put in");
        theirs.removeItem(1, 2);
        assertTrue(mine.getItem(1).isEmpty(), "and the item taken out is gone for both");
        GAME.player.closeContainer();
        other.closeContainer();

        GAME.level.getDataStorage().save();
        // A new ServerLevel over the same world folder sees only what was saved; the chunk is
        // copied across through a packet buffer so the blocks exist there too.
        ServerLevel reloaded = new ServerLevel(new MinecraftServer(), new DimensionDataStorage(GAME.worldFolder, new HolderLookup.Provider() { }));
        FriendlyByteBuf column = new FriendlyByteBuf(Unpooled.buffer());
        GAME.level.getChunkAt(left).write(column);
        reloaded.getChunkAt(left).replaceWithPacketData(column);
        ServerPlayer visitor = new ServerPlayer(reloaded.getServer(), reloaded);
        use(reloaded, visitor, right);
        // The visitor opens the right half and finds the 5 items put in slot 0 earlier.
        assertEquals(5, ((ChestMenu) visitor.containerMenu).getContainer().getItem(0).getCount(), "the contents were saved with the level");

        // Removing the left half must drop only its own items, the trident from slot 30, and leave
        // the right half SINGLE.
        GAME.level.setBlock(left, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        List<ItemEntity> drops = GAME.level.entities().stream().filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast).toList();
        assertEquals(1, drops.size());
        assertEquals(ChaosExampleContent.tridentItem(), drops.get(0).getItem().getItem(), "the broken half dropped its own items");
        assertEquals(ChestType.SINGLE, GAME.level.getBlockState(right).getValue(BlockStateProperties.CHEST_TYPE));
        use(GAME.level, GAME.player, right);
        ChestMenu single = (ChestMenu) GAME.player.containerMenu;
        // The remaining half now opens as a 3-row menu that still holds the 5 items in slot 0.
        assertEquals(3, single.getRowCount());
        assertEquals(5, single.getContainer().getItem(0).getCount(), "the other half kept its items");
        GAME.player.closeContainer();

        // A chest placed again at the broken half's position must not bring back the items it
        // dropped.
        place(chest, left, 0.0F);
        use(GAME.level, GAME.player, left);
        assertTrue(((ChestMenu) GAME.player.containerMenu).getContainer().getItem(30).isEmpty(), "a new chest in the cell starts empty");
        GAME.player.closeContainer();
    }

    /** The covered pixels once a lid has had time to settle, seen from the north at the chest's height. */
    private static int settledPixels(BlockPos pos) throws InterruptedException {
        // Twelve frames 100 ms apart give the rendered lid time to reach its end pose; the camera
        // stands two blocks north of the chest at its centre height.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            GAME.renderer.frame(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() - 2.0), 0.0F, 0.0F, 1.0F);
        }
        return GAME.renderer.gl.coveredPixels();
    }

    @Test
    void anOpenChestIsDrawnWithItsLidOpenUntilItIsClosed() throws InterruptedException {
        BlockPos pos = new BlockPos(-20, 0, -20);
        GAME.sendChunk(pos);
        settledPixels(pos); // the engine starts with the first frame and then follows block updates
        place(ChaosExampleContent.volumeChest(), pos, 0.0F);
        GAME.tick(1);
        int shut = settledPixels(pos);
        use(GAME.level, GAME.player, pos);
        GAME.tick(1);
        int open = settledPixels(pos);
        GAME.player.closeContainer();
        GAME.tick(1);
        // The open lid must cover over 10 percent more pixels: with 1000 pixels shut, open must
        // exceed 1100.
        assertTrue(open > shut * 1.1, "the open lid stands up: " + shut + " -> " + open);
        // After closing, the count must return exactly to the shut value.
        assertEquals(shut, settledPixels(pos), "and lies shut again");
    }

    @Test
    void chestsFacingDifferentWaysStaySingleAndTheClientOpensNothing() {
        Block chest = ChaosExampleContent.volumeChest();
        BlockPos first = new BlockPos(-8, 0, 12);
        place(chest, first, 0.0F);
        // The second chest is placed at yaw 90, facing another way, so neither half may join.
        BlockState second = place(chest, first.east(), 90.0F);
        assertEquals(ChestType.SINGLE, second.getValue(BlockStateProperties.CHEST_TYPE));
        assertEquals(ChestType.SINGLE, GAME.level.getBlockState(first).getValue(BlockStateProperties.CHEST_TYPE));

        GAME.sendChunk(first);
        // A use in the client level by the client player must open no menu and leave OPEN false.
        use(GAME.clientLevel, GAME.client.player, first);
        assertNull(GAME.client.player.containerMenu);
        assertTrue(!GAME.clientLevel.getBlockState(first).getValue(BlockStateProperties.OPEN));
    }
}
