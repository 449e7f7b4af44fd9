#version 330 core
// The HdFrame uniform block (binding point 0), laid out std140 at the byte offsets of
// HdFrameUniforms: every vec4 and ivec4 takes 16 bytes, every mat4 64.
layout(std140) uniform HdFrame {
    ivec4 hdFlags;            //    0: feature flags (HdFrameUniforms.HD_*)
    vec4 hdTime;              //   16: seconds, wind, fade start, fade length
    vec4 hdSunDirection;      //   32: eye-space direction toward the sun, w = 1 when present
    vec4 hdSunColour;         //   48
    vec4 hdAmbient;           //   64
    vec4 hdFogColour;         //   80
    vec4 hdFogParams;         //   96
    vec4 hdSkyTop;            //  112
    vec4 hdSkyHorizon;        //  128
    mat4 hdShadowMatrix;      //  144
    mat4 hdViewToWorld;       //  208
    vec4 hdViewport;          //  272
    ivec4 hdLightInfo;        //  288: x = light count
    vec4 hdLightPosition[64]; //  304
    vec4 hdLightColour[64];   // 1328: w = the light's floor
    mat4 hdAoMatrix;          // 2352
    vec4 hdAoParams;          // 2416
    vec4 hdWater;             // 2432
    ivec4 hdDebug;            // 2448
    mat4 hdAoBakeMatrix;      // 2464
    vec4 hdAoBakeParams;      // 2528
    vec4 hdEnvSun;            // 2544
    vec4 hdEnvAmbient;        // 2560
    vec4 hdWaterParams;       // 2576
    ivec4 hdActorInfo;        // 2592
    vec4 hdActors[8];         // 2608
    vec4 hdDayNight;          // 2736: sun xyz, w = 1 when day/night is on
    vec4 hdMoon;              // 2752: moon xyz, w = night amount
    vec4 hdTonemap;           // 2768: x = exposure
    vec4 hdSceneSize;         // 2784
    vec4 hdGridParams;        // 2800: x = strength, y = texels per tile
    vec4 hdLightGrid[64];     // 2816: layer, x, z, ceiling
    vec4 hdGroundFog;         // 3840
    vec4 hdWaterClock;        // 3856
};
