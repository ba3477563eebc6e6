#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_teleportTex;
uniform float particleShape;

varying vec2 v_corner;
varying float v_fade;

void main() {
	vec4 sparkle = texture2D(u_teleportTex, v_corner * 0.5 + 0.5);
	float glow = pow(max(1.0 - dot(v_corner, v_corner), 0.0), particleShape) * v_fade;
	gl_FragColor = vec4(sparkle.rgb * glow, sparkle.a * glow); // drawn additively (ONE, ONE)
}
