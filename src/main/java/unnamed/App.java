/*
 * The program's canvas: it sets itself up in init, runs a 40 ms loop on its own thread, draws in
 * layers and sends keys and replies to the other parts. init loads the stored settings, opens the
 * saved map view, starts a socket probe thread and then the loop thread. The loop updates the map,
 * fires due scheduler events and repaints only when needsRepaint is set. Keys go first to the
 * soft-key handlers, then to an open dialog, then to the current list, and otherwise to the map.
 * showScreen rebuilds the list for a screen id, and list rows carry codes that lead back into
 * showScreen. handleMessage turns the probe's end into the start-up request and hands each later
 * reply to its parser by request type.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import yandexmaps.YandexMapsMidlet;

/**
 * The program's screen and controller. It starts the parts in the order they need, runs the main
 * loop, draws the current screen, turns keys into map moves or list and text entry, shows each
 * screen by its id, handles the timer events and hands every finished request to its parser.
 * Screen ids: 1 map, 5 menu, 6 route, 8 maps, 9 layers, 10 user points, 11 clubs, 13 address,
 * 21 streets, 23 houses, 14/74 route start/end and 131 new point picked on the map, 50 start-up
 * news, 61/62 errors, 100 point comment, 105 point category, 102 categories, 106 no network,
 * 143 sign-in, 144 club choice.
 */
public final class App extends Canvas implements Runnable {
	/**
	 * Set in the constructor before anything else runs, so getInstance and other classes can reach
	 * the one canvas.
	 */
	public static App instance;
	public static NetworkClient network;
	public static StatusPanel statusPanel;
	public static MapView mapCanvas;

	/**
	 * The id the key handlers branch on. showScreen always sets it together with screen; a few
	 * actions reset it on their own.
	 */
	public static int state = 1;
	public static int screen = 1;
	public static int subScreen;
	public static int screenWidth;
	public static int screenHeight;
	public static short headerHeight;
	public static short contentTop;
	public static int contentBottom;
	public static int softKeyHeight;
	/**
	 * Raised by any change; the loop clears it and calls repaint at most once per tick, so many
	 * changes in one tick give one repaint.
	 */
	public static boolean needsRepaint;
	public static int loadProgress;
	public static int downloadPercent;
	/**
	 * Set by pause and cleared by showNotify; while it is set the loop skips map updates, events
	 * and repaints but keeps ticking.
	 */
	public static boolean suspended;
	public static boolean touchScreen;
	public static boolean inputPending;
	public static int editAction;
	public static int initialScroll;

	/**
	 * Empty until a start-up reply carries one; it is sent with the start-up, maps and route-link
	 * requests.
	 */
	public static String uuid = "";
	/**
	 * Loaded from storage; when it is not positive, init derives a new one from the clock and
	 * stores it.
	 */
	public static int clientId;
	public static int sessionState;
	/**
	 * 0 until the probe ends, then 0 if the probe ended in state 2 and 1 otherwise; locate needs
	 * at least 1.
	 */
	public static int connectionState;
	public static boolean networkError;
	public static boolean finished;
	public static boolean ready;
	public static int buildMode;
	public static String preVersion = "";
	public static long mapsVersion;
	public static String urlMain;
	public static String urlRoute;
	public static String urlHelp;
	public static String urlPartner;

	public static int currentMapId;
	public static int savedZoom;
	public static long savedX;
	public static long savedY;
	public static ValueHolder valueHolder = new ValueHolder();
	public static int mapType = 1;
	public static int[] viewBounds = new int[4];
	public static int sortMode;
	public static int scrollX;
	public static int scrollY;
	public static String lastQuery = "";
	/** One row per route: map id, start x and y, end x and y, bit 1 start set, bit 2 end set. */
	public static int[][] routeData = new int[0][6];
	public static int gpsState;
	public static boolean showTraffic;
	public static boolean showPoints;
	public static int pickedIndex;
	public static int forceFlag;
	public static boolean hasMarked;
	public static boolean userMoved;
	public static boolean trackingEnabled;
	/**
	 * Updated on every key press through resetIdleTimer.
	 */
	private static long lastActivity;

	RouteNavigator route;
	Tooltip hintPanel;
	/** Menu over an input screen, opened by the left soft key. */
	RichTextList dialog;
	/** The address screens' list; its charset turns to digits for house numbers. */
	RichTextList searchList;
	/** The full-screen list of the current screen. */
	RichTextList list;
	private final RecordStorage storage = new RecordStorage();
	private SocketLoader probe;
	private boolean running = true;
	/**
	 * The screen that was current before the last change to a new id; goBack shows it again.
	 */
	private int backScreen = 1;
	/** What the codes of the current list stand for: streets, houses or recent searches. */
	private Settings[] shownItems;
	private Settings chosenStreet;
	/**
	 * -1 when no recentre is waiting; setSelection sets it and refresh consumes it.
	 */
	private int markerIndex = -1;
	/**
	 * The first value of the statistics reply, shown with the traffic row of the layers menu.
	 */
	private String jamLevel;
	/**
	 * The last start-up reply that parsed; showStartup reads it, so screen 50 must not be shown
	 * before a type 1 reply arrives.
	 */
	private AppInfo startup;

	public App() {
		instance = this;
		// Full-screen mode is set before the size is read, so width and height are those of the
		// full screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		contentBottom = screenHeight;
	}

	public static App getInstance() {
		return instance;
	}

