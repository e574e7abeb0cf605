package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Route routing, display and navigation
public final class RouteNavigator {
	MapView map;  // parent map for coordinate access and map state

	private App config;        // app object passed along with the route request
	RouteStep[] segments;      // parsed route segments array
	public boolean routeReady;  // true = route loaded and ready to display
	private boolean requestPending;  // true = route fetch in progress

	// Route endpoints
	private double[] startPoint;  // converted coords of start point, sent in the request
	private double[] endPoint;    // converted coords of end point, sent in the request
	private long[] startCoords;   // tile coords of start point
	private long[] endCoords;     // tile coords of end point
	int[] startScreen;            // screen position of start marker
	int[] endScreen;              // screen position of end marker
	private boolean hasStart;     // true if user set a start point
	private boolean hasEnd;       // true if user set an end point

	// Start/end marker images
	Image startIcon;     // 'A' / 'B' marker icon
	Image pointIcon;     // generic route point icon
	int iconHalfWidth;   // half of startIcon width for centering
	int iconHeight;      // full startIcon height for bottom-anchoring

	// Navigation buttons
	Tooltip backButton;     // 'Back' maneuver button
	Tooltip forwardButton;  // 'Forward' maneuver button

	// Rendering
	int currentIndex;    // current maneuver index (-1 = start, segmentCount - 1 = end)
	int segmentCount;    // total number of route segments

	// Navigation UI state
	boolean infoVisible;  // true = route info popup is shown
	MapObject infoPanel;  // route info/hint popup panel

	boolean guidanceValid;  // true if last hint text is a valid maneuver description

	// Route length
	private String lengthText;  // formatted route length string
	private String lengthUnit;  // unit suffix (' м' or ' км')

	public static boolean jamsEnabled;  // whether traffic jams are taken into account in route requests

	// Constructor. Loads the marker images for start/end and route points.
	//
	// Params: map  Owning Map (for coord access and map state)
	RouteNavigator(MapView map) {
		lengthText = "";
		currentIndex = -1;
		infoPanel = new MapObject();

		this.map = map;
		this.config = App.instance;
		try {
			// Load start/end marker icons from resources
			startIcon = Image.createImage("/route_ab.png");
			pointIcon = Image.createImage("/point_route.png");
			iconHalfWidth = startIcon.getWidth() >> 1;
			iconHeight = startIcon.getHeight();
		} catch (Exception e) {
		}
		backButton = new Tooltip(this, "Назад", true);
		forwardButton = new Tooltip(this, "Вперед", false);
	}

	// Set route start point
	//
	// Params: px  Tile X coordinate of start point
	//		 py  Tile Y coordinate of start point
	// Return:  true if both endpoints set and route request sent
	public final boolean setStart(long px, long py) {
		routeReady = false;
		startCoords = new long[2];
		startCoords[0] = px;
		startCoords[1] = py;
		startPoint = new double[2];
		try {
			Range point;
			(point = new Range()).start = startCoords[0];
			point.end = startCoords[1];
			double[] output;
			startPoint[0] = (output = map.projection.toLatLon(point))[0];
			startPoint[1] = output[1];
		} catch (Exception e) {
			return false;
		}
		hasStart = true;
		boolean requestQueued = false;
		if (hasEnd) {
			requestPending = true;
			requestRouteFromServer();
			App.instance.showScreen(1);
			requestQueued = true;
		}
		updateScreenCoords();
		return requestQueued;
	}

	// Use current map center as route start point
	//
	// Return:  true if route request was sent (both endpoints set)
	public final boolean useCurrentAsStart() {
		Range point;
		return setStart((point = map.getCenterPoint()).start, point.end);
	}

	// Clear end point and set route start at current position
	//
	// Return:  true if route request was sent (both endpoints set)
	public final boolean useCurrentAsEnd() {
		hasEnd = false;
		return useCurrentAsStart();
	}

	// Set route end point at current map center
	//
	// Return:  true if route request was sent (both endpoints set)
	public final boolean setEndAtCurrent() {
		Range point;
		return setEnd((point = map.getCenterPoint()).start, point.end);
	}

