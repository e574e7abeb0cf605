/*
 * Turns server response bytes into model objects. Each public parser builds a parser with
 * createParser and returns null if that fails, then walks tags with nextTag; for nested content it
 * calls parseUntil with the enclosing tag name until that returns null. Values come from tag
 * attributes by name and from element text via readStringOrNull. parseStartup and parseMaps also
 * write static state held elsewhere (action log state and the default map id). Except in
 * parseRedirect, any exception makes the method return null and drops everything built so far.
 */
package unnamed;

import java.util.Vector;

public final class ResponseParser extends BaseParser {

	/**
	 * Looks only at the first tag: if it is url its text becomes banner, otherwise the AppInfo
	 * comes back with nothing set here. Nothing is caught in this method.
	 */
	public static AppInfo parseRedirect(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = createParser(data)) == null) {
			return null;
		}
		if ("url".equals(nextTag(attrs))) {
			appInfo.banner = readStringOrNull(attrs);
		}
		return appInfo;
	}

	public static AppInfo parseBanner(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = createParser(data)) == null) {
			return null;
		}
		try {
			String key = nextTag(attrs);
			while (key != null) {
				if (key.compareTo("banner") == 0) {
					// Attribute names are matched exactly and unknown ones are ignored; numeric
					// ones go through Integer.parseInt, so a non-numeric banner_timeout or
					// user_inactive sends control to the catch and the whole result becomes null.
					for (int size = attrs.attributeCount, i = 0; i < size; ++i) {
						final String k = attrs.getAttributeName(i);
						if (k.equals("url_text")) {
							appInfo.urlText = attrs.getAttributeValue(i);
						} else if (k.equals("call_warning")) {
							appInfo.callWarning = attrs.getAttributeValue(i);
						} else if (k.equals("action_url")) {
							appInfo.actionUrl = attrs.getAttributeValue(i);
						} else if (k.equals("action_phone")) {
							appInfo.actionPhone = attrs.getAttributeValue(i);
						} else if (k.equals("call_counter")) {
							appInfo.callCounter = attrs.getAttributeValue(i);
						} else if (k.equals("timeout")) {
							Integer.parseInt(attrs.getAttributeValue(i));
						} else if (k.equals("banner_timeout")) {
							appInfo.bannerTimeout = Integer.parseInt(attrs.getAttributeValue(i));
						} else if (k.equals("user_inactive")) {
							appInfo.userInactive = Integer.parseInt(attrs.getAttributeValue(i));
						}
					}
					// Banner text is read only when the action URL or the action phone is
					// non-empty; when both are empty, banner keeps the value AppInfo starts with.
					if (!appInfo.actionUrl.equals("") || !appInfo.actionPhone.equals("")) {
						appInfo.banner = readStringOrNull(attrs);
					}
				}
				key = nextTag(attrs);
			}
			return appInfo;
		} catch (final Exception ex) {
			return null;
		}
	}

	public static AppInfo parseStartup(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = createParser(data)) == null) {
			return null;
		}
		try {
			String key = nextTag(attrs);
			while (key != null) {
				// Only children of a startup element are examined; any other tag name falls
				// straight through to the next nextTag call.
				if (key.compareTo("startup") == 0) {
					String val = parseUntil(key, attrs);
					while (val != null) {
						if (val.compareTo("wap_warning") == 0) {
							readStringOrNull(attrs);
						} else if (val.compareTo("app") == 0) {
							// Versions are kept as raw strings; the element text after the
							// attributes goes to appData.
							for (int size = attrs.attributeCount, i = 0; i < size; ++i) {
								if (attrs.getAttributeName(i).compareTo("cur_app_version") == 0) {
									appInfo.currentVersion = attrs.getAttributeValue(i);
								} else if (attrs.getAttributeName(i).compareTo("min_app_version") == 0) {
									appInfo.minVersion = attrs.getAttributeValue(i);
								}
							}
							appInfo.appData = readStringOrNull(attrs);
						} else if (val.compareTo("ui_actions_log") == 0) {
							final int size = attrs.attributeCount;
							// Values of every events attribute are concatenated in attribute
							// order, so events a followed by events b gives ab.
							final StringBuffer events = new StringBuffer();
							for (int i = 0; i < size; ++i) {
								if (attrs.getAttributeName(i).compareTo("events") == 0) {
									events.append(attrs.getAttributeValue(i));
								}
							}
							// ActionLogState.state works as a small state machine. At 0 it is set
							// from the element text, parsed as a byte. If that value is 1, the log
							// is created in the same pass, the events are recorded and the state
							// moves to 2, so later responses neither re-read the text nor recreate
							// the log. A text of 1 therefore goes 0, 1, 2 in one call. These
							// static writes remain even if a later element makes the method return
							// null.
							if (ActionLogState.state == 0) {
								ActionLogState.state =
										Byte.parseByte(readStringOrNull(attrs));
							}
							if (ActionLogState.state == 1) {
								App.statusPanel.actionLog = ActionLogState.create();
								App.statusPanel.actionLog.record(events.toString());
								ActionLogState.state = 2;
							}
						} else if (val.compareTo("changelog") == 0) {
							appInfo.changelog = readStringOrNull(attrs);
						} else if (val.compareTo("hellostr") == 0) {
							if (attrs.attributeCount > 0) {
								Integer.parseInt(attrs.getAttributeValue(0));
							}
							readStringOrNull(attrs);
						} else if (val.compareTo("maps_updated") == 0) {
							// maps_updated must be numeric text; a parse failure discards the
							// whole startup result.
							appInfo.mapsUpdated = Long.parseLong(readStringOrNull(attrs));
						} else if (val.compareTo("uuid") == 0) {
							appInfo.uuid = readStringOrNull(attrs);
						} else if (val.compareTo("news") == 0) {
							for (int size = attrs.attributeCount, i = 0; i < size; ++i) {
								final String k = attrs.getAttributeName(i);
								if (k.equals("id")) {
									appInfo.newsId = Integer.parseInt(attrs.getAttributeValue(i));
								} else if (k.equals("url")) {
									appInfo.newsUrl = attrs.getAttributeValue(i);
								}
							}
							appInfo.newsText = readStringOrNull(attrs);
						} else if (val.compareTo("banner") == 0) {
							// Same attribute handling as parseBanner, except that an attribute
							// named action is skipped explicitly.
							for (int size = attrs.attributeCount, i = 0; i < size; ++i) {
								final String k = attrs.getAttributeName(i);
								if (k.equals("action")) {
									continue;
								}
								if (k.equals("url_text")) {
									appInfo.urlText = attrs.getAttributeValue(i);
								} else if (k.equals("call_warning")) {
									appInfo.callWarning = attrs.getAttributeValue(i);
								} else if (k.equals("action_url")) {
									appInfo.actionUrl = attrs.getAttributeValue(i);
								} else if (k.equals("call_counter")) {
									appInfo.callCounter = attrs.getAttributeValue(i);
								} else if (k.equals("action_phone")) {
									appInfo.actionPhone = attrs.getAttributeValue(i);
								} else if (k.equals("timeout")) {
									Integer.parseInt(attrs.getAttributeValue(i));
								} else if (k.equals("banner_timeout")) {
									appInfo.bannerTimeout = Integer.parseInt(attrs.getAttributeValue(i));
								} else if (k.equals("user_inactive")) {
									appInfo.userInactive = Integer.parseInt(attrs.getAttributeValue(i));
								}
							}
							// appInfo is shared across the loop, so URL or phone values set by an
							// earlier banner element also count in this check.
							if (!appInfo.actionUrl.equals("") || !appInfo.actionPhone.equals("")) {
								appInfo.banner = readStringOrNull(attrs);
							}
						}
						val = parseUntil(key, attrs);
					}
				}
				key = nextTag(attrs);
			}
			return appInfo;
		} catch (final Exception ex) {
			return null;
		}
	}

	public static StringPair parseStatistics(byte[] data) {
		// first receives the level text and second the icon text; either keeps its StringPair
		// default when its element is missing.
		final StringPair stat = new StringPair();
		ResponseAttributes attrs;
		if ((attrs = createParser(data)) == null) {
			return null;
		}
		try {
			String key = nextTag(attrs);
			while (key != null) {
				if (key.compareTo("jam_statistics") == 0) {
					String val = parseUntil(key, attrs);
					while (val != null) {
						if (val.compareTo("total_length") == 0) {
							Integer.parseInt(readStringOrNull(attrs));
						} else if (val.compareTo("level") == 0) {
							stat.first = readStringOrNull(attrs);
						} else if (val.compareTo("icon") == 0) {
							stat.second = readStringOrNull(attrs);
						}
						val = parseUntil(key, attrs);
					}
				}
				key = nextTag(attrs);
			}
			return stat;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Returns one NavState per non-hidden map element, in document order, or null on any parse
	 * failure.
	 */
	public static Vector parseMaps(final byte[] b) {
		final Vector result = new Vector();
		ResponseAttributes atr;
		if ((atr = createParser(b)) == null) {
			return null;
		}
		try {
			String key = nextTag(atr);
			while (key != null) {
				if (key.compareTo("maps") == 0) {
					String k = parseUntil(key, atr);
					while (k != null) {
						if (k.compareTo("default_map") == 0) {
							// default_map writes a static field directly, and that write remains
							// even if a later map fails and null is returned.
							MapView.defaultMapId = Integer.parseInt(readStringOrNull(atr));
						} else if (k.compareTo("map") == 0) {
							final NavState cm = new NavState();
							// layerMask starts empty and gains one bit per layer id seen below.
							cm.layerMask = 0;
							SortableItem o = null;
							// Size and start attributes are read from the map tag itself before
							// its children, so sizeX and sizeY are already set when zoom
							// dimensions are derived further down.
							for (int i = 0; i < atr.attributeCount; ++i) {
								if (atr.getAttributeName(i).compareTo("size_x") == 0) {
									cm.sizeX = Long.parseLong(atr.getAttributeValue(i));
								} else if (atr.getAttributeName(i).compareTo("size_y") == 0) {
									cm.sizeY = Long.parseLong(atr.getAttributeValue(i));
								} else if (atr.getAttributeName(i).compareTo("start_x") == 0) {
									cm.startX = Long.parseLong(atr.getAttributeValue(i));
								} else if (atr.getAttributeName(i).compareTo("start_y") == 0) {
									cm.startY = Long.parseLong(atr.getAttributeValue(i));
								}
							}
							String itemKey = parseUntil(k, atr);
							boolean skip = false;
							// A hidden map is still parsed to its end; skip only decides
							// afterwards whether cm is added. The hidden value must be numeric.
							while (itemKey != null) {
								if (itemKey.compareTo("hidden") == 0) {
									if (Integer.parseInt(readStringOrNull(atr)) == 1) {
										skip = true;
									}
								} else if (itemKey.compareTo("title") == 0) {
									cm.title = readStringOrNull(atr);
								} else if (itemKey.compareTo("server") == 0) {
									cm.server = readStringOrNull(atr);
									// Only one trailing slash is removed. The http scheme is then
									// prepended when the text does not already start with it, so
									// host/ becomes host with that scheme in front.
									if (cm.server.endsWith("/")) {
										cm.server =
												cm.server.substring(0, cm.server.length() - 1);
									}
									if (!cm.server.startsWith("http://")) {
										cm.server = "http://" + cm.server;
									}
								} else if (itemKey.compareTo("nosemaphore") == 0) {
									cm.noSemaphore = Integer.parseInt(readStringOrNull(atr)) == 1;
								} else if (itemKey.compareTo("calibration") == 0) {
									// Up to three calibration points; further points are ignored.
									String c = parseUntil(itemKey, atr);
									// ix counts points within this calibration element only; a
									// second calibration element starts again at the first slot.
									int ix = 0;
									while (c != null) {
										if (c.compareTo("point") == 0) {
											o = null;
											long x = 0L;
											long y = 0L;
											double lati = 0.0;
											double longi = 0.0;
											// A malformed coordinate is swallowed per attribute
											// and leaves that value at 0 instead of aborting the
											// map. x and y go through int parsing, so they must
											// fit in an int even though they are stored as long.
											for (int j = 0; j < atr.attributeCount; ++j) {
												try {
													if (atr.getAttributeName(j).compareTo("x") == 0) {
														x = Integer.parseInt(atr.getAttributeValue(j));
													} else if (atr.getAttributeName(j).compareTo("y") == 0) {
														y = Integer.parseInt(atr.getAttributeValue(j));
													} else if (atr.getAttributeName(j).compareTo("latitude") == 0) {
														lati = Double.parseDouble(atr.getAttributeValue(j));
													} else if (atr.getAttributeName(j).compareTo("longitude") == 0) {
														longi = Double.parseDouble(atr.getAttributeValue(j));
													}
												} catch (final NumberFormatException ex) {
												}
											}
											// ix picks which of the three calibration slots is
											// filled; a fourth or later point matches no case but
											// still advances ix.
											switch (ix) {
												case 0: {
													cm.x1 = x;
													cm.y1 = y;
													cm.lat1 = lati;
													cm.lon1 = longi;
													break;
												}
												case 1: {
													cm.x2 = x;
													cm.y2 = y;
													cm.lat2 = lati;
													cm.lon2 = longi;
													break;
												}
												case 2: {
													cm.x3 = x;
													cm.y3 = y;
													cm.lat3 = lati;
													cm.lon3 = longi;
													break;
												}
											}
											++ix;
										}
										c = parseUntil(itemKey, atr);
									}
								} else if (itemKey.compareTo("version") == 0) {
									cm.version = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("openpos") == 0) {
									o = null;
									int ix = 0;
									// openpos and traffic_region take all their values from
									// attributes, not element text, and a non-numeric value aborts
									// the whole parse.
									for (int size = atr.attributeCount; ix < size; ++ix) {
										final String name = atr.getAttributeName(ix);
										final String v = atr.getAttributeValue(ix);
										if (name.compareTo("x") == 0) {
											cm.openX = Integer.parseInt(v);
										} else if (name.compareTo("y") == 0) {
											cm.openY = Integer.parseInt(v);
										} else if (name.compareTo("zoom") == 0) {
											cm.openZoom = Integer.parseInt(v);
										}
									}
								} else if (itemKey.compareTo("id") == 0) {
									cm.kind = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("routing") == 0) {
									cm.routing = Integer.parseInt(readStringOrNull(atr)) == 1;
								} else if (itemKey.compareTo("lay_orig_id") == 0) {
									// Each layer id sets its own bit: original 1, satellite 2,
									// hybrid 4, traffic 8. A map listing all four ends with mask
									// 15.
									cm.layerMask |= 0x1;
									cm.mapLayerId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("lay_sat_id") == 0) {
									cm.layerMask |= 0x2;
									cm.satelliteLayerId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("lay_hyb_id") == 0) {
									cm.layerMask |= 0x4;
									cm.hybridLayerId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("lay_traf_id") == 0) {
									cm.layerMask |= 0x8;
									cm.trafficLayerId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("street_zoom_id") == 0) {
									cm.streetZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("house_zoom_id") == 0) {
									cm.houseZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("locality_zoom_id") == 0) {
									cm.localityZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("bridge_zoom_id") == 0) {
									cm.bridgeZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("metro_zoom_id") == 0) {
									cm.metroZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("unknown_zoom_id") == 0) {
									cm.unknownZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("railway_zoom_id") == 0) {
									cm.railwayZoomId = Integer.parseInt(readStringOrNull(atr));
								} else if (itemKey.compareTo("traffic_region") == 0) {
									o = null;
									int ix = 0;
									for (int size = atr.attributeCount; ix < size; ++ix) {
										final String name = atr.getAttributeName(ix);
										final String v = atr.getAttributeValue(ix);
										if (name.compareTo("x") == 0) {
											cm.trafficX = Integer.parseInt(v);
										} else if (name.compareTo("y") == 0) {
											cm.trafficY = Integer.parseInt(v);
										} else if (name.compareTo("width") == 0) {
											cm.trafficWidth = Integer.parseInt(v);
										} else if (name.compareTo("height") == 0) {
											cm.trafficHeight = Integer.parseInt(v);
										}
									}
								} else if (itemKey.compareTo("zooms") == 0) {
									String z = parseUntil(itemKey, atr);
									while (z != null) {
										if (z.compareTo("zoom") == 0) {
											(o = new SortableItem()).sortKey =
													Integer.parseInt(readStringOrNull(atr));
											// Each zoom step halves the base size: sizeX 65536 at
											// zoom 3 gives width 65536 >> 3 = 8192.
											o.width = (int) (cm.sizeX >> o.sortKey);
											o.height = (int) (cm.sizeY >> o.sortKey);
											cm.items.addElement(o);
										}
										z = parseUntil(itemKey, atr);
									}
									// Items are sorted only after every zoom has been added,
									// through SortableItem.sort with 0.
									SortableItem.sort(cm.items, 0);
								} else if (itemKey.compareTo("minimaps") == 0) {
									String minimapKey = parseUntil(itemKey, atr);
									while (minimapKey != null) {
										if (minimapKey.compareTo("minimap") == 0) {
											for (int j = 0; j < atr.attributeCount; ++j) {
												if (atr.getAttributeName(j).compareTo("id") == 0) {
													Integer.parseInt(atr.getAttributeValue(j));
												} else if (atr.getAttributeName(j).compareTo("x") == 0) {
													Integer.parseInt(atr.getAttributeValue(j));
												} else if (atr.getAttributeName(j).compareTo("y") == 0) {
													Integer.parseInt(atr.getAttributeValue(j));
												} else if (atr.getAttributeName(j).compareTo("width") == 0) {
													Integer.parseInt(atr.getAttributeValue(j));
												} else if (atr.getAttributeName(j).compareTo("height") == 0) {
													Integer.parseInt(atr.getAttributeValue(j));
												}
											}
										}
										minimapKey = parseUntil(itemKey, atr);
									}
									SortableItem.sort(cm.items, 0);
								}
								itemKey = parseUntil(k, atr);
							}
							// A map is added only after all its children are read, so a failure
							// midway leaves nothing of it in the result.
							if (!skip) {
								result.addElement(cm);
							}
						}
						k = parseUntil(key, atr);
					}
				}
				key = nextTag(atr);
			}
			return result;
		} catch (final Exception ex) {
			return null;
		}
	}
}
