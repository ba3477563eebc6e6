#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_flameTex;
uniform float particleShape; // small: hard-edged round sprite, larger: softer

varying vec2 v_corner;
varying float v_fade;

void main() {
	vec4 flame = texture2D(u_flameTex, v_corner * 0.5 + 0.5);
	float glow = pow(max(1.0 - dot(v_corner, v_corner), 0.0), particleShape) * v_fade;
	gl_FragColor = vec4(flame.rgb * glow, flame.a * glow); // drawn additively (ONE, ONE)
}
