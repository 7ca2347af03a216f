uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;

attribute vec2 a_Position;
attribute vec4 a_Color;
attribute vec2 a_TexCoordinate;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec2 v_TexCoordinate;

void main() {
    vec4 position = vec4(a_Position, 0.0, 1.0);
    v_Position = vec3(u_MVMatrix * position);
    v_Color = a_Color;
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_MVPMatrix * position;
}
