package unnamed;

import java.util.Vector;

public final class ResponseParser extends BaseParser {

	/**
	 * Returns null when the data has no parsable attributes; otherwise a banner is set only if the
	 * first key is "url".
	 */
	public static AppInfo parseRedirect(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = parseAttributes(data)) == null) {
			return null;
		}
		if (nextKey(attrs).compareTo("url") == 0) {
			appInfo.banner = readValue(attrs);
		}
		return appInfo;
	}

	public static AppInfo parseBanner(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = parseAttributes(data)) == null) {
			return null;
		}
		// Any parse failure, including a bad number, makes the whole result null.
		try {
			String key = nextKey(attrs);
			while (key != null) {
				if (key.compareTo("banner") == 0) {
					for (int size = attrs.count, i = 0; i < size; ++i) {
						final String k = attrs.keyAt(i);
						if (k.equals("url_text")) {
							appInfo.urlText = attrs.valueAt(i);
						} else if (k.equals("call_warning")) {
							appInfo.callWarning = attrs.valueAt(i);
						} else if (k.equals("action_url")) {
							appInfo.actionUrl = attrs.valueAt(i);
						} else if (k.equals("action_phone")) {
							appInfo.actionPhone = attrs.valueAt(i);
						} else if (k.equals("call_counter")) {
							appInfo.callCounter = attrs.valueAt(i);
						} else if (k.equals("timeout")) {
							// The value is parsed only to check it; a non-numeric timeout still
							// makes the method return null.
							Integer.parseInt(attrs.valueAt(i));
						} else if (k.equals("banner_timeout")) {
							appInfo.bannerTimeout = Integer.parseInt(attrs.valueAt(i));
						} else if (k.equals("user_inactive")) {
							appInfo.userInactive = Integer.parseInt(attrs.valueAt(i));
						}
					}
					// The banner body is read only when there is an action URL or phone to attach
					// it to.
					if (!appInfo.actionUrl.equals("") || !appInfo.actionPhone.equals("")) {
						appInfo.banner = readValue(attrs);
					}
				}
				key = nextKey(attrs);
			}
			return appInfo;
		} catch (final Exception ex) {
			return null;
		}
	}

	public static AppInfo parseStartup(byte[] data) {
		final AppInfo appInfo = new AppInfo();
		ResponseAttributes attrs;
		if ((attrs = parseAttributes(data)) == null) {
			return null;
		}
		try {
			String key = nextKey(attrs);
			while (key != null) {
				if (key.compareTo("startup") == 0) {
					String val = nextSibling(key, attrs);
					while (val != null) {
						if (val.compareTo("wap_warning") == 0) {
							readValue(attrs);
						} else if (val.compareTo("app") == 0) {
							for (int size = attrs.count, i = 0; i < size; ++i) {
								if (attrs.keyAt(i).compareTo("cur_app_version") == 0) {
									appInfo.currentVersion = attrs.valueAt(i);
								} else if (attrs.keyAt(i).compareTo("min_app_version") == 0) {
									appInfo.minVersion = attrs.valueAt(i);
								}
							}
							appInfo.appData = readValue(attrs);
						} else if (val.compareTo("ui_actions_log") == 0) {
							final int size = attrs.count;
							final StringBuffer events = new StringBuffer();
							for (int i = 0; i < size; ++i) {
								if (attrs.keyAt(i).compareTo("events") == 0) {
									events.append(attrs.valueAt(i));
								}
							}
							// State 0 takes the value from the response; state 1 starts the log
							// once and moves to 2, so later responses neither recreate nor
							// re-record it.
							if (ActionLogState.state == 0) {
								ActionLogState.state =
										Byte.parseByte(readValue(attrs));
							}
							if (ActionLogState.state == 1) {
								App.statusPanel.actionLog = ActionLogState.create();
								App.statusPanel.actionLog.record(events.toString());
								ActionLogState.state = 2;
							}
						} else if (val.compareTo("changelog") == 0) {
							appInfo.changelog = readValue(attrs);
						} else if (val.compareTo("hellostr") == 0) {
							if (attrs.count > 0) {
								Integer.parseInt(attrs.valueAt(0));
							}
							readValue(attrs);
						} else if (val.compareTo("maps_updated") == 0) {
							// A non-numeric value throws and the whole startup result becomes
							// null.
							appInfo.mapsUpdated = Long.parseLong(readValue(attrs));
						} else if (val.compareTo("uuid") == 0) {
							appInfo.uuid = readValue(attrs);
						} else if (val.compareTo("news") == 0) {
							for (int size = attrs.count, i = 0; i < size; ++i) {
								final String k = attrs.keyAt(i);
								if (k.equals("id")) {
									appInfo.newsId = Integer.parseInt(attrs.valueAt(i));
								} else if (k.equals("url")) {
									appInfo.newsUrl = attrs.valueAt(i);
								}
							}
							appInfo.newsText = readValue(attrs);
						} else if (val.compareTo("banner") == 0) {
							for (int size = attrs.count, i = 0; i < size; ++i) {
								final String k = attrs.keyAt(i);
								if (k.equals("action")) {
									continue;
								}
								if (k.equals("url_text")) {
									appInfo.urlText = attrs.valueAt(i);
								} else if (k.equals("call_warning")) {
									appInfo.callWarning = attrs.valueAt(i);
								} else if (k.equals("action_url")) {
									appInfo.actionUrl = attrs.valueAt(i);
								} else if (k.equals("call_counter")) {
									appInfo.callCounter = attrs.valueAt(i);
								} else if (k.equals("action_phone")) {
									appInfo.actionPhone = attrs.valueAt(i);
								} else if (k.equals("timeout")) {
									Integer.parseInt(attrs.valueAt(i));
								} else if (k.equals("banner_timeout")) {
									appInfo.bannerTimeout = Integer.parseInt(attrs.valueAt(i));
								} else if (k.equals("user_inactive")) {
									appInfo.userInactive = Integer.parseInt(attrs.valueAt(i));
								}
							}
							if (!appInfo.actionUrl.equals("") || !appInfo.actionPhone.equals("")) {
								appInfo.banner = readValue(attrs);
							}
						}
						val = nextSibling(key, attrs);
					}
				}
				key = nextKey(attrs);
			}
			return appInfo;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Collects "level" into first and "icon" into second; total_length is parsed and dropped, but
	 * a bad value still yields null.
	 */
	public static StringPair parseStatistics(byte[] data) {
		final StringPair stat = new StringPair();
		ResponseAttributes attrs;
		if ((attrs = parseAttributes(data)) == null) {
			return null;
		}
		try {
			String key = nextKey(attrs);
			while (key != null) {
				if (key.compareTo("jam_statistics") == 0) {
					String val = nextSibling(key, attrs);
					while (val != null) {
						if (val.compareTo("total_length") == 0) {
							Integer.parseInt(readValue(attrs));
						} else if (val.compareTo("level") == 0) {
							stat.first = readValue(attrs);
						} else if (val.compareTo("icon") == 0) {
							stat.second = readValue(attrs);
						}
						val = nextSibling(key, attrs);
					}
				}
				key = nextKey(attrs);
			}
			return stat;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Builds one NavState per "map" element; default_map is written straight to MapView, even when
	 * parsing fails later and null is returned.
	 */
	public static Vector parseMaps(final byte[] b) {
		final Vector result = new Vector();
		ResponseAttributes atr;
		if ((atr = parseAttributes(b)) == null) {
			return null;
		}
		try {
			String key = nextKey(atr);
			while (key != null) {
				if (key.compareTo("maps") == 0) {
					String k = nextSibling(key, atr);
					while (k != null) {
						if (k.compareTo("default_map") == 0) {
							MapView.defaultMapId = Integer.parseInt(readValue(atr));
						} else if (k.compareTo("map") == 0) {
							final NavState cm = new NavState();
							cm.layerMask = 0;
							SortableItem o = null;
							for (int i = 0; i < atr.count; ++i) {
								if (atr.keyAt(i).compareTo("size_x") == 0) {
									cm.sizeX = Long.parseLong(atr.valueAt(i));
								} else if (atr.keyAt(i).compareTo("size_y") == 0) {
									cm.sizeY = Long.parseLong(atr.valueAt(i));
								} else if (atr.keyAt(i).compareTo("start_x") == 0) {
									cm.startX = Long.parseLong(atr.valueAt(i));
								} else if (atr.keyAt(i).compareTo("start_y") == 0) {
									cm.startY = Long.parseLong(atr.valueAt(i));
								}
							}
							String itemKey = nextSibling(k, atr);
							boolean skip = false;
							// Children are read in document order, so "zooms" uses size_x and
							// size_y from the map attributes read above.
							while (itemKey != null) {
								if (itemKey.compareTo("hidden") == 0) {
									// Hidden maps are still parsed fully but are not added to the
									// result.
									if (Integer.parseInt(readValue(atr)) == 1) {
										skip = true;
									}
								} else if (itemKey.compareTo("title") == 0) {
									cm.title = readValue(atr);
								} else if (itemKey.compareTo("server") == 0) {
									cm.serverUrl = readValue(atr);
									if (cm.serverUrl.endsWith("/")) {
										cm.serverUrl =
												cm.serverUrl.substring(0, cm.serverUrl.length() - 1);
									}
									if (!cm.serverUrl.startsWith("http://")) {
										cm.serverUrl = "http://" + cm.serverUrl;
									}
								} else if (itemKey.compareTo("nosemaphore") == 0) {
									cm.noSemaphore = Integer.parseInt(readValue(atr)) == 1;
								} else if (itemKey.compareTo("calibration") == 0) {
									// Up to three calibration points; further points are ignored.
									String c = nextSibling(itemKey, atr);
									int ix = 0;
									while (c != null) {
										if (c.compareTo("point") == 0) {
											o = null;
											long x = 0L;
											long y = 0L;
											double lati = 0.0;
											double longi = 0.0;
											for (int j = 0; j < atr.count; ++j) {
												// A bad number leaves that coordinate at 0 instead
												// of dropping the point.
												try {
													if (atr.keyAt(j).compareTo("x") == 0) {
														x = Integer.parseInt(atr.valueAt(j));
													} else if (atr.keyAt(j).compareTo("y") == 0) {
														y = Integer.parseInt(atr.valueAt(j));
													} else if (atr.keyAt(j).compareTo("latitude") == 0) {
														lati = Double.parseDouble(atr.valueAt(j));
													} else if (atr.keyAt(j).compareTo("longitude") == 0) {
														longi = Double.parseDouble(atr.valueAt(j));
													}
												} catch (final NumberFormatException ex) {
												}
											}
											switch (ix) {
												case 0: {
													cm.calibX1 = x;
													cm.calibY1 = y;
													cm.calibLatitude1 = lati;
													cm.calibLongitude1 = longi;
													break;
												}
												case 1: {
													cm.calibX2 = x;
													cm.calibY2 = y;
													cm.calibLatitude2 = lati;
													cm.calibLongitude2 = longi;
													break;
												}
												case 2: {
													cm.calibX3 = x;
													cm.calibY3 = y;
													cm.calibLatitude3 = lati;
													cm.calibLongitude3 = longi;
													break;
												}
											}
											++ix;
										}
										c = nextSibling(itemKey, atr);
									}
								} else if (itemKey.compareTo("version") == 0) {
									cm.version = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("openpos") == 0) {
									o = null;
									int ix = 0;
									for (int size = atr.count; ix < size; ++ix) {
										final String k2 = atr.keyAt(ix);
										final String v = atr.valueAt(ix);
										if (k2.compareTo("x") == 0) {
											cm.openX = Integer.parseInt(v);
										} else if (k2.compareTo("y") == 0) {
											cm.openY = Integer.parseInt(v);
										} else if (k2.compareTo("zoom") == 0) {
											cm.openZoom = Integer.parseInt(v);
										}
									}
								} else if (itemKey.compareTo("id") == 0) {
									cm.id = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("routing") == 0) {
									cm.routing = Integer.parseInt(readValue(atr)) == 1;
								} else if (itemKey.compareTo("lay_orig_id") == 0) {
									final NavState navState = cm;
									// Each layer id sets its own bit: original 1, satellite 2,
									// hybrid 4, traffic 8.
									navState.layerMask |= 0x1;
									cm.originalLayerId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("lay_sat_id") == 0) {
									final NavState navState2 = cm;
									navState2.layerMask |= 0x2;
									cm.satelliteLayerId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("lay_hyb_id") == 0) {
									final NavState navState3 = cm;
									navState3.layerMask |= 0x4;
									cm.hybridLayerId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("lay_traf_id") == 0) {
									final NavState navState4 = cm;
									navState4.layerMask |= 0x8;
									cm.trafficLayerId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("street_zoom_id") == 0) {
									cm.streetZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("house_zoom_id") == 0) {
									cm.houseZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("locality_zoom_id") == 0) {
									cm.localityZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("bridge_zoom_id") == 0) {
									cm.bridgeZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("metro_zoom_id") == 0) {
									cm.metroZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("unknown_zoom_id") == 0) {
									cm.unknownZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("railway_zoom_id") == 0) {
									cm.railwayZoomId = Integer.parseInt(readValue(atr));
								} else if (itemKey.compareTo("traffic_region") == 0) {
									o = null;
									int ix = 0;
									for (int size = atr.count; ix < size; ++ix) {
										final String k2 = atr.keyAt(ix);
										final String v = atr.valueAt(ix);
										if (k2.compareTo("x") == 0) {
											cm.trafficRegionX = Integer.parseInt(v);
										} else if (k2.compareTo("y") == 0) {
											cm.trafficRegionY = Integer.parseInt(v);
										} else if (k2.compareTo("width") == 0) {
											cm.trafficRegionWidth = Integer.parseInt(v);
										} else if (k2.compareTo("height") == 0) {
											cm.trafficRegionHeight = Integer.parseInt(v);
										}
									}
								} else if (itemKey.compareTo("zooms") == 0) {
									String z = nextSibling(itemKey, atr);
									while (z != null) {
										if (z.compareTo("zoom") == 0) {
											(o = new SortableItem()).zoom =
													Integer.parseInt(readValue(atr));
											// Size at a zoom is the full size shifted right, so
											// sizeX 4096 at zoom 3 gives width 512.
											o.width = (int) (cm.sizeX >> o.zoom);
											o.height = (int) (cm.sizeY >> o.zoom);
											cm.zooms.addElement(o);
										}
										z = nextSibling(itemKey, atr);
									}
									// Zoom entries are kept sorted after every "zooms" block.
									SortableItem.sort(cm.zooms, 0);
								} else if (itemKey.compareTo("minimaps") == 0) {
									String i2 = nextSibling(itemKey, atr);
									while (i2 != null) {
										if (i2.compareTo("minimap") == 0) {
											final Object o2 = null;
											// Minimap values are only validated; a non-numeric one
											// makes the method return null.
											for (int k2 = 0; k2 < atr.count; ++k2) {
												if (atr.keyAt(k2).compareTo("id") == 0) {
													Integer.parseInt(atr.valueAt(k2));
												} else if (atr.keyAt(k2).compareTo("x") == 0) {
													Integer.parseInt(atr.valueAt(k2));
												} else if (atr.keyAt(k2).compareTo("y") == 0) {
													Integer.parseInt(atr.valueAt(k2));
												} else if (atr.keyAt(k2).compareTo("width") == 0) {
													Integer.parseInt(atr.valueAt(k2));
												} else if (atr.keyAt(k2).compareTo("height") == 0) {
													Integer.parseInt(atr.valueAt(k2));
												}
											}
										}
										i2 = nextSibling(itemKey, atr);
									}
									SortableItem.sort(cm.zooms, 0);
								}
								itemKey = nextSibling(k, atr);
							}
							if (!skip) {
								result.addElement(cm);
							}
						}
						k = nextSibling(key, atr);
					}
				}
				key = nextKey(atr);
			}
			return result;
		} catch (final Exception ex) {
			return null;
		}
	}
}