	// Set route end point by tile coordinates
	//
	// Params: px  Tile X coordinate of end point
	//		 py  Tile Y coordinate of end point
	// Return:  true if both endpoints set and route request sent
	public final boolean setEnd(long px, long py) {
		routeReady = false;
		endCoords = new long[2];
		endCoords[0] = px;
		endCoords[1] = py;
		endPoint = new double[2];
		try {
			Range point;
			(point = new Range()).start = endCoords[0];
			point.end = endCoords[1];
			double[] output;
			endPoint[0] = (output = map.projection.toLatLon(point))[0];
			endPoint[1] = output[1];
		} catch (Exception e) {
			return false;
		}
		hasEnd = true;
		boolean requestQueued = false;
		if (hasStart) {
			requestPending = true;
			requestRouteFromServer();
			App.instance.showScreen(1);
			requestQueued = true;
		}
		updateScreenCoords();
		return requestQueued;
	}

	// Send route request to server.
	public final void requestRoute() {
		routeReady = false;
		requestPending = true;
		requestRouteFromServer();
	}

	// Extra vertical offset for the hint while the forward button is shown.
	public final int getHintOffset() {
		if (!(routeReady && infoVisible && forwardButton != null && forwardButton.visible) || currentIndex == segmentCount - 1) {
			return 0;
		}
		return forwardButton.balloonHeight + (App.screenWidth >> 5) + 2;
	}

	// Calculate little endian int.
	//
	// Params: stream Data input stream
	// Return:  four bytes value
	private static int readLittleEndianInt(DataInputStream stream) throws IOException {
		int readInt;
		// Reassembles a 32-bit value read big-endian back into little-endian byte order: bytes 01
		// 02 03 04 read as 0x01020304 come back as 0x04030201.
		return ((readInt = stream.readInt()) & 255) << 24 | ((readInt >> 8) & 255) << 16 | ((readInt >> 16) & 255) << 8 | readInt >>> 24;
	}
				
	// Calculate little endian short.
	//
	// Params: stream Data input stream
	// Return:  two bytes value
	private static short readLittleEndianShort(DataInputStream stream) throws IOException {
		short readShort;
		// Swaps the two bytes: bytes 34 12 read as 0x3412 come back as 0x1234, sign-extended by
		// the cast.
		return (short) (((readShort = stream.readShort()) & 255) << 8 | (readShort >> 8) & 255);
	}

