/**
 * Draws a MapData as tiles and maps screen points back to its squares. The constructor loads 28
 * tile images from one resource into tiles. draw fills the background, shifts the sprite by minus
 * the scroll offset, and draws the squares inside the view. It then undoes the shift and lets
 * BitGrid draw on top. Each square's x comes from getStateAt and its y from getGroup, and readCell
 * inverts this by finding the nearest square centre within a radius taken from the kind-2 tile
 * size.
 */
public final class MapRenderer extends BitGrid {
	public MapData model;
	public ImageSource[] tiles = new ImageSource[28];

	public MapRenderer(MapData model) {
		this.model = model;
		SaveReader reader = TextResources.openResource(221211);

		for (int i = 0; i < 28; ++i) {
			this.tiles[i] = TextResources.readImage(reader, 51 + i);
		}

	}

	public final void draw(Sprite2 sprite) {
		this.drawBackground(sprite);
		// The two moveBy calls must stay paired: squares are drawn in map coordinates, and
		// BitGrid's own drawing expects the sprite back at its original offset.
		sprite.moveBy((short) -this.offsetX, (short) -this.offsetY);
		this.drawAll(this.model, sprite);
		sprite.moveBy(this.offsetX, this.offsetY);
		super.draw(sprite);
	}

	private void drawBackground(Sprite2 sprite) {
		sprite.drawRectDefault(this.x, this.y, this.width, this.height, true, 0, 0, 0);
	}

	private void drawAll(MapData map, Sprite2 sprite) {
		int minX = TextResources.viewMinX(sprite);
		int maxX = TextResources.viewMaxX(sprite);
		int minY = TextResources.viewMinY(sprite);
		int maxY = TextResources.viewMaxY(sprite);
		// Passes the vertical view bounds and the index span 2 to size-1 to
		// ActionRouter.packRange. The result carries the first index in its high short and the
		// last in its low short.
		int range = ActionRouter.packRange(map, (short) minY, (short) maxY, (short) 2, (short) (map.getSizeValue() - 1));
		short first = ActionRouter.highShort(range);
		short last = TextResources.lowShort(range);
		// Entries 0 and 1 lie outside that span and are drawn on their own. Entry 1 goes before
		// the range and entry 0 after it, so entry 0 is painted last. Both get the vertical check
		// here because the range did not cover them.
		this.drawIfInRange((short) 1, minX, maxX, minY, maxY, map, sprite);

		for (; first <= last; ++first) {
			this.drawCell(first, minX, maxX, map, sprite);
		}

		this.drawIfInRange((short) 0, minX, maxX, minY, maxY, map, sprite);
	}

	private boolean drawIfInRange(short index, int minX, int maxX, int minY, int maxY, MapData map, Sprite2 sprite) {
		int y = map.getGroup(index);
		if (y <= maxY && y >= minY) {
			return this.drawCell(index, minX, maxX, map, sprite);
		} else {
			return false;
		}
	}

	public final int topLeftCorner() {
		return TextResources.topLeftCorner(this.model);
	}

	public final int topRightCorner() {
		return TextResources.topRightCorner(this.model);
	}

	public final int bottomLeftCorner() {
		return TextResources.bottomLeftCorner(this.model);
	}

	public final int bottomRightCorner() {
		return TextResources.bottomRightCorner(this.model);
	}

	private void drawTile(Sprite2 sprite, int index, short x, short y) {
		ImageSource image = this.tiles[index];
		sprite.paintFrameDefault(image, x, y, (short) 0, (short) 0, image.width, image.height);
	}

