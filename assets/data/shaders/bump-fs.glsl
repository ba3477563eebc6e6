#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_diffuseTex;
uniform sampler2D u_normalTex;
uniform vec3 u_ambientLight;
uniform vec3 u_lightColor;

varying vec2 v_texCoord;
varying vec3 v_toLight;

void main() {
	vec3 diffuse = texture2D(u_diffuseTex, v_texCoord).rgb;
	vec3 normal = normalize(texture2D(u_normalTex, v_texCoord).rgb * 2.0 - 1.0);
	float dist2 = dot(v_toLight, v_toLight);
	float lambert = max(dot(normal, v_toLight * inversesqrt(dist2)), 0.0);
	float falloff = 1.0 / (1.0 + 0.6 * dist2); // a torch: bright within a tile, dark after four
	gl_FragColor = vec4(diffuse * (u_ambientLight + u_lightColor * lambert * falloff), 1.0);
}