	// Parse binary route response into maneuver segments
	//
	// Params: data  Binary response from server
	// Return:  true if parsing succeeded
	public final boolean parseRoute(byte[] data) {
		DataInputStream stream;
		stream = null;
		Vector steps = new Vector();
		boolean failed = false;
		try {
			stream = new DataInputStream(new ByteArrayInputStream(data));
			// Header layout is five little-endian ints; only the second (header size) and fourth
			// (route length) are used.
			readLittleEndianInt(stream);
			int headerSize = readLittleEndianInt(stream);
			readLittleEndianInt(stream);
			int length = readLittleEndianInt(stream);
			readLittleEndianInt(stream);

			// The header size counts the 20 bytes already read, so only the remainder is skipped.
			for (int i = 0; i < headerSize - 20; ++i) {
				stream.readByte();
			}

			Vector partialX = new Vector();
			Vector partialY = new Vector();
			RouteStep pendingStep = null;
			boolean reachedEnd = false;
			boolean firstBlock = true;

			while (true) {
				Vector allX = new Vector();
				Vector allY = new Vector();
				RouteStep step = new RouteStep();
				// A zero leading short ends the maneuver list; the final step gets type 1 and
				// carries no blocks of its own.
				if (readLittleEndianShort(stream) == 0) {
					// End-of-route marker
					reachedEnd = true;
					step.type = 1;
				} else {
					step.type = readLittleEndianShort(stream);
					int textSize = readLittleEndianInt(stream);
					if (textSize > 0) {
						byte[] textBytes = new byte[textSize];
						stream.readFully(textBytes);
						step.text = ResponseParser.decodeCp1251(textBytes);
					}

					// Pads the text to a 4-byte boundary: textSize 5 gives padding 0 and skips 3
					// bytes, reaching 8. A size that is already a multiple of 4 still skips 4
					// bytes, since padding is then 3 and 3 - 3 is 0 only when textSize % 4 is 0...
					// so textSize 4 gives padding 3 and skips 0.
					int padding = (textSize + 3) % 4;
					for (int i = 0; i < 3 - padding; ++i) {
						stream.readByte();
					}

					boolean hasBlocks = true;
					while (hasBlocks) {
						// A zero flag marks this as the last block, but the block itself is still
						// read below.
						if (readLittleEndianShort(stream) == 0) {
							hasBlocks = false;
						}

						short blockType = readLittleEndianShort(stream);
						short pointCount = readLittleEndianShort(stream);
						readLittleEndianShort(stream);
						readLittleEndianInt(stream);
						readLittleEndianInt(stream);

						float baseX = Float.intBitsToFloat(readLittleEndianInt(stream));
						float baseY = Float.intBitsToFloat(readLittleEndianInt(stream));

						// Block payload is read and discarded; points follow after its padding.
						int blockDataSize = readLittleEndianInt(stream);
						byte[] blockData;
						if (blockDataSize > 0) {
							blockData = new byte[blockDataSize];
							stream.readFully(blockData);
						}

						// Same 4-byte alignment rule as the text padding above.
						int skip = (blockDataSize + 3) % 4;
						for (int i = 0; i < 3 - skip; ++i) {
							stream.readByte();
						}

						if (blockType == 1) {
							for (int i = 0; i < pointCount; ++i) {
								allX.addElement(new Float(Float.intBitsToFloat(readLittleEndianInt(stream))));
								allY.addElement(new Float(Float.intBitsToFloat(readLittleEndianInt(stream))));
							}
						} else if (blockType == 3) {
							// Points stored as short offsets from the block base point
							for (int i = 0; i < pointCount; ++i) {
								// Offsets are scaled down by 100000, so a short of 250 moves the
								// point by 0.0025 from the base.
								allX.addElement(new Float(baseX + readLittleEndianShort(stream) / 100000.0F));
								allY.addElement(new Float(baseY + readLittleEndianShort(stream) / 100000.0F));
							}
						}
					}
				}

				// Points are buffered and attached one step late: a step's polyline is the
				// geometry read until the next non-8 step. Type 8 steps only add their points to
				// the pending polyline. At the end, the pending step, if any, takes the remaining
				// points.
				if (!firstBlock && (step.type != 8 || reachedEnd && pendingStep != null)) {
					// Finish a maneuver: attach the polyline collected so far
					if (reachedEnd && pendingStep != null) {
						step = pendingStep;
					}

					// Total is summed first so the tile arrays are sized once for all merged
					// blocks.
					int totalPoints = 0;
					for (int i = 0; i < partialX.size(); ++i) {
						totalPoints += ((Vector) partialX.elementAt(i)).size();
					}

					step.xs = new int[totalPoints];
					step.ys = new int[totalPoints];
					int globalIndex = 0;

					for (int i = 0; i < partialX.size(); ++i) {
						Vector mergedX = (Vector) partialX.elementAt(i);
						Vector mergedY = (Vector) partialY.elementAt(i);

						for (int k = 0; k < mergedX.size(); ++k) {
							float x = ((Float) mergedX.elementAt(k)).floatValue();
							float y = ((Float) mergedY.elementAt(k)).floatValue();
							int idx = globalIndex + k;
							Range point = map.projection.toScreen(x, y);
							step.xs[idx] = (int) point.start;
							step.ys[idx] = (int) point.end;
						}

						globalIndex += mergedX.size();
					}

					steps.addElement(step);
					// The current step's points start the next polyline; the step itself becomes
					// pending only via the branch below, so here pendingStep is cleared.
					if (!reachedEnd) {
						partialX = new Vector();
						partialY = new Vector();
						pendingStep = null;
						partialX.addElement(allX);
						partialY.addElement(allY);
						firstBlock = false;
						continue;
					}
				} else if (!reachedEnd) {
					pendingStep = step;
					partialX.addElement(allX);
					partialY.addElement(allY);
					firstBlock = false;
					continue;
				}

				// Length is in metres; -1 means unknown and leaves the previous text. Examples:
				// 347 shows "340 м", 7 shows "7 м", 4567 shows "4.56 км", 45678 shows "45.6 км",
				// 456789 shows "456 км".
				if (length != -1) {
					if (length < 1000) {
						if (length > 10) {
							lengthText = String.valueOf(length / 10 * 10);
						} else {
							lengthText = String.valueOf(length);
						}
						lengthUnit = " м";
					} else {
						if (length < 10000) {
							lengthText = String.valueOf(length / 10 / 100.0F);
						} else if (length < 100000) {
							lengthText = String.valueOf(length / 100 / 10.0F);
						} else {
							lengthText = String.valueOf(length / 1000);
						}
						lengthUnit = " км";
					}
				}
				segments = new RouteStep[steps.size()];
				steps.copyInto(segments);
				segmentCount = segments.length;
				// A route without maneuvers has nothing to show.
				failed = segmentCount == 0;
				break;
			}
		} catch (OutOfMemoryError e) {
			failed = true;
		} catch (Exception e) {
			failed = true;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}

		// Runs on success and failure alike, so the endpoints and buttons are always reset on a
		// bad response.
		this.onRouteLoaded(failed);
		this.showRouteInfo(false);
		if (!failed) {
			return true;
		}

		return false;
	}

