// Stand-in for Blaze3D's GraphicsResourceAllocator: what a frame graph draws its transient targets from; the
// stand-in frame graph declares no resources, so it is only handed along.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
    };
}
