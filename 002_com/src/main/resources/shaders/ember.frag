#version 330 core
// Round soft dots. Ash and the surface effects (2 to 4, 8 to 12) are alpha-blended, and uAsh lights
// the ash; plain embers are added, so their colour is premultiplied by the alpha. Fragments behind the scene depth are
// faded out over a short distance.
uniform sampler2D uDepth;
uniform mat4 uInvProj;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform vec2 uViewportOrigin;
uniform vec2 uViewportSize;
uniform vec3 uAshLight;
uniform int uAsh;

in vec2 vCorner;
in vec4 vColour;
flat in int vEffect;
out vec4 fragColor;

float viewDepth(float depth, vec2 ndc) {
    vec4 v = uInvProj * vec4(ndc, depth * 2.0 - 1.0, 1.0);
    return -v.z / v.w;
}

void main() {
    float d = dot(vCorner, vCorner);
    if (d > 1.0 || vColour.a <= 0.0) discard;
    vec2 screen = (gl_FragCoord.xy - uViewportOrigin) / uViewportSize;
    vec2 ndc = screen * 2.0 - 1.0;
    float scene = texture(uDepth, screen * uDepthUvScale + uDepthUvOffset).r;
    float behind = viewDepth(gl_FragCoord.z, ndc) - viewDepth(scene, ndc);
    float soft = 1.0 - clamp(behind / 24.0, 0.0, 1.0);
    float alpha = vColour.a * (1.0 - d) * soft;
    if (alpha <= 0.0) discard;
    vec3 colour = uAsh == 1 ? vColour.rgb * uAshLight : vColour.rgb;
    bool blended = uAsh == 1 || (vEffect >= 2 && vEffect <= 4) || (vEffect >= 8 && vEffect <= 12);
    fragColor = blended ? vec4(colour, alpha) : vec4(colour * alpha, alpha);
}
