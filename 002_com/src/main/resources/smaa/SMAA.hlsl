/**
 * SMAA 1x (subpixel morphological antialiasing) as HdSmaaFilter includes it: luma edge detection,
 * blending weight calculation over the area and search lookup textures (AreaTex.bin, SearchTex.bin
 * beside this file) and neighbourhood blending. Orthogonal patterns only (no diagonal or corner
 * detection). The including shader defines SMAA_GLSL_3 or SMAA_CUSTOM_SL (with its sampling
 * macros), a preset, SMAA_RT_METRICS (1/width, 1/height, width, height), SMAA_AREATEX_SELECT,
 * SMAA_SEARCHTEX_SELECT and SMAA_INCLUDE_VS / SMAA_INCLUDE_PS.
 */

#if defined(SMAA_PRESET_LOW)
#define SMAA_THRESHOLD 0.15
#define SMAA_MAX_SEARCH_STEPS 4
#elif defined(SMAA_PRESET_MEDIUM)
#define SMAA_THRESHOLD 0.1
#define SMAA_MAX_SEARCH_STEPS 8
#elif defined(SMAA_PRESET_ULTRA)
#define SMAA_THRESHOLD 0.05
#define SMAA_MAX_SEARCH_STEPS 32
#else
#define SMAA_THRESHOLD 0.1
#define SMAA_MAX_SEARCH_STEPS 16
#endif

/* An edge is kept only where its contrast is at least 1/2 of the strongest one around it. */
#define SMAA_LOCAL_CONTRAST_ADAPTATION_FACTOR 2.0

#define SMAA_AREATEX_MAX_DISTANCE 16
#define SMAA_AREATEX_PIXEL_SIZE (1.0 / vec2(160.0, 560.0))
#define SMAA_AREATEX_SUBTEX_SIZE (1.0 / 7.0)
#define SMAA_SEARCHTEX_SIZE vec2(66.0, 33.0)
#define SMAA_SEARCHTEX_PACKED_SIZE vec2(64.0, 16.0)

#if defined(SMAA_GLSL_3)
#define SMAATexture2D(tex) sampler2D tex
#define SMAATexturePass2D(tex) tex
#define SMAASampleLevelZero(tex, coord) textureLod(tex, coord, 0.0)
#define SMAASampleLevelZeroPoint(tex, coord) textureLod(tex, coord, 0.0)
#define SMAASampleLevelZeroOffset(tex, coord, offset) textureLodOffset(tex, coord, 0.0, offset)
#define SMAASample(tex, coord) texture(tex, coord)
#define SMAASamplePoint(tex, coord) texture(tex, coord)
#define SMAASampleOffset(tex, coord, offset) textureOffset(tex, coord, offset)
#define SMAA_FLATTEN
#define SMAA_BRANCH
#define lerp(a, b, t) mix(a, b, t)
#define saturate(a) clamp(a, 0.0, 1.0)
#define mad(a, b, c) ((a) * (b) + (c))
#define float2 vec2
#define float3 vec3
#define float4 vec4
#define int2 ivec2
#define int3 ivec3
#define int4 ivec4
#define bool2 bvec2
#define bool3 bvec3
#define bool4 bvec4
#endif

#if SMAA_INCLUDE_VS
void SMAAEdgeDetectionVS(float2 texcoord, out float4 offset[3]) {
	offset[0] = mad(SMAA_RT_METRICS.xyxy, float4(-1.0, 0.0, 0.0, -1.0), texcoord.xyxy);
	offset[1] = mad(SMAA_RT_METRICS.xyxy, float4(1.0, 0.0, 0.0, 1.0), texcoord.xyxy);
	offset[2] = mad(SMAA_RT_METRICS.xyxy, float4(-2.0, 0.0, 0.0, -2.0), texcoord.xyxy);
}

void SMAABlendingWeightCalculationVS(float2 texcoord, out float2 pixcoord, out float4 offset[3]) {
	pixcoord = texcoord * SMAA_RT_METRICS.zw;
	// Where the horizontal and vertical searches start, and (offset[2]) how far they may go.
	offset[0] = mad(SMAA_RT_METRICS.xyxy, float4(-0.25, -0.125, 1.25, -0.125), texcoord.xyxy);
	offset[1] = mad(SMAA_RT_METRICS.xyxy, float4(-0.125, -0.25, -0.125, 1.25), texcoord.xyxy);
	offset[2] = mad(SMAA_RT_METRICS.xxyy, float4(-2.0, 2.0, -2.0, 2.0) * float(SMAA_MAX_SEARCH_STEPS), float4(offset[0].xz, offset[1].yw));
}

void SMAANeighborhoodBlendingVS(float2 texcoord, out float4 offset) {
	offset = mad(SMAA_RT_METRICS.xyxy, float4(1.0, 0.0, 0.0, 1.0), texcoord.xyxy);
}
#endif

