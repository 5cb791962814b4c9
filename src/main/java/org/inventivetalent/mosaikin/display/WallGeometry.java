package org.inventivetalent.mosaikin.display;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.inventivetalent.mosaikin.model.Wall;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Layout of a wall. In the wall's local frame x runs along the columns (left to right), y up
 * (rows run top to bottom) and the viewer looks from +z; the cells' faces lie in the plane z = 0,
 * centred on the origin, and each head's cube reaches behind it. The wall's rotation turns that
 * frame into the world; every display stands at the wall origin and is placed by its
 * transformation (translation, left rotation = the wall's, scale, right rotation = the face's).
 *
 * <p>The head model is taken as the game has it for a player head in an item display with the
 * NONE transform: a cube {@value #HEAD_CUBE_BLOCKS} blocks wide, its centre at
 * {@link #CUBE_CENTER_PRE_DEFAULT} from the display's origin, its FRONT face towards +z.</p>
 */
public final class WallGeometry {

	/** Edge of the head model's cube, in blocks, at scale 1. */
	static final float HEAD_CUBE_BLOCKS = 0.5f;
	/** Where the head model's cube centre sits relative to the display's origin. */
	public static final Vector3f CUBE_CENTER_PRE_DEFAULT = new Vector3f(0f, -0.25f, 0f);
	/** How far, in cells, the bezel's front face sits behind the wall plane. */
	private static final float BEZEL_INSET_CELLS = 0.01f;

	/**
	 * Both fields are replaced whole, never mutated in place. The getter returns a copy, so a
	 * reader never sees a half-written vector.
	 */
	private static volatile Vector3f cubeCenterPre = new Vector3f(CUBE_CENTER_PRE_DEFAULT);
	private static volatile boolean pinMergedDepth = true;

	public record BezelTransform(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
	}

	private final Wall wall;

	public WallGeometry(Wall wall) {
		this.wall = wall;
	}

	public static Vector3f cubeCenterPre() { return new Vector3f(cubeCenterPre); }

	/**
	 * Copied, so later changes to the caller's vector do not move the cube centre.
	 */
	public static void cubeCenterPre(Vector3f v) { cubeCenterPre = new Vector3f(v); }

	/** Pinned (the default) keeps a merged region as deep as one cell. */
	public static boolean pinMergedDepth() { return pinMergedDepth; }

	public static void pinMergedDepth(boolean pin) { pinMergedDepth = pin; }

	/** Width of one cell in blocks: 8 / density × scale. */
	public double cellSizeBlocks() { return 8.0 / wall.density() * wall.scale(); }

	/** Yaw about Y as the game turns it (0 faces +z, 90 faces -x), pitch about X, roll about Z. */
	public Quaternionf wallRotation() {
		// Game yaw 90 faces -x, while a positive rotateY turns +z towards +x, so the yaw is
		// negated. A vector is rolled first, then pitched, then yawed.
		return new Quaternionf()
				.rotateY((float) Math.toRadians(-wall.yawDeg()))
				.rotateX((float) Math.toRadians(wall.pitchDeg()))
				.rotateZ((float) Math.toRadians(wall.rollDeg()));
	}

	public Location origin(World world) {
		return new Location(world, wall.originX(), wall.originY(), wall.originZ());
	}

	/** Stretches the head's cube over {@code spanCols × spanRows} cells. */
	public Vector3f scaleVectorForRegion(int spanCols, int spanRows) {
		// Scale that stretches the 0.5-block cube to one cell. For example, a 0.5-block cell gives
		// unit 1, and a 2×1 region gives (2, 1, 1) when depth is pinned.
		float unit = (float) cellSizeBlocks() / HEAD_CUBE_BLOCKS;
		// Unpinned, a merged region is as deep as its larger span, e.g. 4 for a 4×2 region.
		int depthCells = pinMergedDepth ? 1 : Math.max(spanCols, spanRows);
		return new Vector3f(unit * spanCols, unit * spanRows, unit * depthCells);
	}

	/**
	 * Translation that puts the turned, scaled cube's front face over the region whose top-left
	 * cell is {@code (col, row)}, with the cube reaching behind the wall plane.
	 */
	public Vector3f translationForRegion(int col, int row, int spanCols, int spanRows, Quaternionf faceRot, Vector3f scale) {
		float cs = (float) cellSizeBlocks();
		// For example, 4 columns of 0.5 blocks with col 1 and span 1 gives x = -1 + 1.5 × 0.5 =
		// -0.25. y subtracts because rows count downwards. z sits half the scaled cube depth
		// behind the plane, so the front face lands on z = 0.
		Vector3f centre = new Vector3f(
				-wall.gridCols() * cs / 2f + (col + spanCols / 2f) * cs,
				wall.gridRows() * cs / 2f - (row + spanRows / 2f) * cs,
				-scale.z * HEAD_CUBE_BLOCKS / 2f);
		return placeCube(centre, faceRot, scale);
	}

	/**
	 * One solid head cube behind the wall, reaching {@code thickness} cells past each edge and
	 * {@code depth} cells deep.
	 */
	public BezelTransform bezelTransform(double thickness, double depth) {
		float cs = (float) cellSizeBlocks();
		float w = (float) ((wall.gridCols() + 2 * thickness) * cs);
		float h = (float) ((wall.gridRows() + 2 * thickness) * cs);
		float d = (float) (depth * cs);
		// Divided by the cube edge, because a display scale of 1 makes the cube 0.5 blocks wide.
		Vector3f scale = new Vector3f(w, h, d).div(HEAD_CUBE_BLOCKS);
		// The identity: the bezel is not turned to any face.
		Quaternionf right = new Quaternionf();
		// Pushed back by the inset plus half its depth, so its front face lies just behind the
		// heads' faces at z = 0.
		Vector3f centre = new Vector3f(0f, 0f, -BEZEL_INSET_CELLS * cs - d / 2f);
		return new BezelTransform(placeCube(centre, right, scale), wallRotation(), scale, right);
	}

	/** World translation that brings the cube centre to {@code localCentre} in the wall frame. */
	private Vector3f placeCube(Vector3f localCentre, Quaternionf faceRot, Vector3f scale) {
		// The display turns the model by the face rotation before scaling, so the centre offset
		// goes through the same order. Subtracting it puts the cube centre at localCentre. The
		// wall rotation then carries the result into the world.
		Vector3f turnedCentre = faceRot.transform(new Vector3f(cubeCenterPre)).mul(scale);
		return wallRotation().transform(localCentre.sub(turnedCentre));
	}

	/** The wall's box in the world, one block of margin around its cells. */
	public BoundingBox worldBoundingBox(World world) {
		float cs = (float) cellSizeBlocks();
		float hw = wall.gridCols() * cs / 2f;
		float hh = wall.gridRows() * cs / 2f;
		Quaternionf rot = wallRotation();
		// The eight corners below always replace these starting extremes.
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (float x : new float[] { -hw, hw }) {
			for (float y : new float[] { -hh, hh }) {
				// The box covers one cell of depth behind the wall plane.
				for (float z : new float[] { 0f, -cs }) {
					Vector3f p = rot.transform(new Vector3f(x, y, z));
					double[] c = { wall.originX() + p.x, wall.originY() + p.y, wall.originZ() + p.z };
					for (int i = 0; i < 3; i++) {
						min[i] = Math.min(min[i], c[i]);
						max[i] = Math.max(max[i], c[i]);
					}
				}
			}
		}
		return new BoundingBox(min[0] - 1, min[1] - 1, min[2] - 1, max[0] + 1, max[1] + 1, max[2] + 1);
	}

	/** {minChunkX, minChunkZ, maxChunkX, maxChunkZ}, inclusive, of the wall's box. */
	public static int[] chunkBounds(Wall wall) {
		// worldBoundingBox never reads its world, so null is accepted here.
		BoundingBox b = new WallGeometry(wall).worldBoundingBox(null);
		// An arithmetic shift by 4 floors towards negative infinity, so -42 >> 4 = -3, i.e. the
		// chunk holding block -42.
		return new int[] {
				(int) Math.floor(b.getMinX()) >> 4, (int) Math.floor(b.getMinZ()) >> 4,
				(int) Math.floor(b.getMaxX()) >> 4, (int) Math.floor(b.getMaxZ()) >> 4 };
	}
}
