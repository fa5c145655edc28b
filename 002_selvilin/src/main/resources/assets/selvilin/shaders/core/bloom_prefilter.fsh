#version 450
// Bloom prefilter: keeps the exposed scene colour above the threshold, with a soft knee.

layout(binding = 0) uniform sampler2D SceneColorSampler;
layout(std140, binding = 1) uniform BloomParams {
    vec4 Sizes;        // source width, height, target width, height
    vec4 BlurTimeLuma; // blur direction x, y (texels), frame time (s), target luminance (current exposure in prefilter and composite)
    vec4 BloomShape;   // threshold, knee, intensity, dark adapt speed
    vec4 AdaptRange;   // bright adapt speed, min exposure, max exposure, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec3 color = texture(SceneColorSampler, texCoord).rgb * BlurTimeLuma.w;
    float brightness = max(color.r, max(color.g, color.b));
    float knee = BloomShape.y;
    float soft = clamp(brightness - BloomShape.x + knee, 0.0, 2.0 * knee);
    soft = soft * soft / (4.0 * knee + 1e-5);
    fragColor = vec4(color * max(soft, brightness - BloomShape.x) / max(brightness, 1e-5), 1.0);
}
