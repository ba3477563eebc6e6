#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_diffuseTex;

varying vec2 v_texCoord;
varying vec3 v_toLight;

void main() {
	vec4 color = texture2D(u_diffuseTex, v_texCoord);
	float light = 1.75 / (1.0 + 0.6 * dot(v_toLight, v_toLight)); // same torch as the walls
	gl_FragColor = vec4(color.rgb * light, color.a);
}
