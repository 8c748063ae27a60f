/*
 * Stand-in for the Bukkit API, not the real one: a liquid flowing from one block into another.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent {

    private final Block block;
    private final Block toBlock;

    public BlockFromToEvent(Block block, Block toBlock) {
        this.block = block;
        this.toBlock = toBlock;
    }

    public Block getBlock() {
        return block;
    }

    public Block getToBlock() {
        return toBlock;
    }
}
