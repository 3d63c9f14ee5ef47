#version 430 core

// Frustum and distance cull of the retained entity instances, at their current tick position.
// Every visible instance appends its record index to the visible-id list of its draw slot and
// bumps that slot's indirect instance count.

layout(local_size_x = 64) in;

uniform int InstanceCount;
uniform ivec3 CameraBlock;
uniform vec3 CameraFrac;
uniform float MaxDistance;
uniform vec4 FrustumPlanes[6];

// Entity record, 112 bytes = 28 words: int drawSlot @12, current ivec3 block @32,
// int flags @44 (bit 0 = active), current vec3 offset @48, float radius @92.
const int RECORD_WORDS = 28;

layout(std430, binding = 0) readonly buffer Instances {
    int instanceWords[];
};

struct DrawCommand {
    uint count;
    uint instanceCount;
    uint first;
    uint baseInstance;
};

layout(std430, binding = 1) buffer Commands {
    DrawCommand commands[];
};

layout(std430, binding = 2) writeonly buffer Visible {
    uint visibleIds[];
};

bool insideFrustum(vec3 center, float radius) {
    for (int i = 0; i < 6; i++) {
        if (dot(FrustumPlanes[i].xyz, center) + FrustumPlanes[i].w < -radius) {
            return false;
        }
    }
    return true;
}

void main() {
    uint instance = gl_GlobalInvocationID.x;
    if (instance >= uint(max(InstanceCount, 0))) {
        return;
    }
    int base = int(instance) * RECORD_WORDS;
    int flags = instanceWords[base + 11];
    int drawSlot = instanceWords[base + 3];
    if ((flags & 1) == 0 || drawSlot < 0) {
        return;
    }
    ivec3 block = ivec3(instanceWords[base + 8], instanceWords[base + 9], instanceWords[base + 10]);
    vec3 offset = vec3(intBitsToFloat(instanceWords[base + 12]),
                       intBitsToFloat(instanceWords[base + 13]),
                       intBitsToFloat(instanceWords[base + 14]));
    float radius = intBitsToFloat(instanceWords[base + 23]);
    vec3 center = vec3(block - CameraBlock) + offset - CameraFrac;
    if (length(center) > MaxDistance || !insideFrustum(center, radius)) {
        return;
    }
    uint slot = atomicAdd(commands[drawSlot].instanceCount, 1u);
    visibleIds[commands[drawSlot].baseInstance + slot] = instance;
}