	public final void onRouteLoaded(boolean failed) {
		if (failed) {
			hasStart = false;
			hasEnd = false;
			startScreen = null;
			endScreen = null;
			backButton.visible = false;
			forwardButton.visible = false;
		} else {
			// Center map on first maneuver point
			map.setPositionIfChanged(segments[0].xs[0], segments[0].ys[0]);
			currentIndex = -1;
			updateHint();
		}
		requestPending = false;
		App.getInstance().repaint();
		// Set after the hint is built, so updateHint's call to updateInfoPosition does nothing on
		// this first pass.
		routeReady = !failed;
		infoVisible = !failed;  // auto-show info panel if route is valid
	}

	// Convert start/end tile coords to current screen positions.
	public final void updateScreenCoords() {
		if (hasStart) {
			startScreen = toScreen(startCoords);
		}
		if (hasEnd) {
			endScreen = toScreen(endCoords);
			backButton.visible = true;
			forwardButton.visible = true;
			map.updateScaleBarPosition();
		}
	}

	// Build hint text for current maneuver and update info panel
	private void updateHint() {
		updateInfoPosition();

		StringBuffer hint = new StringBuffer();
		guidanceValid = true;
		// Index -1 is the route start and segmentCount - 1 the end; both show the length instead
		// of a maneuver.
		if (currentIndex == -1 || currentIndex == segmentCount - 1) {
			if (currentIndex == -1)
				hint.append("Начало маршрута:");
			else
				hint.append("Конец маршрута:");
			if (!lengthText.equals(""))
				hint.append("\nдлина маршрута ").append(lengthText).append(lengthUnit);
		} else {
			int type = segments[currentIndex].type;
			String text = null;
			// Types 0 and 8 never use street text.
			if (type != 0 && type != 8 && segments[currentIndex].text != null)
				text = segments[currentIndex].text.trim();
			switch (type) {
			case 1:
			case 101:
				hint.append("прямо, ");
				if (segments[currentIndex].text != null)
					hint.append(text);
				break;
			case 2:
			case 102:
				hint.append("направо, ");
				break;
			case 3:
			case 103:
				hint.append("налево, ");
				break;
			case 4:
			case 104:
				hint.append("круто направо, ");
				break;
			case 5:
			case 105:
				hint.append("круто налево, ");
				break;
			case 6:
			case 106:
				hint.append("правее, ");
				break;
			case 7:
			case 107:
				hint.append("левее, ");
				break;
			case 9:
			case 109:
				hint.append("разворот, ");
				if (segments[currentIndex].text != null)
					hint.append(text);
				break;
			default:
				guidanceValid = false;
				PopupManager.hidePopup();
				break;
			}
			// Types above 100 are the same maneuvers as a ramp exit; subtracting 100 lets the
			// shared text rule below apply.
			if (type > 100) {
				type -= 100;
				hint.append("съезд, ");
			}
			if (type >= 2 && type <= 7 && text != null)
				hint.append(text);
		}
		infoPanel.label = hint.toString();
	}

