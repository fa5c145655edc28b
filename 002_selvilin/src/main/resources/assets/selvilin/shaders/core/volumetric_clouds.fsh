#version 450
// Volumetric clouds trace: marches each view ray through the low and high cloud layers over the noise; lit colour and coverage out.

layout(binding = 0) uniform sampler2D CloudNoiseSampler; // broad, cells, detail, weather
layout(std140, binding = 1) uniform CloudParams {
    mat4 InverseProjection;
    mat4 InverseModelView;
    vec4 CameraPosTime;           // camera world position, cloud time
    vec4 CloudColorRain;          // cloud colour, rain factor
    vec4 SunDirectionVisibility;
    vec4 MoonDirectionVisibility;
    vec4 FogColorCloudEnd;        // fog colour, fog cloud end
    vec4 ScreenTraceSize;         // screen width, height, trace width, height
    vec4 MarchParams;             // max steps, step length, detail mix, fancy flag
    vec4 LowLayer;                // altitude, thickness, max distance, coverage
    vec4 LowLayerNoise;           // noise scale, density, broad weight, cells weight
    vec4 HighLayer;
    vec4 HighLayerNoise;
    vec4 LightingTerms;           // ambient, sun scattering, 0, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

float density(vec3 pos, vec4 layer, vec4 noise) {
    float height = (pos.y - layer.x) / layer.y;
    vec4 n = texture(CloudNoiseSampler, pos.xz * noise.x + vec2(CameraPosTime.w * 0.01, 0.0));
    float shape = n.r * noise.z + n.g * noise.w + (n.b - 0.5) * MarchParams.z;
    return max(shape - layer.w, 0.0) * noise.y * max(1.0 - abs(height * 2.0 - 1.0), 0.0);
}

// Adds the layer's light along the ray between where it enters and leaves the layer.
void march(vec3 dir, vec4 layer, vec4 noise, inout vec3 color, inout float transmittance) {
    float enter = (layer.x - CameraPosTime.y) / dir.y;
    float leave = (layer.x + layer.y - CameraPosTime.y) / dir.y;
    float start = max(min(enter, leave), 0.0);
    float end = min(max(enter, leave), layer.z);
    float stepLength = min(MarchParams.y, (end - start) / max(MarchParams.x, 1.0));
    vec3 light = CloudColorRain.rgb * (LightingTerms.x + LightingTerms.y * SunDirectionVisibility.w * max(SunDirectionVisibility.y, 0.0));
    for (int i = 0; i < int(MarchParams.x) && start < end; i++) {
        float absorbed = 1.0 - exp(-density(CameraPosTime.xyz + dir * (start + 0.5 * stepLength), layer, noise) * stepLength / layer.y);
        color += transmittance * absorbed * light;
        transmittance *= 1.0 - absorbed;
        start += stepLength;
    }
}

void main() {
    vec4 view = InverseProjection * vec4(texCoord * 2.0 - 1.0, 1.0, 1.0);
    vec3 dir = normalize((InverseModelView * vec4(view.xyz / view.w, 0.0)).xyz);
    vec3 color = vec3(0.0);
    float transmittance = 1.0;
    march(dir, LowLayer, LowLayerNoise, color, transmittance);
    march(dir, HighLayer, HighLayerNoise, color, transmittance);
    fragColor = vec4(color, 1.0 - transmittance);
}