	/**
	 * Checks only the horizontal bounds, since callers handle vertical culling. Returns whether
	 * the square was in view.
	 */
	private boolean drawCell(short index, int minX, int maxX, MapData map, Sprite2 sprite) {
		int x = map.getStateAt(index);
		int y = map.getGroup(index);
		if (x <= maxX && x >= minX) {
			int kind = map.getKind(index);
			int tile;
			// Kinds 0 and 1 always use tile 0; others map their state code, with 8 and 7 replaced
			// by the map's best and worst category.
			if (kind != 0 && kind != 1) {
				boolean special = TextResources.isEventField(kind);
				int code = map.getStateCode(index);
				if (code == 8) {
					code = map.getBestCategory();
				} else if (code == 7) {
					code = map.getWorstCategory();
				} else if (special && code == 6) {
					// Event squares with category 6 get a category from
					// TextResources.mapSpecialIndex of the index modulo 6; square 14, for example,
					// passes 2.
					code = TextResources.mapSpecialIndex(index % 6);
				}

				tile = TextResources.categoryTile(code);
				if (special) {
					tile = TextResources.eventTile(tile);
				}
			} else {
				tile = 0;
			}

			int cell = TextResources.tileTopLeft(x, y, kind);
			short screenX = ActionRouter.highShort(cell);
			short screenY = TextResources.lowShort(cell);
			// Tile index 29 is never drawn. Squares set in the BitGrid swap in the highlighted
			// variant of their tile.
			if (tile != 29) {
				if (this.isCellSet(index)) {
					tile = TextResources.highlightTile(tile);
				}

				this.drawTile(sprite, tile, screenX, screenY);
			}

			return true;
		} else {
			return false;
		}
	}

	// Finds the cell closest to the given point within a fixed radius, or -1.
	public final short readCell(int point) {
		MapData map = this.model;
		// The point packs x in its high short and y in its low short. Adding the scroll offset
		// converts it into map coordinates.
		short x = (short) (this.offsetX + ActionRouter.highShort(point));
		short y = (short) (this.offsetY + TextResources.lowShort(point));
		int size = map.getSizeValue();
		int ring = TextResources.tileSize(2);
		// radius is half of TextResources.dimensionOf the kind-2 tile extents, and limit is twice
		// its square. A radius of 10 therefore accepts squared distances up to 200.
		int radius = TextResources.dimensionOf(ActionRouter.highShort(ring), TextResources.lowShort(ring)) >> 1;
		int limit = radius * radius << 1;
		int range = ActionRouter.packRange(this.model, (short) TextResources.rangeStart(x, (short) (y - radius)),
				(short) TextResources.rangeStart(x, (short) (y + radius)), (short) 1, (short) (size - 1));
		int i = ActionRouter.highShort(range);
		short last = TextResources.lowShort(range);
		short nearest = -1;
		// best starts just above limit, so the first square within the limit is taken. Because the
		// test uses <=, a later index wins a tie.
		int best = limit + 1;

		for (; i <= last; ++i) {
			int cell = TextResources.cellCenter(map.getStateAt((short) i), map.getGroup((short) i), 2);
			short cellX = ActionRouter.highShort(cell);
			short cellY = TextResources.lowShort(cell);
			int distance = (y - cellY) * (y - cellY) + (x - cellX) * (x - cellX);
			if (distance <= limit && distance <= best) {
				best = distance;
				nearest = (short) i;
			}
		}

		return nearest;
	}

	public final int cellSize(short index) {
		return TextResources.tileSize(this.model.getKind(index));
	}

	public final int cellPosition(short index) {
		MapData map = this.model;
		return TextResources.tileTopLeft(map.getStateAt(index), map.getGroup(index), map.getKind(index));
	}

	public final int cellCenter(short index) {
		MapData map = this.model;
		return TextResources.cellCenter(map.getStateAt(index), map.getGroup(index), map.getKind(index));
	}

	public final int middlePoint() {
		MapData map = this.model;
		int cell = TextResources.cellCenter(map.getStateAt((short) 1), map.getGroup((short) 1), 1);
		return TextResources.pack((short) (ActionRouter.highShort(cell) + 287), (short) (TextResources.lowShort(cell) - 560));
	}
}