	// Move info panel to current maneuver position
	public final void updateInfoPosition() {
		if (!routeReady)
			return;
		int lastPointIndex;
		int mapManeuverIndex;
		if (currentIndex == -1) {
			lastPointIndex = 0;
			mapManeuverIndex = 0;
		} else {
			// The panel points at the last point of the maneuver's polyline, where the turn
			// happens.
			lastPointIndex = segments[currentIndex].xs.length - 1;
			mapManeuverIndex = currentIndex;
		}
		Range offset = map.getViewOrigin();
		int zoomLevel = map.getZoom();
		// Tile coordinates are shifted right by the zoom to get map pixels, then made relative to
		// the view origin.
		int screenX = (segments[mapManeuverIndex].xs[lastPointIndex] >> zoomLevel) - (int) offset.start + (-4);
		int screenY = (segments[mapManeuverIndex].ys[lastPointIndex] >> zoomLevel) - (int) offset.end + (-4);
		infoPanel.screenX = screenX - 4;
		infoPanel.screenY = screenY - 4;
		infoPanel.kind = -1;
		MapLayers.touchOffsetX = screenX + 4;
		MapLayers.touchOffsetY = screenY + 4;
	}

	// Convert tile coords to screen-space position
	//
	// Params: coords  Tile coordinate pair
	// Return:  Array of (x, y) screen coordinates
	private int[] toScreen(long[] coords) {
		Range offset = map.getViewOrigin();
		int px = (int) offset.start;
		int py = (int) offset.end;
		int zoom = map.getZoom();
		int[] screen;
		(screen = new int[2])[0] = (int) ((coords[0] >> zoom) - px - (iconHalfWidth >> 1));
		screen[1] = (int) ((coords[1] >> zoom) - py - iconHeight);
		return screen;
	}

	// Check whether screen position is within viewport (with icon margin)
	//
	// Params: screenPos  Screen position pair [x, y]
	// Return:  true if position is visible on screen
	final boolean isOnScreen(int[] screenPos) {
		// The margin lets a marker partly off the left or top edge still count as visible.
		return screenPos[0] > -iconHalfWidth && screenPos[0] < App.screenWidth && screenPos[1] > -iconHeight && screenPos[1] < App.screenHeight;
	}

	// Check if a route request is in progress
	//
	// Return:  true if request is pending
	public final boolean isRequestPending() {
		return requestPending;
	}

	// Advance to next maneuver step and center map on it
	public final void nextStep() {
		if (!routeReady || currentIndex >= segmentCount - 1) {
			return;
		}
		currentIndex++;
		int pointIdx = segments[currentIndex].xs.length - 1;
		map.setPositionIfChanged(segments[currentIndex].xs[pointIdx], segments[currentIndex].ys[pointIdx]);
		updateHint();
		showRouteInfo(false);
	}

	// Go back to previous maneuver step and center map on it
	public final void previousStep() {
		if (!routeReady || currentIndex <= -1) {
			return;
		}
		currentIndex--;
		if (currentIndex > -1) {
			int pointIdx = segments[currentIndex].xs.length - 1;
			map.setPositionIfChanged(segments[currentIndex].xs[pointIdx], segments[currentIndex].ys[pointIdx]);
		} else {
			map.setPositionIfChanged(segments[0].xs[0], segments[0].ys[0]);
		}
		updateHint();
		showRouteInfo(false);
	}

	// Auto-select maneuver nearest to current view center
	public final void selectNearestStep() {
		if (!routeReady) {
			return;
		}
		Range offset = map.getViewOrigin();
		int centerX = (int) offset.start + (App.screenWidth >> 1);
		int centerY = (int) offset.end + (App.screenHeight >> 1);
		int zoom = map.getZoom();

		// Check start point distance
		int startX = (segments[0].xs[0] >> zoom) - centerX;
		int startY = (segments[0].ys[0] >> zoom) - centerY;
		int startDist;
		if ((startDist = Geometry.distance(0, 0, startX, startY)) == -1) {
			startDist = Integer.MAX_VALUE;
		}
		// The start point (-1) stays selected unless a maneuver is nearer.
		currentIndex = -1;

		// Check each maneuver's last point distance, pick nearest
		for (int i = 0; i < segments.length; i++) {
			int lastPt = segments[i].xs.length - 1;
			int mx = (segments[i].xs[lastPt] >> zoom) - centerX;
			int my = (segments[i].ys[lastPt] >> zoom) - centerY;
			int dist;
			if ((dist = Geometry.distance(0, 0, mx, my)) == -1) {
				dist = Integer.MAX_VALUE;
			}
			// Strict less-than keeps the earliest of equally near maneuvers.
			if (dist < startDist) {
				startDist = dist;
				currentIndex = i;
			}
		}

		updateHint();
		if (currentIndex > -1) {
			int pointIdx = segments[currentIndex].xs.length - 1;
			map.setPositionIfChanged(segments[currentIndex].xs[pointIdx], segments[currentIndex].ys[pointIdx]);
		} else {
			map.setPositionIfChanged(segments[0].xs[0], segments[0].ys[0]);
		}
		guidanceValid = true;
		showRouteInfo(false);
	}