	public void init() {
		EventScheduler.create(this);
		FontRenderer.loadText(new String[] {"Меню"}, new int[] {0}, new byte[] {0}, StringUtil.detectHeapSize());
		statusPanel = StatusPanel.getInstance();
		new TitleBar();
		// Copied only after TitleBar has been created, since it sets headerBottom.
		softKeyHeight = TitleBar.headerBottom;
		searchList = new RichTextList();
		dialog = new RichTextList();
		String server = YandexMapsMidlet.instance.getAppProperty("Server-URL");
		// A Server-URL property in the descriptor replaces the base URL; it must be set before the
		// URLs below are built from it.
		if (server != null) {
			RequestBuilder.baseUrl = server;
		}
		urlMain = RequestBuilder.baseUrl + "/";
		urlHelp = RequestBuilder.baseUrl + "/help/";
		preVersion = YandexMapsMidlet.instance.getAppProperty("MIDlet-Version");
		mapCanvas = new MapView();
		new RecentList();
		// Fills the static settings such as savedZoom, savedX, currentMapId, mapType and routeData
		// that the rest of init reads.
		storage.load();
		storage.loadClientId();
		storage.loadForce();
		if (clientId <= 0) {
			clientId = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
			storage.saveClientId();
		}
		int zoom = savedZoom;
		long x = savedX;
		long y = savedY;
		int mapId = currentMapId;
		mapCanvas.loadMaps();
		// An unknown id, as on the first start, takes the default map of the bundled list.
		mapCanvas.selectMapById(mapId);
		mapCanvas.setLayerMask(mapType);
		mapCanvas.setOverlayEnabled(showTraffic);
		// Base tiles are fetched only once both flags are up; the first pass then asks for all.
		MapView.fetchOnDemand = true;
		mapCanvas.flushMapCache();
		NavState map = mapCanvas.getCurrentMap();
		// The saved view is tried first and then the map's own opening view; only when both are
		// refused is the map refreshed where it stands.
		if (!mapCanvas.setMapAt(zoom, x, y, true) && !mapCanvas.setMapAt(map.openZoom, map.openX, map.openY, true)) {
			mapCanvas.refresh();
		}
		// Runs after the map is chosen, since route rows are matched by the current map id.
		restoreRoute();
		// When the probe finishes it reports through handleMessage(-1), which sends the start-up
		// request.
		new Thread(probe = new SocketLoader(this)).start();
		showScreen(1);
		// The loop thread starts last, after the map, lists and first screen exist.
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			if (!suspended) {
				mapCanvas.update();
				EventScheduler.getInstance().processDue();
				if (list != null) {
					// Gives the list a chance each tick to commit pending text entry after a
					// delay; state tells it which screen is open.
					list.commitAfterDelay(state);
				}
				if (needsRepaint) {
					needsRepaint = false;
					repaint();
				}
			}
			try {
				// 40 ms per tick gives about 25 updates a second, paused or not.
				Thread.sleep(40L);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// A list of kind 0 is a menu over the map, so the map stays drawn under it. Any other kind
		// covers the whole screen.
		if (list == null || list.kind == 0) {
			mapCanvas.paint(g);
			mapCanvas.drawCrosshair(g);
			mapCanvas.drawScale(g);
			PopupManager.drawPopup(g);
		}
		if (list != null && list.kind == 0) {
			list.paint(g);
		} else if (list != null) {
			// Any full-screen list is drawn on a white background with the header above it.
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			TitleBar.drawHeader(g);
			list.paint(g);
		}
		statusPanel.getPanelState();
		statusPanel.paint(g);
		if (ClubManager.hasInstance()) {
			ClubManager.getInstance().drawStatusIcon(g);
		}
		// Layers are drawn in order, so the dialog, the message box and then the soft-key labels
		// end up on top of everything else.
		if (dialog.laidOut) {
			dialog.paint(g);
		}
		if (MessageBox.messageScreen != null) {
			MessageBox.messageScreen.paint(g);
		}
		if (TitleBar.hasTopText) {
			TitleBar.drawFrame(g, 4, TitleBar.bottomY, TitleBar.topTextWidth, TitleBar.headerBottom);
			FontRenderer.drawText(g, TitleBar.topText, 4 + TitleBar.textMargin, TitleBar.bottomY + 2, 16777215);
		}
		if (TitleBar.hasBottomText) {
			TitleBar.drawFrame(g, TitleBar.bottomX, TitleBar.bottomY, TitleBar.bottomTextWidth, TitleBar.headerBottom);
			FontRenderer.drawText(g, TitleBar.bottomText, TitleBar.bottomX + TitleBar.textMargin, TitleBar.bottomY + 2, 16777215);
		}
	}

	protected void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = contentBottom = height;
		// The guard covers a size change that arrives before init has created the map. After one,
		// the labels are cleared, the layout redone and the map screen shown.
		if (mapCanvas != null) {
			TitleBar.setText(null, null);
			mapCanvas.updateLayout(true);
			showScreen(1);
		}
	}

	protected void showNotify() {
		suspended = false;
		needsRepaint = true;
	}

	public void pause() {
		suspended = true;
		// Loading is stopped and the view saved, so the settings survive if the MIDlet is not
		// resumed.
		mapCanvas.stopLoading();
		saveSettings();
	}

	/**
	 * Saves the settings and stops the loaders before the MIDlet ends.
	 */
	public void release() {
		// The loop leaves after the tick in progress; settings are saved before the clubs, tile
		// loader and requests are shut down.
		running = false;
		saveSettings();
		ClubManager.destroy();
		TileDownloader.getInstance().stop();
		NetworkClient.getInstance().cancelRequests();
	}

	private void saveSettings() {
		currentMapId = mapCanvas.getCurrentMapId();
		savedZoom = mapCanvas.getZoom();
		Range center = mapCanvas.getCenterPoint();
		// In the centre Range, start holds x and end holds y.
		savedX = center.start;
		savedY = center.end;
		mapType = mapCanvas.getLayerMask();
		showTraffic = mapCanvas.isOverlayEnabled();
		storage.save();
	}

