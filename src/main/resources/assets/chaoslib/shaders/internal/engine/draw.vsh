#version 430 core

// Retained block instances: bone-skinned from the baked pose buckets, turned by the instance's
// quarter turns, placed relative to the camera; faces against an occluding neighbour collapse.

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in int BoneIndex;
layout(location = 4) in vec4 Normal;
layout(location = 5) in vec2 MidTexCoord;
layout(location = 6) in vec4 Tangent;
layout(location = 7) in uint InstanceId;

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform ivec3 CameraBlock;
uniform vec3 CameraFrac;
uniform float EngineTime;
uniform sampler2D Sampler2;
uniform vec3 Light0Direction;
uniform vec3 Light1Direction;

// Block record, 80 bytes = 20 words: ivec3 block @0, int drawSlot @12, vec3 offset @16,
// float radius @28, int poseBase @32, int bucketCount @36, int boneCount @40,
// float phase (or trigger time) @44, int tint (RGBA, R in the top byte) @48, int packedLight @52,
// int flags @56, float speed @60, int faceLightA @64 (faces 0-3), int faceLightB @68 (faces 4-5),
// float startCycle @72.
const int RECORD_WORDS = 20;
const int FLAG_TRIGGERED = 1 << 9;
const int FLAG_TARGET_OPEN = 1 << 10;

layout(std430, binding = 0) readonly buffer Instances {
    int instanceWords[];
};

layout(std430, binding = 4) readonly buffer Poses {
    mat4 poses[];
};

out vec2 texCoord0;
out vec4 vertexColor;
out vec4 lightMapColor;
out float vertexDistance;

float wordFloat(int index) {
    return intBitsToFloat(instanceWords[index]);
}

// Normal transform of a pose: its cofactor matrix, the inverse transpose up to scale, which stays
// defined for a bone scaled to zero along an axis.
vec3 transformNormal(mat4 pose, vec3 normal) {
    vec3 a = pose[0].xyz;
    vec3 b = pose[1].xyz;
    vec3 c = pose[2].xyz;
    mat3 cofactor = mat3(cross(b, c), cross(c, a), cross(a, b));
    return dot(a, cross(b, c)) < 0.0 ? -(cofactor * normal) : cofactor * normal;
}

vec3 safeNormalize(vec3 v) {
    float len = length(v);
    return len > 1.0e-6 ? v / len : vec3(0.0, 1.0, 0.0);
}

// The face (0 east +x, 1 west -x, 2 up +y, 3 down -y, 4 south +z, 5 north -z) a normal points at most.
int dominantFace(vec3 n) {
    vec3 a = abs(n);
    if (a.x >= a.y && a.x >= a.z) {
        return n.x > 0.0 ? 0 : 1;
    }
    if (a.y >= a.z) {
        return n.y > 0.0 ? 2 : 3;
    }
    return n.z > 0.0 ? 4 : 5;
}

vec4 sampleLightmap(vec2 uv) {
    return texture(Sampler2, clamp(uv / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
}

vec4 mixLight(vec3 normal, vec4 color) {
    float light0 = max(0.0, dot(normalize(Light0Direction), normal));
    float light1 = max(0.0, dot(normalize(Light1Direction), normal));
    float lightAccum = min(1.0, (light0 + light1) * 0.6 + 0.4);
    return vec4(color.rgb * lightAccum, color.a);
}

void main() {
    int base = int(InstanceId) * RECORD_WORDS;
    ivec3 block = ivec3(instanceWords[base], instanceWords[base + 1], instanceWords[base + 2]);
    vec3 offset = vec3(wordFloat(base + 4), wordFloat(base + 5), wordFloat(base + 6));
    int poseBase = instanceWords[base + 8];
    int bucketCount = max(instanceWords[base + 9], 1);
    int boneCount = instanceWords[base + 10];
    float phase = wordFloat(base + 11);
    int tint = instanceWords[base + 12];
    int flags = instanceWords[base + 14];
    float speed = wordFloat(base + 15);

    float cycle;
    if ((flags & FLAG_TRIGGERED) != 0) {
        float target = (flags & FLAG_TARGET_OPEN) != 0 ? 1.0 : 0.0;
        float startCycle = wordFloat(base + 18);
        cycle = startCycle + (target - startCycle) * clamp((EngineTime - phase) * speed, 0.0, 1.0);
    } else {
        cycle = fract(EngineTime * speed + phase);
    }
    int bucket = clamp(int(cycle * float(bucketCount)), 0, bucketCount - 1);
    mat4 pose = poses[poseBase + bucket * boneCount + BoneIndex];

    // Quarter turns about +Y, as Matrix4f.rotateY(steps * PI / 2).
    int yawSteps = (flags >> 1) & 3;
    float c = yawSteps == 0 ? 1.0 : (yawSteps == 2 ? -1.0 : 0.0);
    float s = yawSteps == 1 ? 1.0 : (yawSteps == 3 ? -1.0 : 0.0);
    mat3 yaw = mat3(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c);

    vec3 local = yaw * (pose * vec4(Position, 1.0)).xyz;
    vec3 normal = safeNormalize(yaw * transformNormal(pose, Normal.xyz));
    vec3 relative = vec3(block - CameraBlock) + offset - CameraFrac + local;

    int face = dominantFace(normal);
    int cullMask = (flags >> 3) & 63;
    bool facing = abs(normal[face >> 1]) > 0.9;
    if (facing && (cullMask & (1 << face)) != 0) {
        // Every vertex of the face lands on this one point outside the clip volume.
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
    } else {
        gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);
    }

    int faceLightWord = instanceWords[base + (face < 4 ? 16 : 17)];
    int faceLight = (faceLightWord >> ((face % 4) * 8)) & 255;
    lightMapColor = sampleLightmap(vec2(faceLight & 15, (faceLight >> 4) & 15) * 16.0 + 8.0);

    vec4 tintColor = vec4((tint >> 24) & 255, (tint >> 16) & 255, (tint >> 8) & 255, tint & 255) / 255.0;
    vertexColor = mixLight(normal, Color * tintColor);
    texCoord0 = UV0;
    vertexDistance = length(relative);
}
