#version 450
// AO evaluate: occlusion from the depth samples along noise-rotated slice directions that rise above each pixel within the radius.

layout(binding = 0) uniform sampler2D DepthBufferSampler;
layout(binding = 1) uniform sampler2D NoiseSampler;
layout(std140, binding = 2) uniform AOParams {
    mat4 InverseProjectionMatrix;
    mat4 ProjectionMatrix;
    vec4 RadiusFalloffIntensityBias; // effect radius, falloff range, intensity, normal bias
    vec4 SlicesStepsBeta;            // slice count, steps per slice, denoise blur beta, 0
    vec4 ScreenAndAOSize;            // screen width, height, AO width, height
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

vec3 viewPos(vec2 uv) {
    vec4 pos = InverseProjectionMatrix * vec4(uv * 2.0 - 1.0, texture(DepthBufferSampler, uv).r * 2.0 - 1.0, 1.0);
    return pos.xyz / pos.w;
}

void main() {
    vec3 center = viewPos(texCoord);
    vec2 rotation = texture(NoiseSampler, gl_FragCoord.xy / 8.0).xy * 2.0 - 1.0;
    float radius = RadiusFalloffIntensityBias.x;
    float uvRadius = radius * ProjectionMatrix[1][1] * 0.5 / max(-center.z, 0.05);
    int directions = 2 * int(SlicesStepsBeta.x);
    int steps = int(max(SlicesStepsBeta.y, 1.0));
    float occlusion = 0.0;
    for (int i = 0; i < directions; i++) {
        float angle = 6.2831853 * float(i) / float(directions);
        vec2 dir = mat2(rotation, vec2(-rotation.y, rotation.x)) * vec2(cos(angle), sin(angle));
        for (int s = 1; s <= steps; s++) {
            vec3 delta = viewPos(texCoord + dir * uvRadius * float(s) / float(steps)) - center;
            float dist = length(delta);
            occlusion += clamp(delta.z / max(dist, 1e-4) - RadiusFalloffIntensityBias.w, 0.0, 1.0)
                * clamp((radius - dist) / RadiusFalloffIntensityBias.y, 0.0, 1.0);
        }
    }
    float ao = 1.0 - RadiusFalloffIntensityBias.z * occlusion / float(max(directions * steps, 1));
    fragColor = vec4(vec3(clamp(ao, 0.0, 1.0)), 1.0);
}
