/*
 * Builds street and house search requests, parses the tag-structured replies into Settings records
 * and moves the app to the matching screen. handleResponse reads a reply through parseObjects and,
 * by how many objects and houses it held, stores them in streets or houses, records a recent
 * search and places a marker, or shows an error screen. In a parsed list, houses are told apart
 * from objects by their visible flag being false. The streets, houses and static recentSearches
 * arrays are replaced, not edited, and view and mapManager come from their singletons when the
 * instance is built.
 */
package unnamed;

import java.util.Vector;

public final class SearchManager extends BaseParser
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SearchManager instance = null;
    private App view = App.getInstance();
    private MapView mapManager = MapView.getInstance();
    /**
     * Newest first; addRecentSearch builds a new array each time, so a reference held elsewhere
     * keeps the old list.
     */
    public static Settings[] recentSearches = new Settings[0];
    /**
     * streets holds found objects and houses the houses of one street; the clear methods set them
     * to empty arrays.
     */
    public Settings[] streets;
    public Settings[] houses;

    public static SearchManager getInstance()
    {
        if (instance == null)
        {
            instance = new SearchManager();
        }
        return instance;
    }

    // newest entry first, at most nine kept, duplicates by label ignored
    public static void addRecentSearch(String label, int width, int count, int offsetX, int offsetY, int height)
    {
        int length = recentSearches.length;

        // Labels are compared exactly, so the same text in different case counts as a new entry.
        for (int i = 0; i < length; i++)
        {
            if (recentSearches[i].label.equals(label))
            {
                return;
            }
        }

        // A full list of nine keeps only its eight newest, so the oldest falls off behind the new
        // entry at index 0; nine entries give a new array of nine, with old entries 0 to 7 moved
        // to 1 to 8.
        if (length >= 9)
        {
            length = 8;
        }
        Settings[] updated;
        (updated = new Settings[length + 1])[0] = new Settings();
        updated[0].label = label;
        updated[0].count = count;
        updated[0].offsetX = offsetX;
        updated[0].offsetY = offsetY;
        updated[0].width = width;
        updated[0].height = height;
        System.arraycopy(recentSearches, 0, updated, 1, length);
        recentSearches = updated;
    }

    /**
     * Handles a search reply; every path ends by showing one screen.
     */
    public final void handleResponse(byte[] response)
    {
        Settings[] found;
        int length;
        try
        {
            // Out of memory shows screen 62 and any other throwable, such as a malformed id
            // rethrown by parseObjects, shows screen 61; the OutOfMemoryError catch must come
            // first because it is also a Throwable.
            length = (found = parseObjects(response)).length;
        }
        catch (OutOfMemoryError ex)
        {
            clearStreets();
            view.showScreen(62);
            return;
        }
        catch (Throwable ex)
        {
            clearStreets();
            view.showScreen(61);
            return;
        }

        // With no objects the reply may still carry houses, which loadHouses parses into houses;
        // if there are none, streets is emptied and screen 21 is shown.
        if (length == 0)
        {
            if (loadHouses(response))
            {
                view.showScreen(23);
                return;
            }
            clearStreets();
            view.showScreen(21);
            return;
        }

        // a single street with a single house: show the house right away
        if (length == 2 && !found[1].visible)
        {
            // found[1] being invisible marks it as a house, since parseObjects sets visible true
            // only on objects, so a length of 2 means one object and exactly one house.
            clearStreets();
            streets = new Settings[1];
            streets[0] = found[0];
            clearHouses();
            houses = new Settings[1];
            houses[0] = found[1];

            String message;
            // The recent entry is labelled street, comma, house, gets width 5 (the code
            // parseObjects gives type house) and keeps the current map id in its height field.
            addRecentSearch(message = new StringBuffer().append(streets[0].label).append(", ").append(houses[0].label).toString(), 5, houses[0].count, houses[0].offsetX, houses[0].offsetY, mapManager.getCurrentMapId());
            view.searchList.selectIndex(0);
            // The marker is placed at the house's coordinates before screen 1 is shown.
            showMarker(0, 1, message, houses[0]);
            view.showScreen(1);
            return;
        }

        // a single street with several houses: go on to its house list
        if (length > 1 && !found[1].visible && loadHouses(response))
        {
            // Reached only when loadHouses, run again on the same reply, found houses; if it found
            // none, control falls through to the street list below.
            clearStreets();
            streets = new Settings[1];
            streets[0] = found[0];
            view.showScreen(23);
            return;
        }

        // Several objects, or one object without houses, become the street list.
        streets = found;
        view.showScreen(21);
    }

    public final boolean loadHouses(byte[] response)
    {
        // Houses are emptied first, so any failure leaves an empty list rather than the previous
        // one.
        clearHouses();
        boolean found;
        try
        {
            // parseHouses turns exceptions inside its walk into an empty array; an
            // OutOfMemoryError still reaches here and shows screen 62, and an exception from
            // createParser, which sits outside that walk, shows screen 61.
            houses = parseHouses(response);
            found = houses.length != 0;
        }
        catch (OutOfMemoryError ex)
        {
            view.showScreen(62);
            return false;
        }
        catch (Exception ex)
        {
            view.showScreen(61);
            return false;
        }

        // charSet is set to 4 only on a parse that did not fail, even when it found no houses.
        view.searchList.charSet = 4;
        return found;
    }

    public static Settings createItem()
    {
        return new Settings();
    }

    private void clearStreets()
    {
        // Empty arrays rather than null, so callers can read length directly.
        streets = new Settings[0];
    }

    public final void clearHouses()
    {
        houses = new Settings[0];
    }

    public final void clearAll()
    {
        clearStreets();
        clearHouses();
    }

    /**
     * Moves the view selection to group and index, then puts a labelled marker at the item's
     * coordinates and redraws.
     */
    public final void showMarker(int group, int index, String text, Settings item)
    {
        view.setSelection(group, index);
        MapObject marker;
        (marker = new MapObject()).label = text;
        // The item's absolute coordinates become offsets from the current map's start, e.g.
        // offsetX 150000 with startX 140000 gives 10000; the long difference is cast to int.
        marker.screenX = (int)(item.offsetX - mapManager.getCurrentMap().startX);
        marker.screenY = (int)(item.offsetY - mapManager.getCurrentMap().startY);
        getInstance();
        MapObject[] markers;
        (markers = new MapObject[1])[0] = marker;
        // kind 2 matches the layer byte passed to addOverlayItems, so the marker's kind names its
        // layer.
        markers[0].kind = 2;
        MapView.getInstance().addOverlayItems(markers, (byte)2);
        view.refresh();
    }

    public static void clearMarker()
    {
        // Uses the same layer byte 2 as showMarker.
        MapView.getInstance().setOverlayType((byte)2);
    }

    public final void searchStreets(String text, int mapId)
    {
        // The query takes the lower-cased, URL-encoded text, the map id and the device uuid, e.g.
        // text Main on map 3 gives findstr=main&action=getstreets&map=3 followed by the uuid; the
        // request is queued with tag 8 and the App instance.
        NetworkClient client = NetworkClient.getInstance();
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(RequestBuilder.trafficBaseUrl);
        buffer.append("/search/test.html?findstr=");
        buffer.append(UrlEncoder.encode(StringUtil.toLowerCase(text)));
        buffer.append("&action=getstreets&map=");
        buffer.append(mapId);
        buffer.append("&uuid=");
        buffer.append(App.uuid);
        client.send(new PrioritizedItem((byte)8, view, buffer.toString()));
    }

    public final void requestHouses(int mapId, int streetId)
    {
        // Same request shape as searchStreets, with the street id in place of text, action
        // gethouses and tag 9.
        NetworkClient client = NetworkClient.getInstance();
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(RequestBuilder.trafficBaseUrl);
        buffer.append("/search/test.html?street=");
        buffer.append(streetId);
        buffer.append("&action=gethouses&map=");
        buffer.append(mapId);
        buffer.append("&uuid=");
        buffer.append(App.uuid);
        client.send(new PrioritizedItem((byte)9, view, buffer.toString()));
    }

    // a lone object is returned followed by its houses; several objects are returned alone
    private static Settings[] parseObjects(byte[] response)
    {
        // houseList gathers the houses of every object into one list, but they are returned only
        // when there is exactly one object.
        Vector objects = new Vector<>();
        Vector houseList = new Vector<>();
        ResponseAttributes attrs;
        if ((attrs = createParser(response)) != null)
        {
            try
            {
                // Only top-level objects sections are read, and inside them only object children;
                // other tag names are ignored.
                for (String section = nextTag(attrs); section != null; section = nextTag(attrs))
                {
                    if (section.compareTo("objects") == 0)
                    {
                        for (String objectTag = parseUntil(section, attrs); objectTag != null; objectTag = parseUntil(section, attrs))
                        {
                            if (objectTag.compareTo("object") == 0)
                            {
                                // visible true marks an object as opposed to a house, which
                                // handleResponse relies on.
                                Settings obj;
                                (obj = new Settings()).visible = true;

                                for (String prop = parseUntil(objectTag, attrs); prop != null; prop = parseUntil(objectTag, attrs))
                                {
                                    if (prop.compareTo("title") == 0)
                                    {
                                        obj.label = readStringOrNull(attrs);
                                    }
                                    else if (prop.compareTo("id") == 0)
                                    {
                                        // A malformed number throws, and handleResponse shows its
                                        // parse error screen.
                                        obj.count = Integer.parseInt(readStringOrNull(attrs));
                                    }
                                    else if (prop.compareTo("type") == 0)
                                    {
                                        // Each known type name maps to a code from 1 to 13 in
                                        // alphabetical order, e.g. house to 5 and street to 12; an
                                        // unknown name leaves width unchanged.
                                        String typeName;
                                        if ((typeName = readStringOrNull(attrs)).equals("bridge"))
                                        {
                                            obj.width = 1;
                                        }
                                        else if (typeName.equals("cemetery"))
                                        {
                                            obj.width = 2;
                                        }
                                        else if (typeName.equals("city"))
                                        {
                                            obj.width = 3;
                                        }
                                        else if (typeName.equals("district"))
                                        {
                                            obj.width = 4;
                                        }
                                        else if (typeName.equals("house"))
                                        {
                                            obj.width = 5;
                                        }
                                        else if (typeName.equals("hydro"))
                                        {
                                            obj.width = 6;
                                        }
                                        else if (typeName.equals("island"))
                                        {
                                            obj.width = 7;
                                        }
                                        else if (typeName.equals("locality"))
                                        {
                                            obj.width = 8;
                                        }
                                        else if (typeName.equals("metro"))
                                        {
                                            obj.width = 9;
                                        }
                                        else if (typeName.equals("province"))
                                        {
                                            obj.width = 10;
                                        }
                                        else if (typeName.equals("railway"))
                                        {
                                            obj.width = 11;
                                        }
                                        else if (typeName.equals("street"))
                                        {
                                            obj.width = 12;
                                        }
                                        else if (typeName.equals("vegetation"))
                                        {
                                            obj.width = 13;
                                        }
                                    }
                                    else if (prop.compareTo("coords") == 0)
                                    {
                                        // Only the x and y attributes of a coords tag are read,
                                        // each as a decimal int that throws if malformed; other
                                        // attributes are ignored.
                                        int n = attrs.attributeCount;
                                        for (int idx = 0; idx < n; idx++)
                                        {
                                            if (attrs.getAttributeName(idx).compareTo("x") == 0)
                                            {
                                                obj.offsetX = Integer.parseInt(attrs.getAttributeValue(idx));
                                            }
                                            else if (attrs.getAttributeName(idx).compareTo("y") == 0)
                                            {
                                                obj.offsetY = Integer.parseInt(attrs.getAttributeValue(idx));
                                            }
                                        }
                                    }
                                    else if (prop.compareTo("housess") == 0)
                                    {
                                        // Each house child becomes a Settings with visible false,
                                        // filled from title, id and coords the same way as an
                                        // object.
                                        for (String houseTag = parseUntil(prop, attrs); houseTag != null; houseTag = parseUntil(prop, attrs))
                                        {
                                            if (houseTag.compareTo("house") == 0)
                                            {
                                                String houseProp = parseUntil(houseTag, attrs);
                                                Settings house;
                                                (house = new Settings()).visible = false;

                                                for (; houseProp != null; houseProp = parseUntil(houseTag, attrs))
                                                {
                                                    if (houseProp.compareTo("title") == 0)
                                                    {
                                                        house.label = readStringOrNull(attrs);
                                                    }

                                                    if (houseProp.compareTo("id") == 0)
                                                    {
                                                        house.count = Integer.parseInt(readStringOrNull(attrs));
                                                    }

                                                    if (houseProp.compareTo("coords") == 0)
                                                    {
                                                        int n = attrs.attributeCount;
                                                        for (int idx = 0; idx < n; idx++)
                                                        {
                                                            if (attrs.getAttributeName(idx).compareTo("x") == 0)
                                                            {
                                                                house.offsetX = Integer.parseInt(attrs.getAttributeValue(idx));
                                                            }
                                                            else if (attrs.getAttributeName(idx).compareTo("y") == 0)
                                                            {
                                                                house.offsetY = Integer.parseInt(attrs.getAttributeValue(idx));
                                                            }
                                                        }
                                                    }
                                                }

                                                // A house is kept even if none of its expected child
                                                // tags appeared.
                                                houseList.addElement(house);
                                            }
                                        }
                                    }
                                }

                                // The object is stored only after all of its child tags have been
                                // read.
                                objects.addElement(obj);
                            }
                        }
                    }
                }

                // Several objects, or one object with no houses, are returned alone; here && binds
                // before ||.
                if (objects.size() > 1 || objects.size() == 1 && houseList.size() == 0)
                {
                    Settings[] result = new Settings[objects.size()];
                    objects.copyInto(result);
                    return result;
                }

                if (objects.size() == 1 && houseList.size() > 0)
                {
                    // The lone object goes first, then its houses, so one street with three houses
                    // gives four entries.
                    houseList.insertElementAt(objects.firstElement(), 0);
                    Settings[] result = new Settings[houseList.size()];
                    houseList.copyInto(result);
                    return result;
                }
            }
            catch (RuntimeException ex) { throw ex; }
        }

        // Also returned when no parser can be made or there are no objects.
        return new Settings[0];
    }

    /**
     * Collects every house under a top-level housess section; any exception during the walk, such
     * as a malformed id, drops the partial list and gives an empty array.
     */
    private static Settings[] parseHouses(byte[] response)
    {
        Vector list = new Vector<>();
        ResponseAttributes attrs;
        if ((attrs = createParser(response)) != null)
        {
            try
            {
                for (String section = nextTag(attrs); section != null; section = nextTag(attrs))
                {
                    if (section.compareTo("housess") == 0)
                    {
                        // Each house child becomes one entry, in reply order.
                        for (String houseTag = parseUntil(section, attrs); houseTag != null; houseTag = parseUntil(section, attrs))
                        {
                            if (houseTag.compareTo("house") == 0)
                            {
                                Settings house = new Settings();

                                for (String prop = parseUntil(houseTag, attrs); prop != null; prop = parseUntil(houseTag, attrs))
                                {
                                    if (prop.compareTo("title") == 0)
                                    {
                                        house.label = readStringOrNull(attrs);
                                    }

                                    if (prop.compareTo("id") == 0)
                                    {
                                        house.count = Integer.parseInt(readStringOrNull(attrs));
                                    }

                                    if (prop.compareTo("coords") == 0)
                                    {
                                        int n = attrs.attributeCount;
                                        for (int idx = 0; idx < n; idx++)
                                        {
                                            if (attrs.getAttributeName(idx).compareTo("x") == 0)
                                            {
                                                house.offsetX = Integer.parseInt(attrs.getAttributeValue(idx));
                                            }
                                            else if (attrs.getAttributeName(idx).compareTo("y") == 0)
                                            {
                                                house.offsetY = Integer.parseInt(attrs.getAttributeValue(idx));
                                            }
                                        }
                                    }
                                }

                                list.addElement(house);
                            }
                        }
                    }
                }

                Settings[] result = new Settings[list.size()];
                list.copyInto(result);
                return result;
            }
            catch (Exception ex) {}
        }

        return new Settings[0];
    }
}
