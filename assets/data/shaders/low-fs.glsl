#ifdef GL_ES
precision mediump float;
#endif

varying vec3 v_light;

#ifdef diffuseTextureFlag
uniform sampler2D u_diffuseTexture;
varying vec2 v_diffuseUV;
#endif
#ifdef diffuseColorFlag
uniform vec4 u_diffuseColor;
#endif
#ifdef blendedFlag
uniform float u_opacity;
#endif

void main() {
	vec4 color = vec4(1.0);
#ifdef diffuseTextureFlag
	color *= texture2D(u_diffuseTexture, v_diffuseUV);
#endif
#ifdef diffuseColorFlag
	color *= u_diffuseColor;
#endif
	gl_FragColor.rgb = color.rgb * v_light;
#ifdef blendedFlag
	gl_FragColor.a = color.a * u_opacity;
#else
	gl_FragColor.a = 1.0;
#endif
}
