// Stand-in for Minecraft's ClientLevel: a small world of four chunk sections (stone, grass, plants,
// leaves and a water pool), the player holding a torch and one other entity, the time and the weather.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel implements BlockAndTintGetter {
    /** The world spans 2 x 2 sections of 16 blocks, one section high. */
    public static final int SIZE = 32;
    public static final int HEIGHT = 16;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final LocalPlayer player = new LocalPlayer(new Vec3(16.5, 4.0, 10.5));
    public final List<Entity> entities;
    public float rainLevel = 0.2F;
    private long gameTime;
    private long dayTime = 1000L;

    public ClientLevel() {
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                boolean pool = x >= 20 && x < 28 && z >= 18 && z < 26;
                for (int y = 0; y < 3; y++) {
                    set(x, y, z, Blocks.STONE);
                }
                set(x, 3, z, pool ? Blocks.WATER : Blocks.GRASS_BLOCK);
                if (!pool && (x * 7 + z * 3) % 5 == 0) {
                    set(x, 4, z, Blocks.SHORT_GRASS);
                }
            }
        }
        for (int x = 6; x < 9; x++) {
            for (int y = 6; y < 9; y++) {
                for (int z = 6; z < 9; z++) {
                    set(x, y, z, Blocks.OAK_LEAVES);
                }
            }
        }
        this.player.mainHandItem = new ItemStack(Items.TORCH, 1);
        this.player.xRot = 20.0F;
        this.entities = List.of(this.player, new Entity(new Vec3(18.5, 4.0, 16.5), 0.9F, 0.9F));
    }

    private void set(int x, int y, int z, Block block) {
        this.blocks.put(new BlockPos(x, y, z), block.defaultBlockState());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < HEIGHT; y++) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).getBlock() != Blocks.AIR) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sky light is 15 under open sky; block light falls off by one per block from each emitter.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return canSeeSky(pos) ? 15 : 0;
        }
        int light = 0;
        for (Map.Entry<BlockPos, BlockState> entry : this.blocks.entrySet()) {
            BlockPos at = entry.getKey();
            int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
            light = Math.max(light, entry.getValue().getLightEmission() - distance);
        }
        return light;
    }

    /**
     * The sun's angle in radians: 0 at noon (day time 6000), pi at midnight.
     */
    public float getSunAngle() {
        return (float) (((this.dayTime % 24000L) / 24000.0 - 0.25) * Math.PI * 2.0);
    }

    /**
     * 0 in full daylight up to 11 at night, a little more in rain.
     */
    public int getSkyDarken() {
        double daylight = Math.max(0.0, Math.min(1.0, Math.cos(getSunAngle()) * 2.0 + 0.5));
        return (int) Math.round((1.0 - daylight * (1.0 - this.rainLevel * 0.3125)) * 11.0);
    }

    public float getRainLevel(float partialTick) {
        return this.rainLevel;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public long getOverworldClockTime() {
        return this.dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void tick() {
        this.gameTime++;
        this.dayTime++;
    }
}
