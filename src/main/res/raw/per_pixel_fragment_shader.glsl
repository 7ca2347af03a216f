precision mediump float;

uniform sampler2D u_Texture;
uniform float u_use_texture;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec2 v_TexCoordinate;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = mix(v_Color, v_Color * texel, u_use_texture);
}
