/*
 * Resolves the phone's current cell (MCC, MNC, LAC and cell id) into map coordinates.
 * readCurrentCell reads the four values from system properties whose names depend on the platform
 * id. updateCell and refreshCell compare that cell with the one last requested; when it differs
 * they send a cellid_location request built by buildLocationRequest and schedule event 21 once
 * after 30 seconds. parseLocationResponse reads the server's reply into lastCell and moves the map
 * target there. updateCell can later reuse that answer without a new request while the cell stays
 * the same.
 */
package unnamed;

/**
 * A single shared instance comes from getInstance. createParser, nextTag and parseUntil, used by
 * parseLocationResponse, come from BaseParser.
 */
public final class CellLocator extends BaseParser {
   private static CellLocator instance = null;
   /**
    * Only reset writes this flag in this class, and it clears it.
    */
   public static boolean locating;
   /**
    * Holds the last parsed server answer. Its latitude and longitude are both null when the reply
    * gave no usable coordinates.
    */
   private CellInfo lastCell;
   /**
    * Holds the cell whose location was last requested, or reported by refreshCell. While it is
    * null, the next update or refresh sends a request.
    */
   private CellInfo currentCell;

   public static CellLocator getInstance() {
      if(instance == null) {
         instance = new CellLocator();
      }

      return instance;
   }

   /**
    * Returns null when any of the four fields is missing or blank, or when anything throws, for
    * example a non-hex LAC or an IMSI shorter than six characters. A platform id other than 1, 2
    * or 3 leaves every field null, so it also returns null.
    */
   public static CellInfo readCurrentCell() {
      try {
         CellInfo cell = new CellInfo();
         String imsi;
         switch(DeviceDetector.getPlatformId()) {
         case 1:
            cell.mcc = System.getProperty("MCC");
            cell.lac = System.getProperty("LAC");
            cell.mnc = System.getProperty("MNC");
            cell.cellId = System.getProperty("CELLID");
            break;
         case 2:
            cell.mcc = System.getProperty("com.sonyericsson.net.cmcc");
            // These properties hold LAC and cell id in hexadecimal; they are stored as decimal
            // strings, so "1A2B" becomes "6699".
            cell.lac = Integer.toString(Integer.parseInt(
                       System.getProperty("com.sonyericsson.net.lac"), 16));
            cell.mnc = System.getProperty("com.sonyericsson.net.cmnc");
            cell.cellId = Integer.toString(Integer.parseInt(
                          System.getProperty("com.sonyericsson.net.cellid"), 16));
            break;
         case 3:
            // MCC is taken as the first three IMSI digits and MNC as the next three, so an IMSI
            // starting "123456" gives mcc "123" and mnc "456".
            imsi = System.getProperty("IMSI");
            cell.mcc = imsi.substring(0, 3);
            cell.lac = System.getProperty("LocAreaCode");
            cell.mnc = imsi.substring(3, 6);
            cell.cellId = System.getProperty("phone.cid");
            // When "phone.cid" is absent, the "CellID" property is tried instead.
            if(cell.cellId == null) {
               cell.cellId = System.getProperty("CellID");
            }
         }

         if(cell.cellId == null || cell.cellId.trim().equals("") ||
               cell.lac == null || cell.lac.trim().equals("") ||
               cell.mnc == null || cell.mnc.trim().equals("") ||
               cell.mcc == null || cell.mcc.trim().equals("")) {
            return null;
         }

         // The flag is set only when a complete cell was read.
         App.hasMarked = true;
         return cell;
      } catch (Throwable ex) {
         return null;
      }
   }

   /**
    * Only the requested cell is forgotten; lastCell is kept, so the next update sends a fresh
    * request.
    */
   public final void reset() {
      this.currentCell = null;
      locating = false;
   }

   public final boolean updateCell(CellInfo cell) {
      if(cell != null) {
         // && binds tighter than ||. No request is sent when the cell id and LAC equal
         // currentCell's and an answer exists, or when App.connectionState is below 1.
         if(this.currentCell != null && cell.cellId.equals(this.currentCell.cellId) && cell.lac.equals(this.currentCell.lac) && this.lastCell != null || App.connectionState < 1) {
            // This re-check is needed because the branch above is also taken when disconnected.
            // Only the unchanged-cell case moves the map to the cached answer.
            if(this.currentCell != null && this.lastCell != null && cell.cellId.equals(this.currentCell.cellId) && cell.lac.equals(this.currentCell.lac)) {
               MapView.getInstance().setTargetCoords(this.lastCell.latitude, this.lastCell.longitude, this.lastCell.nLatitude, this.lastCell.nLongitude);
            }
         } else {
            // The one-shot event 21 fires after 30000 ms, that is 30 seconds.
            EventScheduler.getInstance().scheduleOnce((byte)21, 30000);
            StatusPanel.getInstance().showStatus("Загрузка", (byte)0);
            NetworkClient.getInstance().send(buildLocationRequest(cell, App.getInstance(), "Поиск местоположения"));
            // currentCell is recorded only after the request is queued. An identical cell seen
            // before the answer arrives still sends another request, because lastCell may be null.
            this.currentCell = cell;
         }

         // true means a cell was supplied, whether or not a request went out.
         return true;
      } else {
         return false;
      }
   }

