/*
 * Persists application state in record stores that each hold a single record 1: the main settings
 * blob, a banner byte array, a client id and a force flag. Every save builds the bytes with a
 * DataOutputStream after deleting the store. The matching load reads the same fields back in
 * exactly the same order, so a field that is added, removed or reordered must change both methods
 * together. Loads assign static fields of other classes directly, exceptions are swallowed, and
 * each method reopens the shared store field and closes it in its finally block.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	/**
	 * Reassigned by every method; each finally block closes it after use.
	 */
	private RecordStore store;

	/**
	 * Does nothing when the store has no record. A truncated or malformed record throws partway
	 * through, so the fields read before the failure keep their new values and the rest stay
	 * unchanged.
	 */
	public final void load() {
		try {
			store = RecordStore.openRecordStore("YaMap200", true);
			if (0 != store.getNumRecords()) {
				byte[] data = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

				int searchCount = in.readInt();
				// The array is replaced by one sized from the stored count, so after loading its
				// length equals what save wrote.
				SearchManager.recentSearches = new Settings[searchCount];
				for (int i = 0; i < searchCount; i++) {
					Settings[] searches = SearchManager.recentSearches;
					SearchManager.getInstance();
					searches[i] = SearchManager.createItem();
					SearchManager.recentSearches[i].label = in.readUTF();
					SearchManager.recentSearches[i].count = in.readInt();
					SearchManager.recentSearches[i].offsetX = in.readInt();
					SearchManager.recentSearches[i].offsetY = in.readInt();
					SearchManager.recentSearches[i].width = in.readInt();
					SearchManager.recentSearches[i].height = in.readInt();
				}

				// There are always 20 slots. size is only ever increased here, once for each
				// non-empty label.
				for (int i = 0; i < 20; i++) {
					int code = in.readInt();
					int value = in.readInt();
					String label = in.readUTF();
					int flag = in.readInt();
					int extra = in.readInt();

					RecentList.ids[i] = code;
					RecentList.levels[i] = value;
					RecentList.names[i] = label;
					if (!label.equals(""))
						RecentList.size++;
					RecentList.flags[i] = flag;
					RecentList.counts[i] = extra;
				}

				App.currentMapId = in.readInt();
				App.savedZoom = in.readInt();
				App.savedX = in.readLong();
				App.savedY = in.readLong();
				RecentList.enabled = in.readBoolean();
				App.valueHolder.setValue(in.readInt());
				App.mapType = in.readInt();
				for (int i = 0; i < 4; i++) {
					App.viewBounds[i] = in.readInt();
				}
				App.sortMode = in.readInt();
				App.scrollX = in.readInt();
				App.scrollY = in.readInt();
				App.lastQuery = in.readUTF();

				// Each route row holds exactly six ints, matching the fixed inner loop in save.
				int routeCount = in.readInt();
				App.routeData = new int[routeCount][6];
				for (int i = 0; i < App.routeData.length; i++) {
					for (int j = 0; j < 6; j++) {
						App.routeData[i][j] = in.readInt();
					}
				}
				App.gpsState = in.readInt();

				PoiManager poiManager = PoiManager.getInstance();
				poiManager.hasSelectedCategories = in.readBoolean();
				// -1 means no category list was ever chosen, so the server's defaults still apply.
				int catCount = in.readInt();
				if (catCount >= 0)
					poiManager.selectedCatIds = new Vector();
				// When the stored count is -1, this loop is skipped and selectedCatIds keeps its
				// previous value.
				for (int i = 0; i < catCount; i++) {
					poiManager.selectedCatIds.addElement(new Integer(in
							.readInt()));
				}

				App.showTraffic = in.readBoolean();
				App.showPoints = in.readBoolean();
				// Consumes the constant false that save writes in this slot, so the later fields
				// stay aligned.
				in.readBoolean();
				App.pickedIndex = in.readInt();
				RouteNavigator.jamsEnabled = in.readBoolean();
				in.close();
			}
		} catch (Exception e) {
			// Returning from the catch still runs finally, which closes the store.
			return;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Deleting first means addRecord normally creates record 1 in an empty store, and setRecord
	 * covers a delete that failed and left the record in place. All bytes are built before
	 * anything is written, so an exception while serialising, such as a null recentSearches,
	 * leaves the store deleted and empty.
	 */
	public final void save() {
		try {
			RecordStore.deleteRecordStore("YaMap200");
		} catch (Exception e) {
		}
		try {
			store = RecordStore.openRecordStore("YaMap200", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			int searchCount = SearchManager.recentSearches.length;
			out.writeInt(searchCount);
			for (int i = 0; i < searchCount; i++) {
				out.writeUTF(SearchManager.recentSearches[i].label);
				out.writeInt(SearchManager.recentSearches[i].count);
				out.writeInt(SearchManager.recentSearches[i].offsetX);
				out.writeInt(SearchManager.recentSearches[i].offsetY);
				out.writeInt(SearchManager.recentSearches[i].width);
				out.writeInt(SearchManager.recentSearches[i].height);
			}

			for (int i = 0; i < 20; i++) {
				out.writeInt(RecentList.ids[i]);
				out.writeInt(RecentList.levels[i]);
				out.writeUTF(RecentList.names[i]);
				out.writeInt(RecentList.flags[i]);
				out.writeInt(RecentList.counts[i]);
			}

			out.writeInt(App.currentMapId);
			out.writeInt(App.savedZoom);
			out.writeLong(App.savedX);
			out.writeLong(App.savedY);
			out.writeBoolean(RecentList.enabled);
			out.writeInt(App.valueHolder.getValue());
			out.writeInt(App.mapType);
			for (int i = 0; i < 4; i++) {
				out.writeInt(App.viewBounds[i]);
			}
			out.writeInt(App.sortMode);
			out.writeInt(App.scrollX);
			out.writeInt(App.scrollY);
			out.writeUTF(App.lastQuery);

			out.writeInt(App.routeData.length);
			for (int i = 0; i < App.routeData.length; i++) {
				for (int j = 0; j < 6; j++) {
					out.writeInt(App.routeData[i][j]);
				}
			}
			out.writeInt(App.gpsState);

			PoiManager poiManager = PoiManager.getInstance();
			out.writeBoolean(poiManager.hasSelectedCategories);
			// -1 marks a null list; the loop condition also checks for null, so nothing follows
			// that marker.
			out.writeInt(poiManager.selectedCatIds == null ? -1 : poiManager.selectedCatIds.size());
			for (int i = 0; poiManager.selectedCatIds != null && i < poiManager.selectedCatIds.size(); i++) {
				out.writeInt(((Integer) poiManager.selectedCatIds.elementAt(i))
						.intValue());
			}

			out.writeBoolean(App.showTraffic);
			out.writeBoolean(App.showPoints);
			// Placeholder boolean that load reads and discards.
			out.writeBoolean(false);
			out.writeInt(App.pickedIndex);
			out.writeBoolean(RouteNavigator.jamsEnabled);
			out.close();

			byte[] data = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Reads a length-prefixed byte array from the banner store, and returns null when there is no
	 * record or any step fails.
	 */
	public final byte[] loadBanner() {
		byte[] result = null;
		try {
			store = RecordStore.openRecordStore("YaMap200_baner", true);
			if (0 != store.getNumRecords()) {
				byte[] data = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int length = in.readInt();
				result = new byte[length];
				in.read(result);
				in.close();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return result;
	}

	public final void saveBanner(byte[] data) {
		try {
			RecordStore.deleteRecordStore("YaMap200_baner");
		} catch (Exception e) {
		}
		try {
			store = RecordStore.openRecordStore("YaMap200_baner", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// The length prefix lets loadBanner size its array; a null array throws here, leaving
			// the freshly deleted store empty.
			out.writeInt(data.length);
			out.write(data);
			out.close();
			byte[] output = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, output, 0, output.length);
			} else {
				store.addRecord(output, 0, output.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Leaves App.clientId unchanged when the store is empty, and sets it to -1 on any exception,
	 * for example a record too short to hold an int.
	 */
	public final void loadClientId() {
		try {
			store = RecordStore.openRecordStore("YaMap_clid", true);
			if (0 != store.getNumRecords()) {
				byte[] data = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				App.clientId = in.readInt();
				in.close();
			}
		} catch (Exception e) {
			App.clientId = -1;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Stores App.clientId as a single int, using the same delete-then-write pattern as save.
	 */
	public final void saveClientId() {
		try {
			RecordStore.deleteRecordStore("YaMap_clid");
		} catch (Exception e) {
		}
		try {
			store = RecordStore.openRecordStore("YaMap_clid", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(App.clientId);
			out.close();
			byte[] data = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * The stored boolean becomes 1 or 0, and saveForce writes true for any non-zero value, so a
	 * flag of 5 reads back as 1 after a round trip. An empty store leaves the flag unchanged.
	 */
	public final void loadForce() {
		try {
			store = RecordStore.openRecordStore("YaMap_force", true);
			if (0 != store.getNumRecords()) {
				byte[] data = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				App.forceFlag = (in.readBoolean()) ? 1 : 0;
				in.close();
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	public final void saveForce() {
		try {
			RecordStore.deleteRecordStore("YaMap_force");
		} catch (Exception e) {
		}
		try {
			store = RecordStore.openRecordStore("YaMap_force", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(App.forceFlag != 0);
			out.close();
			byte[] data = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
