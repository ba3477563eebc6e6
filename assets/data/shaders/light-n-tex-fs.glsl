#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_diffuseTex;
uniform vec3 u_normal; // direction in which light hits a decal head-on: (0,-1,0), straight down

varying vec4 v_color;
varying vec2 v_texCoord;
varying vec3 v_fromLight;

void main() {
	vec4 color = v_color * texture2D(u_diffuseTex, v_texCoord);
	float dist2 = dot(v_fromLight, v_fromLight);
	float facing = max(dot(u_normal, v_fromLight * inversesqrt(dist2)), 0.0);
	// the light is raised 2 units for decals, hence the gentler falloff than the walls'
	float light = facing * 1.75 / (1.0 + 0.2 * dist2);
	gl_FragColor = vec4(color.rgb * light, color.a);
}