#if SMAA_INCLUDE_PS
/* Edges (red: left, green: top) where the luma steps by the threshold, after local contrast adaptation. */
float2 SMAALumaEdgeDetectionPS(float2 texcoord, float4 offset[3], SMAATexture2D(colorTex)) {
	float2 threshold = float2(SMAA_THRESHOLD, SMAA_THRESHOLD);
	float3 weights = float3(0.2126, 0.7152, 0.0722);
	float L = dot(SMAASamplePoint(colorTex, texcoord).rgb, weights);
	float Lleft = dot(SMAASamplePoint(colorTex, offset[0].xy).rgb, weights);
	float Ltop = dot(SMAASamplePoint(colorTex, offset[0].zw).rgb, weights);
	float4 delta;
	delta.xy = abs(L - float2(Lleft, Ltop));
	float2 edges = step(threshold, delta.xy);
	if (dot(edges, float2(1.0, 1.0)) == 0.0) discard;
	float Lright = dot(SMAASamplePoint(colorTex, offset[1].xy).rgb, weights);
	float Lbottom = dot(SMAASamplePoint(colorTex, offset[1].zw).rgb, weights);
	delta.zw = abs(L - float2(Lright, Lbottom));
	float2 maxDelta = max(delta.xy, delta.zw);
	float Lleftleft = dot(SMAASamplePoint(colorTex, offset[2].xy).rgb, weights);
	float Ltoptop = dot(SMAASamplePoint(colorTex, offset[2].zw).rgb, weights);
	delta.zw = abs(float2(Lleft, Ltop) - float2(Lleftleft, Ltoptop));
	maxDelta = max(maxDelta.xy, delta.zw);
	float finalDelta = max(maxDelta.x, maxDelta.y);
	edges.xy *= step(finalDelta, SMAA_LOCAL_CONTRAST_ADAPTATION_FACTOR * delta.xy);
	return edges;
}

/* The search texture's distance correction for the two edge bits fetched last (e). */
float SMAASearchLength(SMAATexture2D(searchTex), float2 e, float offset) {
	float2 scale = SMAA_SEARCHTEX_SIZE * float2(0.5, -1.0);
	float2 bias = SMAA_SEARCHTEX_SIZE * float2(offset, 1.0);
	scale += float2(-1.0, 1.0);
	bias += float2(0.5, -0.5);
	scale *= 1.0 / SMAA_SEARCHTEX_PACKED_SIZE;
	bias *= 1.0 / SMAA_SEARCHTEX_PACKED_SIZE;
	return SMAA_SEARCHTEX_SELECT(SMAASampleLevelZero(searchTex, mad(scale, e, bias)));
}

float SMAASearchXLeft(SMAATexture2D(edgesTex), SMAATexture2D(searchTex), float2 texcoord, float end) {
	float2 e = float2(0.0, 1.0);
	while (texcoord.x > end && e.g > 0.8281 && e.r == 0.0) {
		e = SMAASampleLevelZero(edgesTex, texcoord).rg;
		texcoord = mad(-float2(2.0, 0.0), SMAA_RT_METRICS.xy, texcoord);
	}
	float offset = mad(-(255.0 / 127.0), SMAASearchLength(SMAATexturePass2D(searchTex), e, 0.0), 3.25);
	return mad(SMAA_RT_METRICS.x, offset, texcoord.x);
}

float SMAASearchXRight(SMAATexture2D(edgesTex), SMAATexture2D(searchTex), float2 texcoord, float end) {
	float2 e = float2(0.0, 1.0);
	while (texcoord.x < end && e.g > 0.8281 && e.r == 0.0) {
		e = SMAASampleLevelZero(edgesTex, texcoord).rg;
		texcoord = mad(float2(2.0, 0.0), SMAA_RT_METRICS.xy, texcoord);
	}
	float offset = mad(-(255.0 / 127.0), SMAASearchLength(SMAATexturePass2D(searchTex), e, 0.5), 3.25);
	return mad(-SMAA_RT_METRICS.x, offset, texcoord.x);
}

float SMAASearchYUp(SMAATexture2D(edgesTex), SMAATexture2D(searchTex), float2 texcoord, float end) {
	float2 e = float2(1.0, 0.0);
	while (texcoord.y > end && e.r > 0.8281 && e.g == 0.0) {
		e = SMAASampleLevelZero(edgesTex, texcoord).rg;
		texcoord = mad(-float2(0.0, 2.0), SMAA_RT_METRICS.xy, texcoord);
	}
	float offset = mad(-(255.0 / 127.0), SMAASearchLength(SMAATexturePass2D(searchTex), e.gr, 0.0), 3.25);
	return mad(SMAA_RT_METRICS.y, offset, texcoord.y);
}