	private void restoreRoute() {
		for (int i = 0; i < routeData.length; i++) {
			// Each row for the current map builds a new navigator, so when several rows match, the
			// last one wins. The bits decide which points are restored.
			if (routeData[i][0] == mapCanvas.getCurrentMapId()) {
				route = new RouteNavigator(mapCanvas);
				hintPanel = route.forwardButton;
				if ((routeData[i][5] & 1) != 0) {
					route.setStart(routeData[i][1], routeData[i][2]);
				}
				if ((routeData[i][5] & 2) != 0) {
					route.setEnd(routeData[i][3], routeData[i][4]);
				}
			}
		}
	}

	/**
	 * Keeps the route's points for the next start: the start where it was set and the end once set.
	 */
	private void keepRoutePoint(boolean end) {
		Range point = mapCanvas.getCenterPoint();
		// Only row 0 is written. Setting the start and then the end leaves bits 1 and 2 set, so
		// row[5] is 3, the value case 65 asks for.
		if (routeData.length == 0) {
			routeData = new int[1][6];
		}
		int[] row = routeData[0];
		row[0] = mapCanvas.getCurrentMapId();
		row[end ? 3 : 1] = (int) point.start;
		row[end ? 4 : 2] = (int) point.end;
		row[5] |= end ? 2 : 1;
	}

	public static void resetIdleTimer() {
		lastActivity = System.currentTimeMillis();
	}

	public static String getSession() {
		return uuid;
	}

	// ---------------------------------------------------------------- screens

