/*
 * Manages a club session: signing in, fetching the club list and user preferences, and showing
 * club members as markers on the map. Sign-in runs in three steps: requestLogin, then
 * handleLoginResponse, which encrypts the credentials with the received key and posts them, then
 * handleTokenResponse, which stores the token. After sign-in, preference, club-list and club-user
 * replies go through the handle*Response methods, which can request the next step. Login,
 * password, privacy and the club list with icons persist in one record-store record. saveState
 * writes that record and the constructor reads it back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ClubManager extends BaseParser
{
    /**
     * Lazily created singleton. destroy() drops it, so the next getInstance() builds a fresh
     * object that reloads the persisted record.
     */
    private static ClubManager instance = null;
    private App app;
    private MapView mapView;
    /**
     * Text before the first '#' of the "key" element in the login reply. handleLoginResponse
     * rejoins it with keySecondPart before splitting again to build the encoder keys.
     */
    private String keyFirstPart;
    private String keySecondPart;
    /**
     * Taken from the login reply and echoed back in the credentials post so the two requests
     * match.
     */
    private String requestId;
    /**
     * Persisted. autoLogin proceeds only when this is true and a non-empty password was stored.
     */
    private boolean rememberLogin;
    private String token = "";
    private String login = "";
    private String password = "";
    /**
     * Decides whether a successful token reply returns 2 (automatic login) or 0 (credentials
     * entered by the user).
     */
    private boolean autoLoginMode;
    /**
     * Null until restored from storage or received from the server. Its valid flag is not
     * persisted and is cleared whenever the token is dropped.
     */
    private ClubList clubList;
    /**
     * Persisted flag. Index 0 of the selection toggles it, it is sent as 1 or 0, and it picks
     * which half of the status icon is drawn.
     */
    private boolean privacy;
    /**
     * Per-club copy of the selected flags made by backupSelection. It is indexed like
     * clubList.clubs, so the list must not be replaced between backup and restore.
     */
    private boolean[] savedSelection;
    private boolean savedPrivacy;
    /**
     * Comma-separated ids of the selected clubs, rebuilt by buildSelectedIds before each use.
     */
    private String selectedClubIds = "";
    private ClubUsers users;
    private ImageCache imageCache;
    /**
     * Map centre, in zoom-scaled pixels, at the time the last club-users request was actually
     * queued. checkMapMoved measures movement from here.
     */
    private int lastCenterX;
    private int lastCenterY;
    private Image statusIcon;
    private int iconX;
    private int iconY;
    /**
     * True from requestLogin until the login or token reply has been handled.
     */
    private boolean requestPending;
    /**
     * Cleared by detach, set again by sendPrivacy when at least one club is selected.
     * shouldFetchClubs requires it.
     */
    private boolean enabled = true;
    
    /**
     * Restores persisted state. A failed icon load leaves statusIcon null, and getIconWidth then
     * reports 0.
     */
    private ClubManager(final App app, final MapView mapView) {
        super();
        this.app = app;
        this.mapView = mapView;
        this.imageCache = FontRenderer.imageLoader;
        this.iconX = DeviceDetector.getFeatureMask() + 1;
        try {
            this.statusIcon = Image.createImage("/status_uc.png");
        }
        catch (IOException ex) {}
        this.users = new ClubUsers();
        RecordStore store = null;
        try {
            // The record is read field by field in exactly the order saveState writes it: remember
            // flag, club count, then per club id, version, name, selected flag, icon length and
            // icon bytes, then login, password and privacy. Changing one side without the other
            // corrupts every later field.
            store = RecordStore.openRecordStore("", true);
            if (0 != store.getNumRecords()) {
                final byte[] record = store.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                this.rememberLogin = dataInputStream.readBoolean();
                final int clubCount;
                if ((clubCount = dataInputStream.readInt()) > 0) {
                    (this.clubList = new ClubList()).clubs = new MenuItem[clubCount];
                    for (int n = 0; n < this.clubList.clubs.length; ++n) {
                        this.clubList.clubs[n] = new MenuItem();
                        this.clubList.clubs[n].id = dataInputStream.readInt();
                        this.clubList.clubs[n].version = dataInputStream.readInt();
                        this.clubList.clubs[n].name = dataInputStream.readUTF();
                        this.clubList.clubs[n].selected = dataInputStream.readBoolean();
                        this.clubList.clubs[n].iconData = new byte[dataInputStream.readInt()];
                        dataInputStream.read(this.clubList.clubs[n].iconData);
                        this.clubList.clubs[n].icon = ImageDecoder.createImage(this.clubList.clubs[n].iconData);
                        // The icon is cached under the club id as text, and the same text becomes
                        // the imageKey. expandImageTags later emits that key, so the cache entry
                        // and the key must agree.
                        this.imageCache.putImage(this.clubList.clubs[n].icon, new StringBuffer().append("").append(this.clubList.clubs[n].id).toString());
                        this.clubList.clubs[n].imageKey = new StringBuffer().append("").append(this.clubList.clubs[n].id).toString();
                    }
                }
                this.login = dataInputStream.readUTF();
                this.password = StringUtil.xorStrings(dataInputStream.readUTF(), "");
                this.privacy = dataInputStream.readBoolean();
                dataInputStream.close();
            }
            else {
                this.rememberLogin = false;
            }
        }
        catch (Exception ex2) {
            this.rememberLogin = false;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
        }
        // A restored object never carries a token, so hasToken stays false until a token reply or
        // a reply containing a token element arrives.
        this.token = "";
    }
    
    public static ClubManager getInstance() {
        if (ClubManager.instance == null) {
            ClubManager.instance = new ClubManager(App.getInstance(), MapView.getInstance());
        }
        return ClubManager.instance;
    }
    
    public static boolean hasInstance() {
        if (ClubManager.instance != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Removes the markers and persists state before dropping the instance, so the next instance
     * sees the latest selection.
     */
    public static void destroy() {
        if (ClubManager.instance != null) {
            ClubManager.instance.clearMapUsers();
            ClubManager.instance.saveState();
            ClubManager.instance = null;
        }
    }
    
    /**
     * Unlike destroy, this keeps the instance and its token. It only hides the markers and stops
     * shouldFetchClubs from returning true until sendPrivacy re-enables fetching.
     */
    public final void detach() {
        this.clearMapUsers();
        this.enabled = false;
    }
    
    public final void clearPassword() {
        this.password = "";
    }
    
    public final boolean isRequestPending() {
        return this.requestPending;
    }
    
    public final boolean hasToken() {
        if (!this.token.equals("")) {
            return true;
        }
        return false;
    }
    
    public final String getToken() {
        return this.token;
    }
    
    public final String getUserLogin() {
        return this.login;
    }
    
    /**
     * The ids are rebuilt first so that fetching is re-enabled only when at least one club is
     * selected. The preferences request carries privacy as 1 or 0, never the -1 that means "no
     * change".
     */
    public final void sendPrivacy() {
        this.buildSelectedIds();
        if (!this.selectedClubIds.equals("")) {
            this.enabled = true;
        }
        NetworkClient.getInstance().send(this.buildUserPrefsRequest(this.app, (this.privacy ? 1 : 0)));
    }
    
    /**
     * The logout URL must be built before the token is cleared, because it carries the current
     * token. Marking the list invalid before destroy means a club list still held in memory is
     * refetched after the next sign-in.
     */
    public final void logout() {
        final NetworkClient client = NetworkClient.getInstance();
        final App app = this.app;
        final StringBuffer sb = new StringBuffer();
        sb.append(RequestBuilder.baseUrl);
        sb.append("/yarsa_logout/?token=");
        sb.append(this.token);
        sb.append("&logout=yes");
        sb.append("&uuid=");
        sb.append(App.uuid);
        client.send(new PrioritizedItem((byte)35, app, sb.toString()));
        this.token = "";
        if (this.clubList != null) {
            this.clubList.valid = false;
        }
        destroy();
    }
    
    /**
     * A login started from entered credentials. autoLoginMode false makes the token reply return 0
     * rather than 2.
     */
    public final void setCredentials(final String login, final String password, final boolean rememberLogin) {
        this.login = login;
        this.password = password;
        this.rememberLogin = rememberLogin;
        this.autoLoginMode = false;
        this.requestLogin();
    }
    
    /**
     * Without a stored password and the remember flag, the instance is discarded instead of
     * attempting a login.
     */
    public final void autoLogin() {
        if (this.password != null && this.password.length() > 0 && this.rememberLogin) {
            this.autoLoginMode = true;
            this.requestLogin();
        }
        else {
            destroy();
        }
    }
    
    public final boolean privacyRemembered() {
        return this.privacy;
    }
    
    /**
     * First step of the sign-in handshake. It marks a request as pending and queues a plain
     * request carrying only the device uuid, with App as the item's parent.
     */
    private void requestLogin() {
        this.requestPending = true;
        final NetworkClient client = NetworkClient.getInstance();
        final App app = this.app;
        final StringBuffer sb;
        (sb = new StringBuffer()).append(RequestBuilder.baseUrl);
        sb.append("");
        sb.append("?uuid=");
        sb.append(App.uuid);
        client.send(new PrioritizedItem((byte)33, app, sb.toString()));
    }
    
    /**
     * Returns true when sign-in cannot continue: there was no parser, an error element arrived,
     * parsing threw, or neither a key nor a request_id was found. Returns false once the encrypted
     * credentials have been queued. requestPending is cleared only on the failure paths here.
     */
    public final boolean handleLoginResponse(final byte[] reply) {
        final ResponseAttributes parseResponse = createParser(reply);
        boolean b = true;
        if (parseResponse != null) {
            try {
                for (String obj = nextTag(parseResponse); obj != null; obj = nextTag(parseResponse)) {
                    if (obj.compareTo("error") == 0) {
                        this.requestPending = false;
                        return true;
                    }
                    if (obj.compareTo("response") != 0) {
                        continue;
                    }
                    for (String s = parseUntil(obj, parseResponse); s != null; s = parseUntil(obj, parseResponse)) {
                        if (s.compareTo("key") == 0) {
                            final String key = readStringOrNull(parseResponse);
                            final int index;
                            // The key is split at the first '#'. A key without '#' makes indexOf
                            // return -1, so substring throws, the catch sets b back to true, and
                            // the login is treated as failed.
                            this.keyFirstPart = key.substring(0, index = key.indexOf(35));
                            this.keySecondPart = key.substring(index + 1, key.length());
                            b = false;
                        }
                        else {
                            if (s.compareTo("request_id") != 0) {
                                continue;
                            }
                            this.requestId = readStringOrNull(parseResponse);
                            b = false;
                        }
                    }
                }
            }
            catch (Exception ex) {
                b = true;
            }
        }
        if (!b) {
            // Login and password are XML-escaped so quotes or ampersands in them cannot break the
            // credentials element before it is encrypted.
            final String credentials = new StringBuffer().append("<credentials login=\"").append(escapeAttribute(this.login)).append("\" password=\"").append(escapeAttribute(this.password)).append("\"/>").toString();
            final String fullKey = new StringBuffer().append(this.keyFirstPart).append("#").append(this.keySecondPart).toString();
            String encodedCredentials = "";
            final ChunkedEncoder encoder = new ChunkedEncoder();
            try {
                final String keyText = fullKey;
                final int separatorIndex;
                // The rejoined key is split again. The part before '#' becomes secondKey and the
                // part after becomes firstKey, both read as hexadecimal. For example, "a1#ff"
                // gives secondKey 161 and firstKey 255.
                if ((separatorIndex = keyText.indexOf(35)) < 0) {
                    throw new Exception("Invalid key format");
                }
                encoder.secondKey = new BigInteger(keyText.substring(0, separatorIndex), 16);
                encoder.firstKey = new BigInteger(keyText.substring(separatorIndex + 1, keyText.length()), 16);
                final byte[] encrypted = encoder.encode(credentials);
                // The encrypted bytes are sent as Base64 text.
                encodedCredentials = StringCodec.base64Encode(encrypted, encrypted.length);
            }
            catch (Throwable t) {}
            // names and blocks are parallel arrays: the value at each index is sent under the name
            // at the same index.
            final String[] names = new String[] { "credentials", "request_id", "uuid" };
            final byte[][] values = new byte[][] { encodedCredentials.getBytes(), this.requestId.getBytes(), App.uuid.getBytes() };
            final NetworkClient client = NetworkClient.getInstance();
            final PrioritizedItem item;
            (item = new PrioritizedItem()).priority = 34;
            item.mode = 2;
            item.parent = this.app;
            item.names = names;
            item.blocks = values;
            item.label = new StringBuffer().append(RequestBuilder.baseUrl).append("").toString();
            client.send(item);
        }
        else {
            this.requestPending = false;
        }
        return b;
    }
    
    /**
     * Replaces the five XML special characters with entities. For example, a"b& becomes
     * a&quot;b&amp;. A null input is returned as null.
     */
    private static String escapeAttribute(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Second reply of the handshake. Returns 1 on failure, or when no token element was found. On
     * success it returns 0 for a user-entered login and 2 for autoLogin. requestPending is cleared
     * on every path, including a parse exception.
     */
    public final byte handleTokenResponse(final byte[] reply) {
        final ResponseAttributes parseResponse = createParser(reply);
        byte b = 1;
        if (parseResponse != null) {
            try {
                for (String obj = nextTag(parseResponse); obj != null; obj = nextTag(parseResponse)) {
                    if (obj.compareTo("error") == 0) {
                        b = 1;
                        this.requestPending = false;
                        return b;
                    }
                    if (obj.compareTo("response") != 0) {
                        continue;
                    }
                    for (String s = parseUntil(obj, parseResponse); s != null; s = parseUntil(obj, parseResponse)) {
                        if (s.compareTo("token") == 0) {
                            for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                                parseResponse.getAttributeName(i).equals("valid_till");
                            }
                            this.token = readStringOrNull(parseResponse);
                            // The token text replaces any previous token. The return code is
                            // chosen here from autoLoginMode.
                            b = (byte)(this.autoLoginMode ? 2 : 0);
                        }
                        else {
                            // An error element inside the response is read past and otherwise
                            // ignored, so b keeps whatever value it had.
                            if (s.compareTo("error") != 0) {
                                continue;
                            }
                            for (int count = parseResponse.attributeCount, j = 0; j < count; ++j) {
                                final String key;
                                if (!(key = parseResponse.getAttributeName(j)).equals("retry_time")) {
                                    key.equals("code");
                                }
                            }
                            readStringOrNull(parseResponse);
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        this.requestPending = false;
        return b;
    }
    
    public final boolean hasClubs() {
        // A stored list counts only while a token exists and the list has not been invalidated by
        // logout or a rejected token.
        if (this.hasToken() && this.clubList != null && this.clubList.valid && this.clubList.clubs.length > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * clubIds names the clubs whose full information (including icons of size 14) is wanted. The
     * token and uuid are always appended.
     */
    private PrioritizedItem buildClubListRequest(final App app, final String clubIds) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(RequestBuilder.baseUrl);
        sb.append("/clublist?");
        sb.append("fullinfo=");
        sb.append(clubIds);
        sb.append("&iconsz=");
        sb.append(14);
        sb.append("&uuid=");
        sb.append(App.uuid);
        sb.append("&token=");
        sb.append(this.token);
        return new PrioritizedItem((byte)36, app, sb.toString());
    }
    
    /**
     * Also serves as the initial club-list fetch. With no list yet it asks for "-1". With a list
     * it asks for the ids whose icon is null. For example, clubs 3 (no icon) and 8 (icon) give
     * "3". When every icon is present the request is still queued, with an empty fullinfo value.
     */
    private void requestMissingIcons() {
        if (this.hasToken()) {
            String clubIds = "";
            if (this.clubList != null) {
                final StringBuffer sb = new StringBuffer();
                for (int length = this.clubList.clubs.length, i = 0; i < length; ++i) {
                    if (this.clubList.clubs[i].icon == null) {
                        if (sb.length() != 0) {
                            sb.append(",");
                        }
                        sb.append(this.clubList.clubs[i].id);
                    }
                }
                if (sb.length() != 0) {
                    clubIds = sb.toString();
                }
            }
            else {
                clubIds = "-1";
            }
            NetworkClient.getInstance().send(this.buildClubListRequest(this.app, clubIds));
        }
    }
    
    /**
     * Returns -2 for an error element, -1 when there was no parser, parsing threw, or no
     * token_result attribute was present, and otherwise the token_result value. A retry is
     * scheduled only on the no-parser and exception paths, because the error and token_result
     * returns leave before that check.
     */
    public final int handleClubsResponse(final byte[] reply) {
        boolean b = false;
        final ResponseAttributes parseResponse = createParser(reply);
        int n = -1;
        if (parseResponse != null) {
            try {
                String obj = nextTag(parseResponse);
                final Vector vector = new Vector();
                for (; obj != null; obj = nextTag(parseResponse)) {
                    if (obj.compareTo("error") == 0) {
                        n = -2;
                        return n;
                    }
                    if (obj.compareTo("clubs") != 0) {
                        continue;
                    }
                    for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                        // Any token_result other than 2 drops the session at once and returns that
                        // code without reading the clubs.
                        if (parseResponse.getAttributeName(i).equals("token_result") && (n = Integer.parseInt(parseResponse.getAttributeValue(i))) != 2) {
                            this.invalidateSession();
                            return n;
                        }
                    }
                    for (String str = parseUntil(obj, parseResponse); str != null; str = parseUntil(obj, parseResponse)) {
                        if (str.compareTo("token") == 0) {
                            this.token = readStringOrNull(parseResponse);
                        }
                        else if (str.compareTo("club") == 0) {
                            final MenuItem club = new MenuItem();
                            for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                                final String attribute;
                                if ((attribute = parseResponse.getAttributeName(i)).equals("")) {
                                    club.id = Integer.parseInt(parseResponse.getAttributeValue(i));
                                }
                                else if (attribute.equals("version")) {
                                    club.version = Integer.parseInt(parseResponse.getAttributeValue(i));
                                }
                                else if (attribute.equals("name")) {
                                    club.name = parseResponse.getAttributeValue(i);
                                }
                            }
                            for (String child = parseUntil(str, parseResponse); child != null; child = parseUntil(str, parseResponse)) {
                                if (child.compareTo("icon") == 0) {
                                    final String encodedIcon = readStringOrNull(parseResponse);
                                    // Icons arrive Base64-encoded. Both the raw bytes (for saving)
                                    // and the decoded image are kept.
                                    final byte[] byteArray = StringCodec.base64Decode(encodedIcon).toByteArray();
                                    club.iconData = byteArray;
                                    club.icon = ImageDecoder.createImage(byteArray);
                                }
                            }
                            vector.addElement(club);
                        }
                    }
                }
                final MenuItem[] clubs;
                // Every received club starts selected and gets its icon cached under its id. The
                // merge below then overrides the selection for clubs already known.
                final int size = (clubs = new MenuItem[vector.size()]).length;
                for (int j = 0; j < size; ++j) {
                    clubs[j] = (MenuItem)vector.elementAt(j);
                    if (clubs[j].icon != null) {
                        this.imageCache.putImage(clubs[j].icon, new StringBuffer().append("").append(clubs[j].id).toString());
                    }
                    clubs[j].imageKey = new StringBuffer().append("").append(clubs[j].id).toString();
                    clubs[j].selected = true;
                }
                // Keep selection of clubs that are already known, and their icons where the reply has none
                boolean missingIcon = false;
                if (this.clubList != null && this.clubList.clubs != null) {
                    int k = 0;
                    final int length = this.clubList.clubs.length;
                    while (k < length) {
                        int j = 0;
                        while (j < size) {
                            if (clubs[j].id == this.clubList.clubs[k].id) {
                                clubs[j].selected = this.clubList.clubs[k].selected;
                                if (clubs[j].icon == null) {
                                    clubs[j].iconData = this.clubList.clubs[k].iconData;
                                    clubs[j].icon = this.clubList.clubs[k].icon;
                                }
                            }
                            ++j;
                        }
                        ++k;
                    }
                    // missingIcon is computed only when an earlier list existed. On the very first
                    // reply it stays false.
                    int i = 0;
                    while (i < size) {
                        if (clubs[i].icon == null) {
                            missingIcon = true;
                            break;
                        }
                        ++i;
                    }
                }
                final String outdatedIds;
                // The new list is held back only when some clubs are new or have a higher version
                // and some icon is still missing. In that case full information is requested for
                // those ids, and the old list stays in place. For example, old club 5 at version 1
                // and a reply with club 5 at version 2 but no icon trigger a request with
                // fullinfo=5.
                if (!(outdatedIds = this.findOutdatedClubIds(clubs)).equals("") && missingIcon) {
                    if (this.hasToken()) {
                        NetworkClient.getInstance().send(this.buildClubListRequest(this.app, outdatedIds));
                    }
                }
                else {
                    (this.clubList = new ClubList()).clubs = clubs;
                    this.clubList.valid = true;
                    this.saveState();
                    this.requestClubUsers();
                }
                b = true;
            }
            catch (Exception ex) {
                n = -1;
            }
        }
        if (!b) {
            // users.retryDelayMs comes from the last users reply, or from a fresh ClubUsers if
            // none arrived yet.
            EventScheduler.getInstance().scheduleOnce((byte)33, this.users.retryDelayMs);
        }
        return n;
    }
    
    /**
     * -1 requests the stored preferences without changing the privacy value.
     */
    public final void requestUserPrefs() {
        if (this.hasToken()) {
            NetworkClient.getInstance().send(this.buildUserPrefsRequest(this.app, -1));
        }
    }
    
    /**
     * With privacyValue 1 the path is "/userprefs?privacy=1&uuid=…&token=…". With -1 the privacy
     * parameter is left out entirely.
     */
    private PrioritizedItem buildUserPrefsRequest(final App app, final int privacyValue) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(RequestBuilder.baseUrl);
        sb.append("/userprefs?");
        if (privacyValue != -1) {
            sb.append("privacy=");
            sb.append(privacyValue);
            sb.append("&");
        }
        sb.append("uuid=");
        sb.append(App.uuid);
        sb.append("&token=");
        sb.append(this.token);
        return new PrioritizedItem((byte)37, app, sb.toString());
    }
    
    /**
     * Returns -2 for an error element, -1 for a missing parser, a parse failure or an absent
     * token_result, and otherwise the token_result value. After a successful parse it persists the
     * privacy flag and asks for the club list.
     */
    public final int handleUserPrefsResponse(final byte[] reply) {
        final ResponseAttributes parseResponse = createParser(reply);
        int n = -1;
        if (parseResponse != null) {
            try {
                for (String obj = nextTag(parseResponse); obj != null; obj = nextTag(parseResponse)) {
                    if (obj.compareTo("error") == 0) {
                        n = -2;
                        return n;
                    }
                    if (obj.compareTo("userprefs") != 0) {
                        continue;
                    }
                    for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                        if (parseResponse.getAttributeName(i).equals("token_result") && (n = Integer.parseInt(parseResponse.getAttributeValue(i))) != 2) {
                            this.invalidateSession();
                            return n;
                        }
                    }
                    for (String str = parseUntil(obj, parseResponse); str != null; str = parseUntil(obj, parseResponse)) {
                        if (str.compareTo("token") == 0) {
                            this.token = readStringOrNull(parseResponse);
                        }
                        else if (str.compareTo("privacy") == 0) {
                            // Only the text "1" turns privacy on. Any other number turns it off,
                            // and non-numeric text throws and returns -1.
                            this.privacy = (Integer.parseInt(readStringOrNull(parseResponse)) == 1);
                        }
                    }
                }
                this.saveState();
                this.requestMissingIcons();
                return n;
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return n;
    }
    
    /**
     * Without a valid club list this fetches clubs first. handleClubsResponse then calls back here
     * once the list is installed. Nothing is sent unless a token exists, at least one club is
     * selected, and fetching is enabled.
     */
    public final void requestClubUsers() {
        if (this.hasToken()) {
            if (this.clubList == null || !this.clubList.valid) {
                this.requestMissingIcons();
                return;
            }
            if (this.shouldFetchClubs()) {
                final Keyframe keyframe = App.mapCanvas.getViewBounds();
                final NetworkClient client = NetworkClient.getInstance();
                final App app = this.app;
                // The view bounds object carries the zoom level in index and the corners in time
                // (top latitude), x (left longitude), y (bottom latitude) and z (right longitude).
                final int zoom = keyframe.index;
                final double topLat = keyframe.time;
                final double leftLon = keyframe.x;
                final double bottomLat = keyframe.y;
                final double rightLon = keyframe.z;
                final StringBuffer sb;
                (sb = new StringBuffer()).append(RequestBuilder.baseUrl);
                sb.append("/clubusers?zoom=");
                // The zoom is sent inverted. For example, an index of 5 is sent as 23 - 5 = 18.
                sb.append(23 - zoom);
                sb.append("&tl_lat=");
                sb.append(MapView.formatCoordinate(topLat));
                sb.append("&tl_lon=");
                sb.append(MapView.formatCoordinate(leftLon));
                sb.append("&br_lat=");
                sb.append(MapView.formatCoordinate(bottomLat));
                sb.append("&br_lon=");
                sb.append(MapView.formatCoordinate(rightLon));
                sb.append("&clubids=");
                sb.append(this.selectedClubIds);
                sb.append("&mobile=true");
                sb.append("&uuid=");
                sb.append(App.uuid);
                sb.append("&token=");
                sb.append(this.token);
                sb.append("&gzip");
                // The centre is recorded only when the request was accepted for sending, so
                // checkMapMoved keeps measuring from the last request that actually went out.
                if (client.send(new PrioritizedItem((byte)38, app, sb.toString()))) {
                    final Range centerPoint = this.mapView.getCenterPoint();
                    this.lastCenterX = (int)centerPoint.start;
                    this.lastCenterY = (int)centerPoint.end;
                }
            }
        }
    }
    
    /**
     * Returns -2 for an error element, -1 for a missing parser, a parse failure or an absent
     * token_result, and otherwise the token_result value. A users element replaces the whole
     * ClubUsers object, so timing values not present in the reply fall back to that object's
     * defaults.
     */
    public final int handleUsersResponse(final byte[] reply) {
        boolean b = false;
        final ResponseAttributes parseResponse = createParser(reply);
        int n = -1;
        if (parseResponse != null) {
            try {
                for (String obj = nextTag(parseResponse); obj != null; obj = nextTag(parseResponse)) {
                    if (obj.compareTo("error") == 0) {
                        n = -2;
                        return n;
                    }
                    if (obj.compareTo("users") != 0) {
                        continue;
                    }
                    this.users = new ClubUsers();
                    final Vector vector = new Vector();
                    for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                        if (parseResponse.getAttributeName(i).equals("token_result") && (n = Integer.parseInt(parseResponse.getAttributeValue(i))) != 2) {
                            this.invalidateSession();
                            return n;
                        }
                    }
                    for (String str = parseUntil(obj, parseResponse); str != null; str = parseUntil(obj, parseResponse)) {
                        if (str.compareTo("meta") == 0) {
                            for (String child = parseUntil(str, parseResponse); child != null; child = parseUntil(str, parseResponse)) {
                                if (child.compareTo("next_update") == 0) {
                                    // Server timings are given in seconds and stored in
                                    // milliseconds. For example, next_update 30 becomes 30000.
                                    this.users.nextUpdateMs = 1000 * Integer.parseInt(readStringOrNull(parseResponse));
                                }
                                else if (child.compareTo("users_expire_in") == 0) {
                                    this.users.usersExpireMs = 1000 * Integer.parseInt(readStringOrNull(parseResponse));
                                }
                                else if (child.compareTo("retry_timeout") == 0) {
                                    this.users.retryDelayMs = 1000 * Integer.parseInt(readStringOrNull(parseResponse));
                                }
                            }
                        }
                        else if (str.compareTo("user") == 0) {
                            final MapMarker marker = new MapMarker();
                            for (int count = parseResponse.attributeCount, i = 0; i < count; ++i) {
                                final String attribute;
                                if ((attribute = parseResponse.getAttributeName(i)).equals("lat")) {
                                    marker.lat = Double.parseDouble(parseResponse.getAttributeValue(i));
                                }
                                else if (attribute.equals("lon")) {
                                    marker.lon = Double.parseDouble(parseResponse.getAttributeValue(i));
                                }
                                else if (attribute.equals("userlogin")) {
                                    marker.login = StringCodec.encodeCyrillic(StringCodec.base64Decode(parseResponse.getAttributeValue(i)).toString());
                                    // The marker kind becomes 0 when the decoded login equals the
                                    // signed-in user, 1 for any other non-empty login, and 2 (set
                                    // below) when the login is missing or empty.
                                    if (marker.login.equals(this.login)) {
                                        marker.kind = 0;
                                    }
                                    else if (marker.login.length() > 0) {
                                        marker.kind = 1;
                                    }
                                }
                            }
                            if (marker.login == null || marker.login.length() == 0) {
                                marker.kind = 2;
                            }
                            // The element text is Base64-decoded and converted, and any ":[id]:"
                            // tags in it become image markup for the club icons.
                            marker.label = this.expandImageTags(StringCodec.encodeCyrillic(StringCodec.base64Decode(readStringOrNull(parseResponse)).toString()));
                            vector.addElement(marker);
                        }
                    }
                    this.users.members = new MapMarker[vector.size()];
                    vector.copyInto(this.users.members);
                }
                // Screen positions are resolved before the markers are pushed, because
                // pushUsersToMap copies x and y from each member. The next refresh and the expiry
                // are then scheduled from the reply's timings.
                this.resolveUserCoords();
                this.pushUsersToMap();
                b = true;
                EventScheduler.getInstance().scheduleOnce((byte)35, this.users.nextUpdateMs);
                EventScheduler.getInstance().scheduleOnce((byte)34, this.users.usersExpireMs);
            }
            catch (Exception ex) {
                n = -1;
            }
        }
        if (!b) {
            EventScheduler.getInstance().scheduleOnce((byte)33, this.users.retryDelayMs);
        }
        return n;
    }
    
    /**
     * Drops the token, the markers and the list's valid flag, then persists. A later
     * requestClubUsers therefore refetches the list instead of using stale clubs.
     */
    private void invalidateSession() {
        this.token = "";
        this.clearMapUsers();
        if (this.clubList != null) {
            this.clubList.valid = false;
        }
        this.saveState();
    }
    
    /**
     * Undoes edits made since backupSelection and discards the backup, so a second call does
     * nothing.
     */
    public final void restoreSelection() {
        if (this.clubList != null && this.savedSelection != null) {
            this.privacy = this.savedPrivacy;
            for (int length = this.clubList.clubs.length, i = 0; i < length; ++i) {
                this.clubList.clubs[i].selected = this.savedSelection[i];
            }
            this.savedSelection = null;
        }
    }
    
    /**
     * Copies the privacy flag and each club's selected flag so that restoreSelection can undo
     * later toggles.
     */
    public final void backupSelection() {
        if (this.clubList != null) {
            final int length = this.clubList.clubs.length;
            this.savedSelection = new boolean[length];
            this.savedPrivacy = this.privacy;
            for (int i = 0; i < length; ++i) {
                this.savedSelection[i] = this.clubList.clubs[i].selected;
            }
        }
    }
    
    /**
     * Returns an empty key for an unknown id. expandImageTags then emits no markup for that tag.
     */
    private String getClubImageKey(final int clubId) {
        if (this.clubList != null) {
            for (int length = this.clubList.clubs.length, i = 0; i < length; ++i) {
                if (this.clubList.clubs[i].id == clubId) {
                    return this.clubList.clubs[i].imageKey;
                }
            }
        }
        return "";
    }
    
    // Replaces ":[clubId]:" tags with "<image=key>" markup for known clubs
    private String expandImageTags(final String s) {
        // Traced example: "hi :[7]: x", with club 7 keyed "7", yields "hi <image=7> x". A tag with
        // an unknown id or non-numeric content is removed entirely. The characters of an unclosed
        // ":[" tag are never copied out.
        final char[] charArray = s.toCharArray();
        int i = -1;
        boolean inTag = false;
        final StringBuffer sb = new StringBuffer();
        final StringBuffer result = new StringBuffer();
        while (++i < charArray.length) {
            final char c;
            // A ':' that is not followed by '[' falls through and is copied like any other
            // character.
            if ((c = charArray[i]) == ':') {
                if (i + 1 < charArray.length && charArray[i + 1] == '[') {
                    inTag = true;
                    ++i;
                    continue;
                }
            }
            else if (c == ']' && i + 1 < charArray.length && charArray[i + 1] == ':') {
                inTag = false;
                ++i;
                String imageKey = "";
                try {
                    imageKey = this.getClubImageKey(Integer.parseInt(sb.toString()));
                }
                catch (NumberFormatException ex) {}
                if (!imageKey.equals("")) {
                    result.append("<image=");
                    result.append(imageKey);
                    result.append(">");
                }
                sb.setLength(0);
                continue;
            }
            if (inTag) {
                sb.append(c);
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }
    
    /**
     * Overlay type 3 is the same type pushUsersToMap adds items under, so this removes the club
     * markers shown by this class.
     */
    public final void clearMapUsers() {
        if (this.users != null) {
            this.users.members = null;
        }
        this.mapView.setOverlayType((byte)3);
    }
    
    private void resolveUserCoords() {
        if (this.users != null && this.users.members != null) {
            for (int i = 0; i < this.users.members.length; ++i) {
                // Each member's latitude and longitude are projected to screen coordinates with
                // the map's current projection. They must be projected again if the projection
                // changes.
                final Range parseCoords = this.mapView.projection.toScreen(this.users.members[i].lat, this.users.members[i].lon);
                this.users.members[i].x = parseCoords.start;
                this.users.members[i].y = parseCoords.end;
            }
        }
    }
    
    private void pushUsersToMap() {
        if (this.users != null && this.users.members != null) {
            final MapObject[] array = new MapObject[this.users.members.length];
            int n = 0;
            // Members are copied in reverse order. Each copy keeps the member's original array
            // index in width and its kind as the icon index.
            for (int i = this.users.members.length - 1; i >= 0; --i) {
                array[n] = new MapObject();
                array[n].screenX = (int)this.users.members[i].x;
                array[n].screenY = (int)this.users.members[i].y;
                array[n].width = i;
                array[n].priority = this.mapView.getCurrentMapId();
                array[n].label = this.users.members[i].label;
                array[n].kind = 3;
                if (array[n].label == null) {
                    array[n].label = "";
                }
                array[n].iconIndex = this.users.members[i].kind;
                ++n;
            }
            final MapObject[] items = new MapObject[n];
            System.arraycopy(array, 0, items, 0, items.length);
            // Nothing is added for an empty list. Removing previous markers is left to
            // clearMapUsers.
            if (n > 0) {
                this.mapView.addOverlayItems(items, (byte)3);
            }
        }
    }
    
    // Index 0 toggles the privacy flag, other indexes toggle the club at index - 1
    public final void toggleSelection(final int index) {
        // The index must range from 0 to clubs.length, matching the layout of getSelectionFlags
        // and getClubNames. Nothing happens while no list exists.
        if (this.clubList != null) {
            if (index == 0) {
                this.privacy = !this.privacy;
            }
            else {
                final ClubList list = this.clubList;
                list.clubs[index - 1].selected = !list.clubs[index - 1].selected;
            }
        }
    }
    
    /**
     * Returns null with no list. Otherwise slot 0 holds privacy and slot i holds the selected flag
     * of club i - 1.
     */
    public final boolean[] getSelectionFlags() {
        boolean[] array = null;
        if (this.clubList != null) {
            final boolean[] flags;
            (flags = new boolean[this.clubList.clubs.length + 1])[0] = this.privacy;
            for (int i = 1; i < flags.length; ++i) {
                if (this.clubList.clubs[i - 1].selected) {
                    flags[i] = true;
                }
            }
            array = flags;
        }
        return array;
    }
    
    /**
     * For clubs 3 (selected), 8 (not selected) and 12 (selected), this gives "3,12". With no list
     * or no selected club the value becomes empty.
     */
    private void buildSelectedIds() {
        if (this.clubList != null) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.clubList.clubs.length; ++i) {
                if (this.clubList.clubs[i].selected) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(this.clubList.clubs[i].id);
                }
            }
            if (sb.length() != 0) {
                this.selectedClubIds = sb.toString();
                return;
            }
            this.selectedClubIds = "";
            return;
        }
        else {
            this.selectedClubIds = "";
        }
    }
    
    /**
     * Slot 0 holds a fixed entry so that names line up with getSelectionFlags, where slot 0 is
     * privacy.
     */
    public final String[] getClubNames() {
        String[] array = null;
        if (this.clubList != null) {
            final String[] names;
            (names = new String[this.clubList.clubs.length + 1])[0] = "";
            for (int i = 1; i < names.length; ++i) {
                names[i] = this.clubList.clubs[i - 1].name;
            }
            array = names;
        }
        return array;
    }
    
    // Comma-separated ids of clubs that are unknown or have a newer version than the stored list
    private String findOutdatedClubIds(final MenuItem[] clubs) {
        String outdatedIds = "";
        if (this.clubList != null) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < clubs.length; ++i) {
                // A club stays outdated when no stored club has its id. For example, stored 5 at
                // version 2 against received 5 at version 2 is not listed, received 5 at version 3
                // is listed, and received 9 is listed. Without a stored list the result is empty.
                boolean outdated = true;
                for (int j = 0; j < this.clubList.clubs.length; ++j) {
                    if (clubs[i].id == this.clubList.clubs[j].id) {
                        outdated = this.clubList.clubs[j].version < clubs[i].version;
                        if (outdated) {
                            break;
                        }
                    }
                }
                if (outdated) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(clubs[i].id);
                }
            }
            if (sb.length() != 0) {
                outdatedIds = sb.toString();
            }
        }
        return outdatedIds;
    }
    
    public final void checkMapMoved() {
        final int zoom = this.mapView.getZoom();
        final Range viewOrigin = this.mapView.getViewOrigin();
        // The view centre is converted to the same zoom-scaled units as lastCenterX and
        // lastCenterY by shifting left by the zoom.
        final int centerX = ((int)viewOrigin.start + (this.mapView.viewWidth >> 1)) << zoom;
        final int centerY = ((int)viewOrigin.end + (this.mapView.viewHeight >> 1)) << zoom;
        // A refresh is scheduled only after the centre has moved at least one full view width or
        // height. For example, with viewWidth 240 at zoom 2 the threshold is 960.
        if (Math.abs(centerX - this.lastCenterX) < this.mapView.viewWidth << zoom && Math.abs(centerY - this.lastCenterY) < this.mapView.viewHeight << zoom) {
            return;
        }
        // A zero means no request has been recorded yet, so the current centre is taken as the
        // reference.
        if (this.lastCenterX == 0) {
            this.lastCenterX = centerX;
        }
        if (this.lastCenterY == 0) {
            this.lastCenterY = centerY;
        }
        this.scheduleRefresh(false);
    }
    
    /**
     * Has a side effect: it rebuilds selectedClubIds, which requestClubUsers then puts into the
     * URL.
     */
    private boolean shouldFetchClubs() {
        this.buildSelectedIds();
        if (!this.selectedClubIds.equals("") && this.enabled) {
            return true;
        }
        return false;
    }
    
    /**
     * Schedules a one-off event after 1500 ms when b is true, otherwise after 500 ms. It does this
     * only when fetching is enabled and a club is selected.
     */
    public final void scheduleRefresh(final boolean b) {
        if (this.shouldFetchClubs()) {
            int delayMs = 500;
            if (b) {
                delayMs = 1500;
            }
            EventScheduler.getInstance().scheduleOnce((byte)32, delayMs);
        }
    }
    
    /**
     * Recreates the store from scratch and writes one record in the layout the constructor reads.
     * Any failure is ignored, leaving the store possibly empty. The token and the list's valid
     * flag are not saved.
     */
    private void saveState() {
        try {
            RecordStore.deleteRecordStore("");
        }
        catch (Exception ex) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.rememberLogin);
            if (this.clubList != null) {
                dataOutputStream.writeInt(this.clubList.clubs.length);
                for (int i = 0; i < this.clubList.clubs.length; ++i) {
                    dataOutputStream.writeInt(this.clubList.clubs[i].id);
                    dataOutputStream.writeInt(this.clubList.clubs[i].version);
                    dataOutputStream.writeUTF(this.clubList.clubs[i].name);
                    dataOutputStream.writeBoolean(this.clubList.clubs[i].selected);
                    // Writing the icon length assumes every stored club holds icon bytes.
                    dataOutputStream.writeInt(this.clubList.clubs[i].iconData.length);
                    dataOutputStream.write(this.clubList.clubs[i].iconData);
                }
            }
            else {
                dataOutputStream.writeInt(0);
            }
            dataOutputStream.writeUTF(this.login);
            dataOutputStream.writeUTF(StringUtil.xorStrings(this.password, ""));
            dataOutputStream.writeBoolean(this.privacy);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex2) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
        }
    }
    
    public final void setIconOffset(final int y) {
        // Negative offsets are clamped to 0. For example, -5 becomes 0 and 12 stays 12.
        this.iconY = ((y + 1 > 0) ? y : 0);
    }
    
    public final int getIconWidth() {
        if (this.statusIcon != null) {
            return this.statusIcon.getWidth();
        }
        return 0;
    }
    
    /**
     * Drawn only while signed in. The icon holds two stacked halves: the top half is shown without
     * privacy and the bottom half with it. For example, a height of 32 gives a source y of 16 when
     * privacy is on.
     */
    public final void drawStatusIcon(final Graphics graphics) {
        if (this.hasToken()) {
            final int halfHeight = this.statusIcon.getHeight() >> 1;
            graphics.drawRegion(this.statusIcon, 0, this.privacy ? halfHeight : 0, this.statusIcon.getWidth(), halfHeight, 0, this.iconX, this.iconY, 0);
        }
    }
}