   /**
    * Quiet variant of updateCell. It acts only while connected, and only when the GPS layer is
    * visible or nothing has been requested yet. It passes empty status text, so no status message
    * is attached.
    */
   public final void refreshCell(CellInfo cell) {
      if(cell != null && (MapView.getInstance().isGpsVisible() || this.currentCell == null) && App.connectionState >= 1) {
         if(this.currentCell == null || !cell.cellId.equals(this.currentCell.cellId) || !cell.lac.equals(this.currentCell.lac)) {
            EventScheduler.getInstance().scheduleOnce((byte)21, 30000);
            NetworkClient.getInstance().send(buildLocationRequest(cell, App.getInstance(), ""));
         }

         // currentCell is updated even when no request was needed.
         this.currentCell = cell;
      }
   }

   /**
    * Builds the lookup URL from the cell fields. MNC goes in operatorid and MCC in countrycode.
    * Values are appended as they are, with no encoding. Example: base +
    * "/cellid_location/?&cellid=6699&operatorid=456&countrycode=123&lac=...&uuid=...".
    */
   private static PrioritizedItem buildLocationRequest(CellInfo cell, App app, String statusText) {
      StringBuffer url;
      (url = new StringBuffer()).append(RequestBuilder.baseUrl);
      url.append("/cellid_location/?&cellid=");
      url.append(cell.cellId);
      url.append("&operatorid=");
      url.append(cell.mnc);
      url.append("&countrycode=");
      url.append(cell.mcc);
      url.append("&lac=");
      url.append(cell.lac);
      url.append("&uuid=");
      url.append(App.uuid);
      String token;
      // The token parameter is added only when a ClubManager instance exists and its token is
      // non-empty.
      if(ClubManager.hasInstance() && !(token = ClubManager.getInstance().getToken()).equals("")) {
         url.append("&token=");
         url.append(token);
      }

      // Both forms use item type 24. Non-empty status text selects the constructor that also takes
      // that text and the value 5.
      return statusText.equals("")?new PrioritizedItem((byte)24, app, url.toString()):new PrioritizedItem((byte)24, app, url.toString(), statusText, 5);
   }

   /**
    * Walks the XML reply tag by tag. It collects coordinate attributes from location/coordinates
    * and replaces lastCell with the result. It returns true only when both latitude and longitude
    * were found, after moving the map target to them.
    */
   public final boolean parseLocationResponse(byte[] data) {
      CellInfo location = new CellInfo();

      ResponseAttributes parser;
      if((parser = createParser(data)) != null) {
         try {
            for(String name = nextTag(parser); name != null; name = nextTag(parser)) {
               if(name.compareTo("getOperationResultResult") == 0) {
                  // Steps into the wrapper element: name becomes its first child, so a location
                  // directly inside is handled in this same pass.
                  name = parseUntil(name, parser);
               }

               if(name.compareTo("location") == 0) {
                  // Visits each child of location until parseUntil returns null at the element's
                  // end.
                  for(String child = parseUntil(name, parser); child != null; child = parseUntil(name, parser)) {
                     if(child.compareTo("coordinates") == 0) {
                        int count = parser.attributeCount;

                        for(int i = 0; i < count; ++i) {
                           String attr;
                           String valueStr;
                           if((attr = parser.getAttributeName(i)).equals("latitude")) {
                              location.latitude = parser.getAttributeValue(i);
                           } else if(attr.equals("longitude")) {
                              location.longitude = parser.getAttributeValue(i);
                           } else if(attr.equals("nlatitude")) {
                              location.nLatitude = parser.getAttributeValue(i);
                           } else if(attr.equals("nlongitude")) {
                              location.nLongitude = parser.getAttributeValue(i);
                           } else if(!attr.equals("description")) {
                              if(attr.equals("code")) {
                                 Byte.parseByte(parser.getAttributeValue(i));
                              } else if(attr.equals("date") && !(valueStr = parser.getAttributeValue(i)).equals("")) {
                                 // Rearranges a timestamp laid out as year-month-day, then
                                 // hour:minute from position 11, into day.month.year hour:minute.
                                 StringBuffer date = new StringBuffer();
                                 date.append(valueStr.substring(8, 10)).append(".");
                                 date.append(valueStr.substring(5, 7)).append(".");
                                 date.append(valueStr.substring(0, 4)).append(" ");
                                 date.append(valueStr.substring(11, 16));
                                 date.toString();
                              }
                           }
                        }
                     }
                  }
               } else if(name.compareTo("error") == 0) {
                  int count = parser.attributeCount;

                  for(int i = 0; i < count; ++i) {
                     if(parser.getAttributeName(i).equals("code")) {
                        Integer.parseInt(parser.getAttributeValue(i));
                     }
                  }
               }
            }

            // A reply with only one of latitude and longitude counts as no position, so all four
            // coordinate fields are cleared.
            if(location.latitude == null || location.longitude == null) {
               location.latitude = null;
               location.longitude = null;
               location.nLatitude = null;
               location.nLongitude = null;
            }
         } catch (Exception ex) {
            ;
         }
      }

      // lastCell is replaced on every call, even when parsing failed, so it is never null
      // afterwards.
      this.lastCell = location;
      if(this.lastCell != null && this.lastCell.longitude != null && this.lastCell.latitude != null) {
         MapView.getInstance().setTargetCoords(this.lastCell.latitude, this.lastCell.longitude, this.lastCell.nLatitude, this.lastCell.nLongitude);
         return true;
      }

      return false;
   }
}
