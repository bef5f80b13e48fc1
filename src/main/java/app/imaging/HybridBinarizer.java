package app.imaging;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

/**
 * Local thresholding binarizer: a black point is estimated for every 8x8 block and each block is
 * then thresholded against the average black point of the surrounding 5x5 blocks. Images that are
 * too small for this are handed to the superclass.
 */
public final class HybridBinarizer extends GlobalHistogramBinarizer {

	// This class uses 5x5 blocks to compute local luminance, where each block is 8x8 pixels.
	// So this is the smallest dimension in each axis we can accept.
	private static final int BLOCK_SIZE_POWER = 3;
	/**
	 * BLOCK_SIZE is 8 and the mask keeps the low three bits, so (width & BLOCK_SIZE_MASK) != 0
	 * means width is not a multiple of 8.
	 */
	private static final int BLOCK_SIZE = 1 << BLOCK_SIZE_POWER; // ...0100...00
	private static final int BLOCK_SIZE_MASK = BLOCK_SIZE - 1;   // ...0011...11
	/**
	 * 40 pixels: each axis needs at least five blocks for the 5x5 averaging window in
	 * computeBlocks.
	 */
	private static final int MINIMUM_DIMENSION = BLOCK_SIZE * 5;
	/**
	 * A block whose max minus min luminance is at most this is treated as flat, meaning all light
	 * or all dark.
	 */
	private static final int MIN_DYNAMIC_RANGE = 24;

	private BitMatrix matrix;

	public HybridBinarizer(LuminanceSource source) {
		super(source);
	}

	@Override
	public BitMatrix getBlackMatrix() throws NotFoundException {
		// The result is cached, so later calls return the same matrix without recomputing.
		if (matrix != null) {
			return matrix;
		}
		LuminanceSource source = getLuminanceSource();
		int width = source.getWidth();
		int height = source.getHeight();
		if (width >= MINIMUM_DIMENSION && height >= MINIMUM_DIMENSION) {
			byte[] luminances = source.getMatrix();
			// Round up so a partial edge block still gets its own black point; e.g. width 45 gives
			// 5 full blocks plus 1, so subWidth is 6.
			int subWidth = width >> BLOCK_SIZE_POWER;
			if ((width & BLOCK_SIZE_MASK) != 0) {
				subWidth++;
			}
			int subHeight = height >> BLOCK_SIZE_POWER;
			if ((height & BLOCK_SIZE_MASK) != 0) {
				subHeight++;
			}
			int[][] black = calculateBlackPoints(luminances, subWidth, subHeight, width, height);

			BitMatrix newMatrix = new BitMatrix(width, height);
			computeBlocks(luminances, subWidth, subHeight, width, height, black, newMatrix);
			matrix = newMatrix;
		} else {
			// If the image is too small, fall back to the superclass.
			matrix = super.getBlackMatrix();
		}
		return matrix;
	}

	@Override
	public Binarizer createBinarizer(LuminanceSource source) {
		return new HybridBinarizer(source);
	}

