// Stand-in for the Paper server API: the block and the face that a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record RayTraceResult(Block getHitBlock, BlockFace getHitBlockFace) {}