float SMAASearchYDown(SMAATexture2D(edgesTex), SMAATexture2D(searchTex), float2 texcoord, float end) {
	float2 e = float2(1.0, 0.0);
	while (texcoord.y < end && e.r > 0.8281 && e.g == 0.0) {
		e = SMAASampleLevelZero(edgesTex, texcoord).rg;
		texcoord = mad(float2(0.0, 2.0), SMAA_RT_METRICS.xy, texcoord);
	}
	float offset = mad(-(255.0 / 127.0), SMAASearchLength(SMAATexturePass2D(searchTex), e.gr, 0.5), 3.25);
	return mad(-SMAA_RT_METRICS.y, offset, texcoord.y);
}

/* The coverage of the two sides of an edge: from the distances to its ends and their crossing edges. */
float2 SMAAArea(SMAATexture2D(areaTex), float2 dist, float e1, float e2, float offset) {
	float2 texcoord = mad(float2(SMAA_AREATEX_MAX_DISTANCE, SMAA_AREATEX_MAX_DISTANCE), round(4.0 * float2(e1, e2)), dist);
	texcoord = mad(SMAA_AREATEX_PIXEL_SIZE, texcoord, 0.5 * SMAA_AREATEX_PIXEL_SIZE);
	texcoord.y = mad(SMAA_AREATEX_SUBTEX_SIZE, offset, texcoord.y);
	return SMAA_AREATEX_SELECT(SMAASampleLevelZero(areaTex, texcoord));
}

float4 SMAABlendingWeightCalculationPS(float2 texcoord, float2 pixcoord, float4 offset[3], SMAATexture2D(edgesTex),
		SMAATexture2D(areaTex), SMAATexture2D(searchTex), float4 subsampleIndices) {
	float4 weights = float4(0.0, 0.0, 0.0, 0.0);
	float2 e = SMAASample(edgesTex, texcoord).rg;
	if (e.g > 0.0) {
		// An edge on top: search left and right for its ends.
		float2 d;
		float3 coords;
		coords.x = SMAASearchXLeft(SMAATexturePass2D(edgesTex), SMAATexturePass2D(searchTex), offset[0].xy, offset[2].x);
		coords.y = offset[1].y;
		d.x = coords.x;
		float e1 = SMAASampleLevelZero(edgesTex, coords.xy).r;
		coords.z = SMAASearchXRight(SMAATexturePass2D(edgesTex), SMAATexturePass2D(searchTex), offset[0].zw, offset[2].y);
		d.y = coords.z;
		d = abs(round(mad(SMAA_RT_METRICS.zz, d, -pixcoord.xx)));
		float e2 = SMAASampleLevelZeroOffset(edgesTex, coords.zy, int2(1, 0)).r;
		weights.rg = SMAAArea(SMAATexturePass2D(areaTex), sqrt(d), e1, e2, subsampleIndices.y);
	}
	if (e.r > 0.0) {
		// An edge on the left: search up and down.
		float2 d;
		float3 coords;
		coords.y = SMAASearchYUp(SMAATexturePass2D(edgesTex), SMAATexturePass2D(searchTex), offset[1].xy, offset[2].z);
		coords.x = offset[0].x;
		d.x = coords.y;
		float e1 = SMAASampleLevelZero(edgesTex, coords.xy).g;
		coords.z = SMAASearchYDown(SMAATexturePass2D(edgesTex), SMAATexturePass2D(searchTex), offset[1].zw, offset[2].w);
		d.y = coords.z;
		d = abs(round(mad(SMAA_RT_METRICS.ww, d, -pixcoord.yy)));
		float e2 = SMAASampleLevelZeroOffset(edgesTex, coords.xz, int2(0, 1)).g;
		weights.ba = SMAAArea(SMAATexturePass2D(areaTex), sqrt(d), e1, e2, subsampleIndices.x);
	}
	return weights;
}

/* Mixes each pixel with the neighbour across its strongest weighted edge. */
float4 SMAANeighborhoodBlendingPS(float2 texcoord, float4 offset, SMAATexture2D(colorTex), SMAATexture2D(blendTex)) {
	float4 a;
	a.x = SMAASample(blendTex, offset.xy).a;
	a.y = SMAASample(blendTex, offset.zw).g;
	a.wz = SMAASample(blendTex, texcoord).xz;
	if (dot(a, float4(1.0, 1.0, 1.0, 1.0)) < 1e-5) {
		return SMAASampleLevelZero(colorTex, texcoord);
	}
	float4 blendingOffset = float4(0.0, a.y, 0.0, a.w);
	float2 blendingWeight = a.yw;
	if (max(a.x, a.z) > max(a.y, a.w)) {
		blendingOffset = float4(a.x, 0.0, a.z, 0.0);
		blendingWeight = a.xz;
	}
	blendingWeight /= dot(blendingWeight, float2(1.0, 1.0));
	float4 blendingCoord = mad(blendingOffset, float4(SMAA_RT_METRICS.xy, -SMAA_RT_METRICS.xy), texcoord.xyxy);
	float4 color = blendingWeight.x * SMAASampleLevelZero(colorTex, blendingCoord.xy);
	color += blendingWeight.y * SMAASampleLevelZero(colorTex, blendingCoord.zw);
	return color;
}
#endif
