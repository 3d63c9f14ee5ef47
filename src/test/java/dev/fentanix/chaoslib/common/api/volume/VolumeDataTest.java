/*
 * Tests a per-position data store for a level. Values are written through VolumeData.get(level,
 * pos) under DataKey instances and saved by the level's DimensionDataStorage into a compressed NBT
 * file in the test's temp directory. A second level() call on the same directory then reads that
 * file back. Dense integer and boolean keys have a declared maximum and a default, and sparse keys
 * encode through a codec. The tests cover defaults after removal, storage width and truncation,
 * clearing when a block's identity changes, and skipping undecodable or unknown entries on load.
 */
package dev.fentanix.chaoslib.common.api.volume;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import dev.fentanix.chaoslib.common.ChaosLib;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeDataTest {
    /**
     * Maps the int-stream codec to and from int[], so SLOTS can store whole arrays as sparse
     * values.
     */
    private static final Codec<int[]> INT_ARRAY = Codec.INT_STREAM.xmap(IntStream::toArray, Arrays::stream);
    private static final DataKey<Integer> LIGHT = DataKey.denseInt(ChaosLib.id("test/light"), 15, 0);
    /**
     * The default 7 is what a position with no MASS value reads, as checked for position a after
     * reload.
     */
    private static final DataKey<Integer> MASS = DataKey.denseInt(ChaosLib.id("test/mass"), 1_000_000, 7);
    private static final DataKey<Boolean> WET = DataKey.denseBoolean(ChaosLib.id("test/wet"), false);
    /**
     * The empty array is the value read wherever SLOTS is absent, including where a stored entry
     * failed to decode.
     */
    private static final DataKey<int[]> SLOTS = DataKey.sparse(ChaosLib.id("test/slots"), INT_ARRAY, new int[0]);

    /**
     * JUnit supplies a fresh directory for each test method, so no test sees another's saved file.
     */
    @TempDir
    Path dir;

    /**
     * Each call builds a new server and level over the same directory, so a call made after save()
     * goes through the load path.
     */
    private ServerLevel level() {
        return new ServerLevel(new MinecraftServer(), new DimensionDataStorage(dir, new HolderLookup.Provider() { }));
    }

    @Test
    void valuesPersistAcrossSaveAndLoadAndRemovedValuesReadDefault() {
        BlockPos a = new BlockPos(1, 64, 2);
        BlockPos b = new BlockPos(-17, -5, 40);
        BlockPos far = new BlockPos(5_000_001, 64, 2);
        BlockPos farAlias = new BlockPos(5_000_001 - (1 << 22), 64, 2); // same low 22 bits of x as far
        ServerLevel level = level();
        VolumeData.get(level, a).set(LIGHT, 12);
        VolumeData.get(level, a).set(SLOTS, new int[] {3, 1, 4});
        VolumeData.get(level, b).set(MASS, 123_456);
        VolumeData.get(level, b).set(WET, true);
        VolumeData.get(level, far).set(LIGHT, 5);
        // Setting and then removing LIGHT at b must leave no stored value, so after reload b reads
        // the default 0 and contains() is false.
        VolumeData.get(level, b).set(LIGHT, 9);
        VolumeData.get(level, b).remove(LIGHT);
        // Writes the data file; the second level only sees what was written here.
        level.getDataStorage().save();

        ServerLevel loaded = level();
        assertEquals(12, VolumeData.get(loaded, a).get(LIGHT));
        assertArrayEquals(new int[] {3, 1, 4}, VolumeData.get(loaded, a).get(SLOTS));
        assertEquals(7, VolumeData.get(loaded, a).get(MASS));
        assertEquals(123_456, VolumeData.get(loaded, b).get(MASS));
        assertTrue(VolumeData.get(loaded, b).get(WET));
        assertEquals(0, VolumeData.get(loaded, b).get(LIGHT));
        assertFalse(VolumeData.get(loaded, b).contains(LIGHT));
        assertEquals(5, VolumeData.get(loaded, far).get(LIGHT));
        // farAlias has x = 5,000,001 − 4,194,304 = 805,697 and was never set, so reading 0 shows
        // the two x values are kept apart rather than folded onto one key.
        assertEquals(0, VolumeData.get(loaded, farAlias).get(LIGHT));
    }

    @Test
    void denseWidthFollowsTheDeclaredMaximumAndWideValuesAreTruncated() {
        // The width is picked from the declared maximum: 15 gives BYTE, 256 already gives SHORT,
        // and 1,000,000 gives INT.
        assertEquals(DataKey.DenseWidth.BYTE, LIGHT.denseWidth());
        assertEquals(DataKey.DenseWidth.SHORT, DataKey.DenseWidth.widthFor(256));
        assertEquals(DataKey.DenseWidth.INT, MASS.denseWidth());
        // A negative maximum is rejected, and so is a default above the maximum (4 > 3); reusing
        // LIGHT's id for a new key throws IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> DataKey.denseInt(ChaosLib.id("test/negative"), -1, 0));
        assertThrows(IllegalArgumentException.class, () -> DataKey.denseInt(ChaosLib.id("test/default"), 3, 4));
        assertThrows(IllegalStateException.class, () -> DataKey.denseBoolean(LIGHT.id(), true));

        DataKey<Integer> shortKey = DataKey.denseInt(ChaosLib.id("test/short"), 1000, 0);
        BlockPos pos = new BlockPos(0, 0, 0);
        ServerLevel level = level();
        // set() accepts values above the key's maximum, and the stored value is cut to the key's
        // width: 300 in a byte reloads as 300 & 0xFF = 44, and 70,000 in a short reloads as 70,000
        // & 0xFFFF = 4,464.
        VolumeData.get(level, pos).set(LIGHT, 300);
        VolumeData.get(level, pos).set(shortKey, 70_000);
        level.getDataStorage().save();

        ServerLevel loaded = level();
        assertEquals(300 & 0xFF, VolumeData.get(loaded, pos).get(LIGHT));
        assertEquals(70_000 & 0xFFFF, VolumeData.get(loaded, pos).get(shortKey));
    }

    @Test
    void blockIdentityChangeClearsOnlyThatCellAndEvictsAnEmptiedSection() {
        BlockPos cell = new BlockPos(3, 3, 3);
        BlockPos neighbour = new BlockPos(4, 3, 3);
        BlockPos alone = new BlockPos(100, 3, 3);
        ServerLevel level = level();
        // cell and neighbour differ only by one in x, while alone at x = 100 lies in another
        // 16-wide section where SLOTS is its only value.
        VolumeData.get(level, cell).set(LIGHT, 4);
        VolumeData.get(level, cell).set(WET, true);
        VolumeData.get(level, cell).set(SLOTS, new int[] {1});
        VolumeData.get(level, neighbour).set(LIGHT, 6);
        VolumeData.get(level, alone).set(SLOTS, new int[] {2});

        // Clears every key, dense and sparse, at that one position; for alone this empties its
        // section.
        VolumeData.onBlockIdentityChanged(level, cell);
        VolumeData.onBlockIdentityChanged(level, alone);

        assertFalse(VolumeData.get(level, cell).contains(LIGHT));
        assertFalse(VolumeData.get(level, cell).get(WET));
        assertFalse(VolumeData.get(level, cell).contains(SLOTS));
        assertEquals(6, VolumeData.get(level, neighbour).get(LIGHT));
        assertFalse(VolumeData.get(level, alone).contains(SLOTS));
        level.getDataStorage().save();
        // After save, only neighbour's section is left in the file, so the emptied section is
        // dropped and not written out empty.
        CompoundTag sections = readFile().getCompound("data").getCompound("sections");
        assertEquals(1, sections.getAllKeys().size());
    }

    @Test
    void sparseValuesThatFailToDecodeOrHaveUnknownKeysAreSkippedOnLoad() throws Exception {
        BlockPos good = new BlockPos(1, 1, 1);
        BlockPos bad = new BlockPos(2, 1, 1);
        ServerLevel level = level();
        VolumeData.get(level, good).set(SLOTS, new int[] {9});
        VolumeData.get(level, bad).set(SLOTS, new int[] {8});
        level.getDataStorage().save();

        CompoundTag root = readFile();
        // good and bad share one section, so the first key in "sections" is the only one.
        CompoundTag section = root.getCompound("data").getCompound("sections").getCompound(root.getCompound("data").getCompound("sections").getAllKeys().iterator().next());
        CompoundTag sparse = section.getCompound("sparse");
        ListTag entries = sparse.getList(SLOTS.id().toString(), Tag.TAG_COMPOUND);
        for (Tag entry : entries) {
            CompoundTag entryTag = (CompoundTag) entry;
            // The entry index for bad at (2, 1, 1) is x + (y << 8) + (z << 4) = 2 + 256 + 16 =
            // 274; only that entry gets a string where int values are expected.
            if (entryTag.getInt("i") == 2 + (1 << 8) + (1 << 4)) entryTag.put("v", StringTag.valueOf("not ints"));
        }
        // An id that no key was created with, to check that unknown keys are passed over on load.
        sparse.put("chaoslib:test/unknown", new ListTag());
        // Overwrites the saved file with the edited tree under the same name readFile() reads.
        NbtIo.writeCompressed(root, dir.resolve("chaoslib_volume_data.dat"));

        ServerLevel loaded = level();
        assertArrayEquals(new int[] {9}, VolumeData.get(loaded, good).get(SLOTS));
        // The undecodable entry is dropped on its own, while good's entry in the same section
        // still loads.
        assertFalse(VolumeData.get(loaded, bad).contains(SLOTS));
        assertArrayEquals(new int[0], VolumeData.get(loaded, bad).get(SLOTS));
    }

    /**
     * Wraps any read failure in AssertionError so tests can call it without declaring checked
     * exceptions.
     */
    private CompoundTag readFile() {
        try {
            return NbtIo.readCompressed(dir.resolve("chaoslib_volume_data.dat"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