	/**
	 * Shows the screen with the given id, or carries out the menu action the id stands for.
	 */
	public void showScreen(int id) {
		// A repeated id, such as 102 shown again after a toggle, keeps the earlier back target.
		if (id != state && id != screen) {
			backScreen = screen;
		}
		state = screen = id;
		// Every call closes the dialog, drops the current list and sets the default soft keys; the
		// cases below change what they need.
		dialog.reset(0);
		list = null;
		softKeys("Меню", "");
		switch (id) {
			case 1:
				break;
			case 5:
				// Each row's a= code is a screen id: listAction passes a chosen code back to
				// showScreen, which runs the matching case.
				openMenu(new String[] {
						"<a=13>Поиск адреса</a>",
						"<a=6>Маршрут</a>",
						"<a=7>Где я?</a>",
						"<a=8>Карты</a>",
						"<a=9>Слои и пробки</a>",
						"<a=10>Мои точки</a>",
						"<a=11>Клубы</a>",
						"<a=16>Помощь</a>",
						"<a=17>Сайт</a>",
						"<a=18>Выход</a>"});
				break;
			case 6:
				openMenu(new String[] {
						"<a=63>Начало маршрута</a>",
						"<a=64>Конец маршрута</a>",
						"<a=65>Проложить маршрут</a>",
						"<a=66>Учитывать пробки: " + yesNo(RouteNavigator.jamsEnabled) + "</a>",
						"<a=69>Ссылка на маршрут</a>",
						"<a=67>Сбросить маршрут</a>"});
				break;
			case 7:
				locate();
				break;
			case 8:
				String[] names = mapCanvas.getMapNames();
				String[] items = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					// Map rows get codes 200 and up; the default case turns a code back into the
					// map index, for example 203 into map 3.
					items[i] = "<a=" + (200 + i) + ">" + names[i] + "</a>";
				}
				openMenu(items);
				break;
			case 9:
				int mask = mapCanvas.getLayerMask();
				// The entry matching the current layer mask (1, 2 or 4) is marked bold.
				openMenu(new String[] {
						"<a=91>" + mark(mask == 1) + "Схема</a>",
						"<a=92>" + mark(mask == 2) + "Спутник</a>",
						"<a=93>" + mark(mask == 4) + "Гибрид</a>",
						"<a=94>Пробки: " + yesNo(mapCanvas.isOverlayEnabled())
								+ (jamLevel != null ? ", " + jamLevel + " балл." : "") + "</a>"});
				break;
			case 10:
				openMenu(new String[] {
						"<a=104>Показывать точки: " + yesNo(showPoints) + "</a>",
						"<a=102>Категории</a>",
						"<a=103>Добавить точку</a>"});
				break;
			case 11:
				// Without a club manager or its token the sign-in screen opens instead. The nested
				// call already raises needsRepaint.
				if (!ClubManager.hasInstance() || !ClubManager.getInstance().hasToken()) {
					showScreen(143);
					return;
				}
				openMenu(new String[] {
						"<a=144>Мои клубы</a>",
						"<a=145>Приватность: " + yesNo(ClubManager.getInstance().getSelectionFlags() != null && ClubManager.getInstance().getSelectionFlags()[0]) + "</a>",
						"<a=146>Выйти</a>"});
				break;
			case 13:
				shownItems = SearchManager.recentSearches;
				openSearch("Поиск адреса", "<adress>", labels(shownItems), 0);
				searchList.setText(lastQuery);
				searchList.updateSoftKeys();
				break;
			case 21:
				shownItems = copy(SearchManager.getInstance().streets);
				// copy turns a null result into an empty array, and then a single placeholder row
				// is shown.
				openSearch("Улицы", "<adress>", shownItems.length == 0 ? new String[] {"нет улиц"} : labels(shownItems), 2);
				searchList.setText(lastQuery);
				searchList.updateSoftKeys();
				break;
			case 23:
				// With exactly one street found, it becomes the chosen street, and its name titles
				// the house list.
				if (SearchManager.getInstance().streets.length == 1) {
					chosenStreet = SearchManager.getInstance().streets[0];
				}
				shownItems = copy(SearchManager.getInstance().houses);
				// The house number starts empty; the charset the house list chose stays.
				searchList.fieldTexts = new String[0];
				openSearch(chosenStreet != null ? chosenStreet.label : "Дома", "<house>", shownItems.length == 0 ? new String[] {"нет домов"} : labels(shownItems), 2);
				searchList.updateSoftKeys();
				break;
			case 14:
			case 74:
			case 131:
				// Picking modes keep the map and only change the soft keys; fire or the left key
				// then calls pickPoint.
				softKeys("Выбрать", "Отмена");
				break;
			case 16:
			case 17:
				// The task re-enters App.screen afterwards, so it must not be the link action.
				state = screen = 1;
				// Mode 2 opens help and mode 0 the site.
				openLink(id == 16 ? 2 : 0);
				break;
			case 18:
				YandexMapsMidlet.instance.destroyApp(true);
				break;
			case 50:
				showStartup();
				break;
			case 51:
				openLink(5);
				// The news screen stays current after its link is opened.
				state = screen = 50;
				break;
			case 61:
			case 62:
			case 106:
				openList(null, new String[] {id == 62 ? "Недостаточно памяти"
						: id == 61 ? "Ошибка в данных сервера"
						: "Нет доступа к сети"}, (byte) 2);
				softKeys("", "Назад");
				break;
			case 63:
				showScreen(14);
				break;
			case 64:
				showScreen(74);
				break;
			case 65:
				// The route is asked for only when both ends are kept, that is when bits 1 and 2
				// are both set.
				if (route == null || routeData.length == 0 || routeData[0][5] != 3) {
					message("Укажите начало и конец маршрута");
				} else {
					route.requestRoute();
				}
				showScreen(1);
				break;
			case 66:
				RouteNavigator.jamsEnabled = !RouteNavigator.jamsEnabled;
				showScreen(6);
				break;
			case 67:
				if (route != null) {
					route.stopNavigation();
				}
				route = null;
				hintPanel = null;
				// Dropping the rows keeps the cleared route from being restored at the next start.
				routeData = new int[0][6];
				StatusPanel.getInstance().resetIfPriority(15);
				showScreen(1);
				break;
			case 69:
				sendRouteLink();
				break;
			case 91:
			case 92:
			case 93:
				mapCanvas.setLayerMask(id == 91 ? 1 : id == 92 ? 2 : 4);
				showScreen(1);
				break;
			case 94:
				mapCanvas.setOverlayEnabled(!mapCanvas.isOverlayEnabled());
				if (mapCanvas.isOverlayEnabled()) {
					// Turning traffic on asks at once for the traffic data of the current map.
					network.send(RequestBuilder.trafficRequest(mapCanvas.getCurrentMapId(), this));
				}
				showScreen(1);
				break;
			case 100:
				openList("Комментарий", new String[] {"<input>"}, (byte) 9);
				list.updateSoftKeys();
				break;
			case 102:
			case 105:
				PoiManager poi = PoiManager.getInstance();
				// Categories come from the server. Until they arrive, a load is started, a message
				// shown and the map screen returned.
				if (poi.categories == null) {
					poi.requestPoints();
					message("Загрузка");
					showScreen(1);
					return;
				}
				String[] categories = new String[poi.categories.length];
				boolean[] checked = new boolean[categories.length];
				for (int i = 0; i < categories.length; i++) {
					categories[i] = poi.categories[i].name;
					checked[i] = poi.categories[i].selected;
				}
				// Only screen 102 passes the checked flags; 105 lists the names with no flags, for
				// a single choice.
				openList("Категории", RichTextList.buildMarkup(categories, false, id == 102 ? checked : null, null, 0), (byte) 9);
				softKeys(id == 102 ? "Готово" : "", "Назад");
				break;
			case 103:
				showScreen(131);
				break;
			case 104:
				showPoints = !showPoints;
				PoiManager.getInstance().hasSelectedCategories = showPoints;
				PoiManager.refreshMap();
				if (showPoints) {
					PoiManager.getInstance().requestPoints();
				}
				showScreen(1);
				break;
			case 143:
				openList("Вход", new String[] {"Логин", "<input>", "Пароль", "<password>"}, (byte) 8);
				list.updateSoftKeys();
				break;
			case 144:
				ClubManager clubs = ClubManager.getInstance();
				// The selection is backed up before editing, so the right soft key can restore it
				// on cancel.
				clubs.backupSelection();
				openList("Клубы", RichTextList.buildMarkup(clubs.getClubNames(), false, clubs.getSelectionFlags(), null, 0), (byte) 9);
				softKeys("Готово", "Отмена");
				break;
			case 145:
				ClubManager.getInstance().toggleSelection(0);
				ClubManager.getInstance().sendPrivacy();
				showScreen(11);
				break;
			case 146:
				ClubManager.getInstance().logout();
				showScreen(1);
				break;
			default:
				// The chosen map opens at its own position, or at its centre on its first level.
				if (id >= 200 && mapCanvas.selectMapAt(id - 200) && !mapCanvas.setMapAt(savedZoom, savedX, savedY, true)) {
					mapCanvas.setMapAt(mapCanvas.getZoom(), savedX, savedY, true);
				}
				showScreen(1);
		}
		needsRepaint = true;
	}

	public void goBack() {
		showScreen(backScreen);
	}

	/**
	 * Re-lays the soft keys of the address and error screens after their list is laid out.
	 */
	public void onLayout() {
		// The error screen 61 keeps its own keys; every other laid-out list lays its soft keys out
		// again.
		if (list != null && list.laidOut && state != 61) {
			list.updateSoftKeys();
		}
		needsRepaint = true;
	}

	private static String yesNo(boolean value) {
		return value ? "да" : "нет";
	}

	private static String mark(boolean value) {
		return value ? "<b>" : "";
	}

	private static String[] labels(Settings[] items) {
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			labels[i] = items[i].label;
		}
		return RichTextList.buildMarkup(labels, true, null, null, 0);
	}

	private static Settings[] copy(Settings[] items) {
		// A null array gives an empty copy, so callers can index and measure it without a check.
		Settings[] copy = new Settings[items == null ? 0 : items.length];
		if (items != null) {
			System.arraycopy(items, 0, copy, 0, copy.length);
		}
		return copy;
	}

	private void softKeys(String left, String right) {
		TitleBar.setText(left, right);
	}

	private void openMenu(String[] items) {
		list = new RichTextList();
		list.layout("", items, false, (byte) 0, 7, (byte) 0, 0, 0);
		softKeys("Выбрать", "Назад");
	}

	private void openList(String title, String[] items, byte kind) {
		list = new RichTextList();
		list.layout(title == null ? "" : title, items, false, kind, 0, (byte) 1, 0, -1);
	}

	private void openSearch(String title, String field, String[] items, int resetKind) {
		// The input field is row 0 and the items follow it.
		String[] rows = new String[items.length + 1];
		rows[0] = field;
		System.arraycopy(items, 0, rows, 1, items.length);
		list = searchList;
		list.layout(title, rows, false, (byte) 9, 0, (byte) 1, resetKind, -1);
	}

	private void message(String text) {
		MessageBox.showMessage(text);
		needsRepaint = true;
	}

	public void showMessage(int id) {
		// Only id 141 has a message; any other id is ignored.
		if (id == 141) {
			message("Не удалось обновить список карт");
		}
	}

	private void showStartup() {
		StringBuffer text = new StringBuffer();
		// The update notice appears when a minimum version is given and the running version is
		// lower; the extra app text only comes with it.
		if (startup.minVersion != null && compareVersions(preVersion, startup.minVersion) < 0) {
			text.append("<b>Обновите программу</b>\n");
			if (startup.appData != null) {
				text.append(startup.appData).append('\n');
			}
		}
		if (startup.newsText != null) {
			text.append(startup.newsText).append('\n');
		}
		if (startup.banner != null) {
			text.append(startup.banner);
		}
		// The link row, code 51, appears only when the reply has both an action URL and link text;
		// code 1 returns to the map.
		String[] items = !startup.actionUrl.equals("") && startup.urlText != null
				? new String[] {text.toString(), "<a=51>" + startup.urlText + "</a>", "<a=1>На карту</a>"}
				: new String[] {text.toString(), "<a=1>На карту</a>"};
		openList("Новости", items, (byte) 2);
		softKeys("Выбрать", "Назад");
	}

	/**
	 * Compares dotted version numbers part by part; a missing part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		int i = 0;
		int j = 0;
		// Example: "1.10" against "1.9" reads 1 and 1, then 10 and 9, and returns 1. "1.2" against
		// "1.2.0" ends with 0 and 0 and returns 0. The i++ and j++ step over each dot.
		while (i < a.length() || j < b.length()) {
			int x = 0;
			int y = 0;
			for (; i < a.length() && a.charAt(i) != '.'; i++) {
				x = x * 10 + a.charAt(i) - '0';
			}
			for (; j < b.length() && b.charAt(j) != '.'; j++) {
				y = y * 10 + b.charAt(j) - '0';
			}
			if (x != y) {
				return x < y ? -1 : 1;
			}
			i++;
			j++;
		}
		return 0;
	}

	// ---------------------------------------------------------------- actions

	private void locate() {
		// Clearing userMoved comes first; the screen then goes back to the map without a new list,
		// since showScreen has already dropped the old one.
		userMoved = false;
		if (connectionState < 1) {
			message("Нет соединения с сервером");
		} else if (!CellLocator.getInstance().updateCell(CellLocator.readCurrentCell())) {
			message("Местоположение не определено");
		}
		state = screen = 1;
	}

	private void openLink(int mode) {
		// The link is opened on its own thread, so the key handler returns at once.
		UrlOpenTask task = new UrlOpenTask(this);
		task.mode = mode;
		new Thread(task).start();
	}

	private void sendRouteLink() {
		if (route == null || !route.routeReady) {
			message("Нет маршрута");
			showScreen(1);
			return;
		}
		// The link uses the route's two ends: the first point of the first step and the last point
		// of the last step, turned into lat/lon.
		RouteStep last = route.segments[route.segments.length - 1];
		Range point = new Range();
		point.start = route.segments[0].xs[0];
		point.end = route.segments[0].ys[0];
		double[] from = mapCanvas.projection.toLatLon(point);
		point.start = last.xs[last.xs.length - 1];
		point.end = last.ys[last.ys.length - 1];
		double[] to = mapCanvas.projection.toLatLon(point);
		// Cleared here and set again when the type 7 reply brings the link into urlRoute.
		ready = false;
		network.send(new PrioritizedItem((byte) 7, this, new StringBuffer().append(RequestBuilder.baseUrl).append("/routelink/?point1=")
				.append(MapView.formatCoordinate(from[0])).append(',').append(MapView.formatCoordinate(from[1])).append("&point2=")
				.append(MapView.formatCoordinate(to[0])).append(',').append(MapView.formatCoordinate(to[1])).append("&uuid=").append(uuid).toString()));
		openLink(1);
		showScreen(1);
	}

	/**
	 * A point picked on the map: the route start or end, or the place of a new user point.
	 */
	private void pickPoint() {
		// Kept first, because showScreen below overwrites state.
		int picked = state;
		if (picked == 131) {
			double[] latLon = mapCanvas.getCenterLatLon();
			PoiManager.getInstance().lat = latLon[0];
			PoiManager.getInstance().lon = latLon[1];
			showScreen(105);
			return;
		}
		if (route == null) {
			route = new RouteNavigator(mapCanvas);
			hintPanel = route.forwardButton;
		}
		// The centre is stored before showScreen(1) resets the screen, and then the navigator
		// takes the current point as start or end.
		keepRoutePoint(picked == 74);
		showScreen(1);
		if (picked == 14) {
			route.useCurrentAsStart();
		} else {
			route.setEndAtCurrent();
		}
	}

	/**
	 * Shows an address result on the map: index 1 is a house and 0 a street, each at its zoom.
	 */
	public void setSelection(int group, int index) {
		// Only the index is kept; refresh uses it on its next run.
		markerIndex = index;
	}

	public void refresh() {
		// The marker is the first entry of overlay group 2. A house (1) is shown at the map's
		// highest zoom and anything else at its lowest; if that zoom is refused, the current one
		// is used.
		if (markerIndex != -1 && mapCanvas.overlay != null && mapCanvas.overlay.entries[2].length > 0) {
			MapObject marker = mapCanvas.overlay.entries[2][0];
			int zoom = markerIndex == 1 ? mapCanvas.getMapMaxZoom() : mapCanvas.getMapMinZoom();
			if (!mapCanvas.setMapAtDefault(zoom, marker.screenX, marker.screenY)) {
				mapCanvas.setMapAtDefault(mapCanvas.getZoom(), marker.screenX, marker.screenY);
			}
			markerIndex = -1;
		}
		// The user points shown follow the chosen categories.
		PoiManager.refreshMap();
		if (showPoints) {
			PoiManager.getInstance().updateMapPois();
		}
		if (mapCanvas.overlay != null) {
			mapCanvas.overlay.updateAll();
		}
		needsRepaint = true;
	}

	/**
	 * A row of an address screen: its list renumbers the codes after the input field, so the
	 * first item has code 2.
	 */
	private void chooseSearchItem(int code) {
		// Codes outside the shown items are ignored; code 2 picks shownItems[0].
		if (code < 2 || code - 2 >= shownItems.length) {
			return;
		}
		Settings item = shownItems[code - 2];
		SearchManager search = SearchManager.getInstance();
		// On the street screen a visible street is not shown yet: its houses are asked for, with
		// its count passed on, and the type 9 reply continues.
		if (state == 21 && item.visible) {
			chosenStreet = item;
			search.requestHouses(mapCanvas.getCurrentMapId(), item.count);
			return;
		}
		String text = item.label;
		int type = item.width;
		// A house is shown as "street, house" with type 5, which later makes showMarker use index
		// 1, the house zoom.
		if (state == 23 && chosenStreet != null) {
			text = chosenStreet.label + ", " + item.label;
			type = 5;
		}
		// A recent search made on another map switches to that map first, so the search is
		// recorded under the right map id.
		if (state == 13 && item.height != mapCanvas.getCurrentMapId()) {
			mapCanvas.selectMapById(item.height);
		}
		SearchManager.addRecentSearch(text, type, item.count, item.offsetX, item.offsetY, mapCanvas.getCurrentMapId());
		showScreen(1);
		search.showMarker(0, type == 5 ? 1 : 0, text, item);
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		resetIdleTimer();
		// Any key dismisses an open message before it is handled.
		if (MessageBox.messageScreen != null) {
			MessageBox.clearMessage();
			needsRepaint = true;
		}
		int action = 0;
		try {
			// getGameAction may throw for codes it does not know; the action then stays 0.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Digits become 0 to 9, '*' becomes 10, '#' becomes 11, and every other key becomes -1.
		int key = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode - KEY_NUM0 : keyCode == KEY_STAR ? 10 : keyCode == KEY_POUND ? 11 : -1;
		// -6 and -7 are the codes this class treats as the left and right soft keys; they are
		// checked before the dialog, list and map.
		if (keyCode == -6) {
			leftSoftKey();
		} else if (keyCode == -7) {
			rightSoftKey();
		} else if (dialog.laidOut) {
			if (action == UP || action == DOWN) {
				dialog.moveSelection(action == UP ? -1 : 1, true);
			} else if (action == FIRE) {
				dialogAction(dialog.getSelectedCode());
			}
		} else if (list != null) {
			listKey(keyCode, action, key);
		} else {
			mapKey(keyCode, action, key);
		}
		needsRepaint = true;
	}

	protected void keyRepeated(int keyCode) {
		// Only up and down repeat, and only in lists, so holding a key scrolls without repeating
		// other actions.
		if (list != null && (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN)) {
			keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (list == null) {
			try {
				// Only the map gets key releases, to end a move started in onKeyDown.
				mapCanvas.onKeyUp(getGameAction(keyCode), false);
			} catch (Exception e) {
			}
		}
	}

	private void mapKey(int keyCode, int action, int key) {
		// 4 and 6 step through the route only while it is navigating; otherwise these keys do
		// nothing.
		if (key == 4 || key == 6) {
			if (route != null && route.isNavigating()) {
				if (key == 4) {
					route.previousStep();
				} else {
					route.nextStep();
				}
			}
		} else if (action == FIRE && (state == 14 || state == 74 || state == 131)) {
			pickPoint();
		} else if (key >= 0 || action == FIRE) {
			// The zoom box grows on 5, 7 and fire and shrinks on 8, '*' and '#'.
			mapCanvas.setPendingAction(key == 11 ? 14 : key >= 0 ? key : 12);
		} else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			mapCanvas.onKeyDown(action, keyCode);
		}
	}

	private void listKey(int keyCode, int action, int key) {
		// In a text field '#' goes to the field, with true, instead of acting as a shortcut.
		if (list.editing && key == 11) {
			list.handleKey(true, state);
		} else if (key >= 0) {
			int current = state;
			list.keyCode = key;
			if (list.selectByCode(key, current)) {
				// A shortcut puts its code in App.state; the screen stays until the action moves on.
				state = current;
				listAction(list.getSelectedCode());
			}
		} else if (list.editing && keyCode == -8) {
			list.keyCode = 12;
			list.handleKey(false, state);
		} else if (list.editing && (action == LEFT || action == RIGHT)) {
			list.keyCode = action == LEFT ? 13 : 14;
			list.handleKey(false, state);
		} else if (action == UP || action == DOWN) {
			list.moveSelection(action == UP ? -1 : 1, true);
		} else if (action == FIRE) {
			// Fire in the comment field sends the point, as the left key does; in the other fields
			// it starts the street search.
			if (list.editing && state == 100) {
				leftSoftKey();
			} else if (list.editing) {
				search();
			} else if (list.selected >= 0) {
				listAction(list.getSelectedCode());
			}
		}
	}

	private void listAction(int code) {
		if (state == 13 || state == 21 || state == 23) {
			chooseSearchItem(code);
		} else if (state == 102) {
			// The category index is one below the row code.
			PoiManager.getInstance().setCategoryChecked(code - 1, false);
			int selected = list.selected;
			// The list is rebuilt to show the new check marks, and the cursor is put back on the
			// same row.
			showScreen(102);
			list.selectItem(selected);
		} else if (state == 105) {
			PoiManager.getInstance().selectCategory(code - 1);
			showScreen(100);
		} else if (state == 144) {
			ClubManager.getInstance().toggleSelection(code);
			int selected = list.selected;
			// The club list is relaid without showScreen, so the selection backup taken when the
			// screen opened stays as it was.
			openList("Клубы", RichTextList.buildMarkup(ClubManager.getInstance().getClubNames(), false, ClubManager.getInstance().getSelectionFlags(), null, 0), (byte) 9);
			list.selectItem(selected);
		} else if (code >= 0) {
			showScreen(code);
		}
	}

	private void leftSoftKey() {
		if (dialog.laidOut) {
			dialogAction(dialog.getSelectedCode());
		} else if (state == 1) {
			showScreen(5);
		} else if (state == 14 || state == 74 || state == 131) {
			pickPoint();
		} else if (state == 13 || state == 21 || state == 23) {
			// Opens a dialog over the address screen with Find (code 1) and To map (code 2);
			// dialogAction handles the choice.
			dialog.layout("", new String[] {"<a=1>Найти</a>", "<a=2>На карту</a>"}, false, (byte) 0, 7, (byte) 0, 0, 0);
		} else if (state == 100) {
			PoiManager poi = PoiManager.getInstance();
			poi.comment = list.getFieldText();
			poi.sendAddPoint();
			showScreen(1);
		} else if (state == 143) {
			list.getFieldText();
			ClubManager.getInstance().setCredentials(list.fieldTexts[0], list.fieldTexts[1], true);
			showScreen(1);
		} else if (state == 144) {
			ClubManager.getInstance().sendPrivacy();
			showScreen(1);
		} else if (state == 102) {
			PoiManager.getInstance().requestPoints();
			showScreen(1);
		} else if (list != null && list.selected >= 0) {
			listAction(list.getSelectedCode());
		}
	}

	private void rightSoftKey() {
		if (dialog.laidOut) {
			dialog.reset(0);
		} else if (list != null && list.editing && list.fieldIndex != -1 && !list.fieldTexts[list.fieldIndex].equals("")) {
			list.deleteChar();
		} else if (state == 144) {
			ClubManager.getInstance().restoreSelection();
			showScreen(1);
		} else if (state != 1) {
			// Back targets: 21 to 13, 23 to 21, 102 and 105 to 10, 6 to 11 to the main menu 5, and
			// any other screen to the map.
			showScreen(state == 21 ? 13 : state == 23 ? 21 : state == 102 || state == 105 ? 10 : state >= 6 && state <= 11 ? 5 : 1);
		}
	}

	private void dialogAction(int code) {
		dialog.reset(0);
		if (code == 1) {
			search();
		} else {
			showScreen(1);
		}
	}

	/**
	 * Sends the typed street; in the house list the typed number only orders the list.
	 */
	private void search() {
		String text = list.getFieldText();
		if (state == 23) {
			return;
		}
		// Kept so the address and street screens show the last query in their field.
		lastQuery = text;
		SearchManager.getInstance().searchStreets(text, mapCanvas.getCurrentMapId());
	}

	// ---------------------------------------------------------------- timers and replies

	public void onEvent(byte id) {
		switch (id) {
			// Timer ids from EventScheduler; every event ends in a repaint request.
			case 2:
				mapCanvas.redrawWithoutCache();
				network.send(RequestBuilder.trafficRequest(mapCanvas.getCurrentMapId(), this));
				break;
			case 3:
				statusPanel.resetPanel();
				break;
			case 8:
				PoiManager.getInstance().requestPoints();
				break;
			case 9:
				mapCanvas.finishZoomGesture();
				break;
			case 14:
				mapCanvas.updateFollowing();
				break;
			case 15:
				networkError = true;
				break;
			case 21:
				CellLocator.getInstance().reset();
				message("Местоположение не определено");
				break;
			case 22:
				PopupManager.hidePopup();
				break;
			case 23:
				if (route != null) {
					route.infoVisible = false;
					route.guidanceValid = false;
					mapCanvas.updateScaleBarPosition();
				}
				break;
			case 24:
				if (route != null && route.isRequestPending()) {
					route.onRouteLoaded(true);
					message("Маршрут не найден");
				}
				break;
			case 25:
				TileDownloader.getInstance().flushPending();
				break;
			case 26:
				TileDownloader.getInstance().wakeUp();
				break;
			case 32:
			case 33:
			case 35:
				if (ClubManager.hasInstance()) {
					ClubManager.getInstance().requestClubUsers();
				}
				break;
			case 34:
				if (ClubManager.hasInstance()) {
					ClubManager.getInstance().clearMapUsers();
				}
				break;
			default:
				break;
		}
		needsRepaint = true;
	}

	/**
	 * Receives the end of the connection probe (-1) and each finished request by its type; data
	 * is null when the request failed.
	 */
	public void handleMessage(int type, byte[] data) {
		if (type == -1) {
			// State 2 of the probe counts as no connection. The start-up request is sent either
			// way.
			connectionState = probe.getState() == 2 ? 0 : 1;
			network.send(new PrioritizedItem((byte) 1, this, RequestBuilder.baseUrl + "/startup/?uuid=" + uuid + "&clid=" + clientId));
			return;
		}
		// Failed requests leave the network error in the status line; these handlers also clean up.
		if (data == null && type != 2 && type != 19 && type != 24 && type != 33 && type != 34) {
			needsRepaint = true;
			return;
		}
		switch (type) {
			case 1:
				AppInfo info = ResponseParser.parseStartup(data);
				if (info == null) {
					break;
				}
				startup = info;
				if (info.uuid != null) {
					uuid = info.uuid;
				}
				sessionState = 1;
				urlPartner = info.actionUrl;
				// The maps list is fetched only when the server's maps are newer than the stored
				// ones.
				if (info.mapsUpdated > MapView.readVersion()) {
					mapsVersion = info.mapsUpdated;
					network.send(new PrioritizedItem((byte) 2, this, RequestBuilder.baseUrl + "/maps/?uuid=" + uuid));
				}
				if (showPoints) {
					PoiManager.getInstance().requestPoints();
				}
				// The news screen opens only while the map is shown, so it never takes over
				// another screen.
				if (state == 1 && (info.newsText != null || info.banner != null || info.minVersion != null && compareVersions(preVersion, info.minVersion) < 0)) {
					showScreen(50);
				}
				break;
			case 2:
				// While applyMapData asks for more and the retry counter is not -1, the maps
				// request is sent again; otherwise an open maps screen is rebuilt.
				if (mapCanvas.applyMapData(data) && MapView.retryCounter != -1) {
					network.send(new PrioritizedItem((byte) 2, this, RequestBuilder.baseUrl + "/maps/?uuid=" + uuid));
				} else if (state == 8) {
					showScreen(8);
				}
				break;
			case 3:
				StringPair statistics = ResponseParser.parseStatistics(data);
				if (statistics != null) {
					jamLevel = statistics.first;
				}
				break;
			case 5:
				PoiManager.getInstance().loadCategories(data);
				break;
			case 6:
				PoiManager.getInstance().saveIcons(data);
				break;
			case 7:
				AppInfo link = ResponseParser.parseRedirect(data);
				if (link != null && link.banner != null) {
					urlRoute = link.banner;
					ready = true;
				}
				break;
			case 8:
				SearchManager.getInstance().handleResponse(data);
				break;
			case 9:
				// When no house list is loaded, the chosen street itself becomes the only item and
				// is shown directly with code 2.
				if (SearchManager.getInstance().loadHouses(data)) {
					showScreen(23);
				} else if (chosenStreet != null) {
					shownItems = new Settings[] {chosenStreet};
					chooseSearchItem(2);
				}
				break;
			case 19:
				// Timer 24 would report the route as not found, so it is cancelled as soon as a
				// route reply arrives.
				EventScheduler.getInstance().cancel((byte) 24);
				if (route != null && !route.parseRoute(data)) {
					message("Маршрут не найден");
				}
				break;
			case 20:
				PoiManager poi = PoiManager.getInstance();
				poi.loadGpx(inflate(data));
				PoiManager.refreshMap();
				if (showPoints) {
					poi.updateMapPois();
				}
				break;
			case 24:
				// Cancels timer 21, which would otherwise reset the locator and report that no
				// location was found.
				EventScheduler.getInstance().cancel((byte) 21);
				if (!CellLocator.getInstance().parseLocationResponse(data)) {
					message("Местоположение не определено");
				}
				break;
			case 25:
				String result = PoiManager.parseAddPointResult(data);
				// The text "true" means the point was added; any other text is shown as the error.
				if ("true".equals(result)) {
					message("Точка добавлена");
					PoiManager.getInstance().requestPoints();
				} else {
					message(result != null ? result : "Точка не добавлена");
				}
				break;
			case 33:
				if (ClubManager.getInstance().handleLoginResponse(data)) {
					message("Ошибка входа");
				}
				break;
			case 34:
				if (ClubManager.getInstance().handleTokenResponse(data) == 1) {
					message("Ошибка входа");
				} else {
					ClubManager.getInstance().requestUserPrefs();
				}
				break;
			case 36:
				ClubManager.getInstance().handleClubsResponse(data);
				break;
			case 37:
				ClubManager.getInstance().handleUserPrefsResponse(data);
				break;
			case 38:
				ClubManager.getInstance().handleUsersResponse(inflate(data));
				break;
			default:
				break;
		}
		needsRepaint = true;
	}

	/**
	 * Replies asked for compressed come as gzip; anything else is returned as it is.
	 */
	private static byte[] inflate(byte[] data) {
		// Gzip data starts with bytes 0x1f and 0x8b (31 and -117 as signed bytes). If
		// decompression throws, the raw bytes are returned.
		if (data.length > 1 && data[0] == 31 && data[1] == -117) {
			try {
				return CompressionUtil.decompress(data);
			} catch (Exception e) {
			}
		}
		return data;
	}

	// ---------------------------------------------------------------- callbacks from the map

	public void onMapChanged() {
		// A new map drops the route, the search marker, the user points and the club users that
		// belonged to the old map.
		if (route != null) {
			route.stopNavigation();
			route = null;
			hintPanel = null;
		}
		SearchManager.clearMarker();
		PoiManager.refreshMap();
		if (ClubManager.hasInstance()) {
			ClubManager.getInstance().clearMapUsers();
		}
		needsRepaint = true;
	}

	public void onZoomChanged() {
		if (route != null) {
			route.updateInfoPosition();
		}
		needsRepaint = true;
	}

	public void setTracking(boolean tracking) {
		trackingEnabled = tracking;
	}
}
