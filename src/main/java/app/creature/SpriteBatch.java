package app.creature;

import javax.microedition.khronos.opengles.GL10;

import geometry.FrameClock;
import graphics.Color2;
import graphics.Mesh;
import graphics.Texture;
import platform.GlContext;

/**
 * Collects quads into one vertex array and draws them with one indexed call. Each vertex is 9
 * floats: x, y, a fixed z of -10, three constant 1s, one value from v0 or v1, and two from color.
 * The 3-D addQuad and addBillboard fill the same layout with a real z, a tint and an alpha.
 */
public class SpriteBatch {
    private static final int VERT_SIZE = 9;
    final float[] vertices;
    final Mesh mesh;

    int vertexOffset;
    int quadCount;

    public SpriteBatch(GlContext context, int maxSprites) {


        final int NUM_VERTICES = maxSprites * 4;
        final int NUM_INDICES = maxSprites * 6;
        vertices = new float[NUM_VERTICES * VERT_SIZE];

        mesh = new Mesh(context, NUM_VERTICES, NUM_INDICES, true, true, false);


        vertexOffset = 0;
        quadCount = 0;
        // Each quad uses indices 0,1,2 and 2,3,0 from its four vertices. Vertex numbers are stored
        // as shorts, so they wrap beyond 16384 sprites (65536 vertices).
        short[] indices = new short[NUM_INDICES];
        final int len = indices.length;
        int i = 0;
        short j = 0;

        while (i < len) {
            indices[i + 0] = (short) (j + 0);
            indices[i + 1] = (short) (j + 1);
            indices[i + 2] = (short) (j + 2);
            indices[i + 3] = (short) (j + 2);
            indices[i + 4] = (short) (j + 3);
            indices[i + 5] = (short) (j + 0);
            i += 6;
            j += 4;
        }
        mesh.setIndices(indices, 0, indices.length);
    }


    /**
     * Must run before each frame's quads. addQuad has no capacity check, so more than maxSprites
     * quads run past vertices.
     */
    public void begin(Texture texture) {
        texture.bind();
        quadCount = 0;
        vertexOffset = 0;


    }

    /**
     * Rotates the quad by angle degrees about (x, y), which is the fourth corner. At angle 0 the
     * corners are (x, y-h), (x+w, y-h), (x+w, y) and (x, y).
     */
    public void addQuad(float x, float y, float width, float height, float v0, float v1, float angle, Color2 color) {


        float theta = FrameClock.TO_RADIANS * angle;

        float cosTheta = (float) Math.cos(theta);
        float sinTheta = (float) Math.sin(theta);

        float x1 = height * sinTheta + x;
        float y1 = -height * cosTheta + y;

        float x2 = width * 1 * cosTheta - (-height) * sinTheta + x;
        float y2 = width * 1 * sinTheta + (-height) * cosTheta + y;


        float x3 = width * cosTheta + x;
        float y3 = width * sinTheta + y;


        float x4 = x;
        float y4 = y;


        vertices[vertexOffset++] = x1;
        vertices[vertexOffset++] = y1;
        vertices[vertexOffset++] = -10;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = v1;
        vertices[vertexOffset++] = color.u1;

        vertices[vertexOffset++] = color.v2;

        vertices[vertexOffset++] = x2;
        vertices[vertexOffset++] = y2;
        vertices[vertexOffset++] = -10;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = v1;
        vertices[vertexOffset++] = color.u2;
        vertices[vertexOffset++] = color.v2;

        vertices[vertexOffset++] = x3;
        vertices[vertexOffset++] = y3;
        vertices[vertexOffset++] = -10;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = v0;
        vertices[vertexOffset++] = color.u2;
        vertices[vertexOffset++] = color.v1;

        vertices[vertexOffset++] = x4;
        vertices[vertexOffset++] = y4;
        vertices[vertexOffset++] = -10;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = 1;
        vertices[vertexOffset++] = v0;
        vertices[vertexOffset++] = color.u1;
        vertices[vertexOffset++] = color.v1;


        quadCount++;
    }

    /**
     * A square of side size centred at (x + sway, y, z), tinted r, g, b with alpha a. sway is the
     * body's spring output, which shifts each depth layer sideways by its own amount.
     */
    public void addQuad(float x, float y, float z, float sway, float r, float g, float b, float a, float size, Color2 color) {
        addRect(x + sway, y, z, size, size, r, g, b, a, color);
    }

    /**
     * An upright rectangle width wide and height high centred at (x + sway, y, z), untinted, with
     * alpha a.
     */
    public void addBillboard(float x, float y, float z, float sway, float width, float height, float a, Color2 color) {
        addRect(x + sway, y, z, width, height, 1, 1, 1, a, color);
    }

    /**
     * Writes the four corners in the order addQuad uses: lower left, lower right, upper right,
     * upper left.
     */
    void addRect(float x, float y, float z, float width, float height, float r, float g, float b, float a, Color2 color) {
        float left = x - width / 2;
        float right = x + width / 2;
        float bottom = y - height / 2;
        float top = y + height / 2;

        addVertex(left, bottom, z, r, g, b, a, color.u1, color.v2);
        addVertex(right, bottom, z, r, g, b, a, color.u2, color.v2);
        addVertex(right, top, z, r, g, b, a, color.u2, color.v1);
        addVertex(left, top, z, r, g, b, a, color.u1, color.v1);

        quadCount++;
    }

    void addVertex(float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        vertices[vertexOffset++] = x;
        vertices[vertexOffset++] = y;
        vertices[vertexOffset++] = z;
        vertices[vertexOffset++] = r;
        vertices[vertexOffset++] = g;
        vertices[vertexOffset++] = b;
        vertices[vertexOffset++] = a;
        vertices[vertexOffset++] = u;
        vertices[vertexOffset++] = v;
    }

    public void flush() {
        mesh.setVertices(vertices, 0, vertexOffset);
        mesh.bind();
        mesh.draw(GL10.GL_TRIANGLES, 0, quadCount * 6);
        mesh.unbind();
    }

}