	// Hide the hint popup and schedule event 23 in 5s
	public final void stopNavigation() {
		guidanceValid = false;
		PopupManager.hidePopup();
		map.updateScaleBarPosition();
		EventScheduler.getInstance().scheduleOnce((byte) 23, 5000);
	}

	// show route info panel and optionally schedule auto-hide.
	//
	// Params: autoHide  true to schedule auto-hide after 5s, false to cancel
	public final void showRouteInfo(boolean autoHide) {
		infoVisible = true;
		map.updateScaleBarPosition();
		if (autoHide) {
			EventScheduler.getInstance().scheduleOnce((byte) 23, 5000);
		} else {
			EventScheduler.getInstance().cancel((byte) 23);
		}
	}

	// Check if actively navigating (route ready and info visible)
	//
	// Return:  true if route is ready and info panel is shown
	public final boolean isNavigating() {
		return routeReady && infoVisible;
	}

	// Build and send route builder request to server
	private void requestRouteFromServer() {
		NetworkClient server = NetworkClient.getInstance();
		App config = this.config;
		double sx = startPoint[0];
		double sy = startPoint[1];
		double ex = endPoint[0];
		double ey = endPoint[1];
		// Event 24 fires after 20s unless cancelled elsewhere.
		EventScheduler.getInstance().scheduleOnce((byte) 24, 20000);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(RequestBuilder.baseUrl);
		buffer.append("/route_builder/?binary=1");
		buffer.append("&point1=");
		buffer.append(MapView.formatCoordinate(sx)).append(",").append(MapView.formatCoordinate(sy));
		buffer.append("&point2=");
		buffer.append(MapView.formatCoordinate(ex)).append(",").append(MapView.formatCoordinate(ey));
		buffer.append("&jams=");
		buffer.append(jamsEnabled ? 1 : 0);
		buffer.append("&buildmode=");
		buffer.append(App.buildMode);
		buffer.append("&preversion=");
		buffer.append(App.preVersion);
		buffer.append("&uuid=");
		buffer.append(App.uuid);
		server.send(new PrioritizedItem((byte) 19, config, buffer.toString(), "Поиск маршрута", 15));
	}

	// Draw a 5-pixel-wide line by drawing 5 parallel lines along the perpendicular axis.
	//
	// Params: g   Graphics context
	//		 x1  Start X
	//		 y1  Start Y
	//		 x2  End X
	//		 y2  End Y
	static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
		int sx1 = x1;
		int sy1 = y1;
		int sx2 = x2;
		int sy2 = y2;

		if (x1 > x2) {
			// Flip X endpoints so sx1 <= sx2
			sx1 = x2;
			sx2 = x1;
		}

		if (y1 > y2) {
			// Flip Y endpoints so sy1 <= sy2
			sy1 = y2;
			sy2 = y1;
		}

		// Bounding box is normalised first so the visibility test works for any direction.
		if (Geometry.intersects(0, 0, App.screenWidth, App.screenHeight, sx1, sy1, sx2, sy2)) {
			// Thickens across the minor axis so the line keeps a 5-pixel width; offsets run from
			// -2 to 2.
			if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
				// Line is more horizontal, thicken along vertical axis
				for (int i = -2; i < 3; ++i) {
					g.drawLine(x1, y1 + i, x2, y2 + i);
				}
			} else {
				// Line is more vertical, thicken along horizontal axis
				for (int i = -2; i < 3; ++i) {
					g.drawLine(x1 + i, y1, x2 + i, y2);
				}
			}
		}
	}
}
