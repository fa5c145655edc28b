// Stand-in for Blaze3D's NativeImage: only its pixel formats, which texture uploads name.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public enum Format {
        RGBA
    }
}
