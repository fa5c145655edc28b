// Stand-in for Blaze3D's PoseStack: a stack of transforms that entity submission pushes, translates and pops.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>(List.of(new Matrix4f()));

    public void pushPose() {
        this.poses.push(new Matrix4f(this.poses.peek()));
    }

    public void popPose() {
        this.poses.pop();
    }

    public void translate(double x, double y, double z) {
        this.poses.peek().translate((float) x, (float) y, (float) z);
    }

    public Matrix4f last() {
        return this.poses.peek();
    }
}
