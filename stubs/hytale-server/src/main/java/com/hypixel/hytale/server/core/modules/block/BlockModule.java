// Stand-in for the Hytale game server (not the real API): the block module; BlockStateInfo is the component
// that every block state entity carries, naming its section and cell.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public final class BlockModule {
    private BlockModule() { }

    public static class BlockStateInfo {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE =
                new ComponentType<>("BlockStateInfo", BlockStateInfo.class, null);

        private final Ref<ChunkStore> sectionRef;
        private final int index;

        public BlockStateInfo(Ref<ChunkStore> sectionRef, int index) {
            this.sectionRef = sectionRef;
            this.index = index;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() { return TYPE; }

        public Ref<ChunkStore> getSectionRef() { return sectionRef; }

        public int getIndex() { return index; }

        /** the world position of the block; false when its section is gone */
        public boolean fillWorldPos(CommandBuffer<ChunkStore> buffer, Vector3i out) {
            BlockSection s = buffer.getComponent(sectionRef, BlockSection.getComponentType());
            if (s == null) return false;
            out.set(s.cx * 32 + (index & 31), s.sy * 32 + (index >> 10), s.cz * 32 + (index >> 5 & 31));
            return true;
        }
    }
}