	/**
	 * Calculates a single black point for each 8x8 block.
	 *
	 * @param luminances the buffer to sample from
	 * @param subWidth   the number of blocks in the x dimension
	 * @param subHeight  the number of blocks in the y dimension
	 * @param width      the width of the image data
	 * @param height     the height of the image data
	 * @return the array of black points
	 */
	private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
		int maxYOffset = height - BLOCK_SIZE;
		int maxXOffset = width - BLOCK_SIZE;
		int[][] blackPoints = new int[subHeight][subWidth];
		for (int y = 0; y < subHeight; y++) {
			int yOffset = y << BLOCK_SIZE_POWER;
			// A last block that does not fit is shifted back to end at the image edge and overlaps
			// its neighbour; e.g. height 45 moves block 5 from offset 40 to 37.
			if (yOffset > maxYOffset) {
				yOffset = maxYOffset;
			}
			for (int x = 0; x < subWidth; x++) {
				int xOffset = x << BLOCK_SIZE_POWER;
				if (xOffset > maxXOffset) {
					xOffset = maxXOffset;
				}
				int sum = 0;
				int min = 255;
				int max = 0;
				for (int yy = 0, offset = yOffset * width + xOffset; yy < BLOCK_SIZE; yy++, offset += width) {
					for (int xx = 0; xx < BLOCK_SIZE; xx++) {
						// & 0xFF maps the signed byte to 0..255.
						int pixel = luminances[offset + xx] & 0xFF;
						sum += pixel;
						// still looking for good contrast
						if (pixel < min) {
							min = pixel;
						}
						if (pixel > max) {
							max = pixel;
						}
					}
					// short-circuit min/max tests once dynamic range is met
					if (max - min > MIN_DYNAMIC_RANGE) {
						// finish the rest of the rows quickly
						for (yy++, offset += width; yy < BLOCK_SIZE; yy++, offset += width) {
							for (int xx = 0; xx < BLOCK_SIZE; xx++) {
								sum += luminances[offset + xx] & 0xFF;
							}
						}
					}
				}

				// The default estimate is the average of the values in the block.
				int average = sum >> (BLOCK_SIZE_POWER * 2);
				if (max - min <= MIN_DYNAMIC_RANGE) {
					// If variation within the block is low, assume this is a block with only light or only
					// dark pixels. The default assumption is that the block is light/background, so use
					// half the min for the block.
					average = min / 2;

					// Only blocks with both an upper and a left neighbour consult them, weighted
					// 1, 2 (left) and 1; e.g. neighbours 100, 80 and 120 give (100+160+120)/4 =
					// 95.
					if (y > 0 && x > 0) {
						// Blocks with neighbors compare their min against the previously calculated
						// black points of the neighboring blocks.
						int averageNeighborBlackPoint = (blackPoints[y - 1][x] + (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) / 4;
						if (min < averageNeighborBlackPoint) {
							average = averageNeighborBlackPoint;
						}
					}
				}
				blackPoints[y][x] = average;
			}
		}
		return blackPoints;
	}

	/**
	 * Applies a single threshold to an area, calculated via the given
	 * average, that can be smoothed with surrounding pixels.
	 *
	 * @param luminances the buffer to apply the threshold to
	 * @param subWidth   the number of blocks in the x dimension
	 * @param subHeight  the number of blocks in the y dimension
	 * @param width      the width of the image data
	 * @param height     the height of the image data
	 * @param blackPoints the array of black points
	 * @param target     the target matrix for the binarized block
	 */
	private static void computeBlocks(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix target) {
		int maxYOffset = height - BLOCK_SIZE;
		int maxXOffset = width - BLOCK_SIZE;
		for (int y = 0; y < subHeight; y++) {
			int yOffset = y << BLOCK_SIZE_POWER;
			if (yOffset > maxYOffset) {
				yOffset = maxYOffset;
			}
			// The window centre is clamped to 2..subHeight-3 so rows top-2..top+2 stay inside the
			// array, and edge blocks reuse the nearest interior window.
			int top = clampBlockIndex(y, subHeight - 3);
			for (int x = 0; x < subWidth; x++) {
				int xOffset = x << BLOCK_SIZE_POWER;
				if (xOffset > maxXOffset) {
					xOffset = maxXOffset;
				}
				int left = clampBlockIndex(x, subWidth - 3);
				int sum = 0;
				for (int zx = -2; zx <= 2; zx++) {
					// zx walks the five rows and the five terms walk the columns, so 25 black
					// points are summed.
					int[] blackRow = blackPoints[top + zx];
					sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
				}
				int average = sum / 25;
				fillBlock(luminances, xOffset, yOffset, average, width, target);
			}
		}
	}

	/**
	 * Clamps the block index to prevent out-of-bounds access
	 *
	 * @param index  the index to clamp
	 * @param maxIndex the maximum index to clamp to
	 * @return  the clamped index
	 */
	private static int clampBlockIndex(int index, int maxIndex) {
		// Assumes maxIndex >= 2; callers pass count - 3, which is at least 2 because each axis has
		// at least five blocks.
		if (index < 2) {
			return 2;
		}
		if (index > maxIndex) {
			return maxIndex;
		}
		return index;
	}

	/**
	 * Marks every pixel of the 8x8 block at the given offset whose luminance is at or below the threshold.
	 */
	private static void fillBlock(byte[] luminances, int xOffset, int yOffset, int threshold, int width, BitMatrix target) {
		// offset starts at the block's top-left pixel and advances one image row per y.
		for (int y = 0, offset = yOffset * width + xOffset; y < BLOCK_SIZE; y++, offset += width) {
			for (int x = 0; x < BLOCK_SIZE; x++) {
				// Comparison needs to use <= so that black == 0 pixels are black even if the threshold is 0.
				if ((luminances[offset + x] & 0xFF) <= threshold) {
					target.set(xOffset + x, yOffset + y);
				}
			}
		}
	}

}
