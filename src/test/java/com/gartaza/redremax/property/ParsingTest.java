/*
 * Builds Message, Property and Portal objects straight from JSON objects to pin which keys each
 * one needs and what absent or odd values become. The keys are single-quoted, which org.json
 * accepts. The last test binds one property at a time through PropertyAdapter and reads the colour
 * of its percent band.
 */
package com.gartaza.redremax.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.gartaza.redremax.R;
import com.gartaza.redremax.message.Message;
import com.gartaza.redremax.portal.Portal;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which server replies become the app's objects, and a property's colour band. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    /**
     * Holds every key the property test reads, and no rooms. The price is nested under value and
     * the code under app_ilist.
     */
    private static final String PROPERTY = "{'_id':'p9','price':{'value':1500.75},'address':{'display_address':'Calle 1'},"
            + "'title':'Casa','photos':[{'value':'a.jpg'}],'property_type':['Casa'],'app_ilist':{'integrator_property_id':'M9'},"
            + "'porcentage':40,'contactos_pendientes':1,'contactos':3}";

    @Test
    public void questionIdIsANumberANumericStringOrEmpty() throws JSONException {
        assertEquals(42, new Message(new JSONObject("{'question_id':42}")).getId());
        assertEquals(42, new Message(new JSONObject("{'question_id':'42'}")).getId());
        // question_id may be a number or a numeric string, both giving 42. An empty string gives
        // -1, while a missing key gives 0 and leaves the status null.
        assertEquals(-1, new Message(new JSONObject("{'question_id':''}")).getId());
        Message bare = new Message(new JSONObject("{}"));
        assertEquals(0, bare.getId());
        assertNull(bare.getStatus());
    }

    @Test
    public void propertyNeedsItsKeysButRooms() throws JSONException {
        Property property = new Property(new JSONObject(PROPERTY));
        assertEquals("Calle 1", property.getAddress());
        assertEquals("M9", property.getCode());
        assertEquals(1, property.getPendingContacts());
        try {
            JSONObject noTitle = new JSONObject(PROPERTY);
            // Dropping only title makes the constructor throw JSONException, so one bad item fails
            // the whole reply it came in.
            noTitle.remove("title");
            new Property(noTitle);
            fail("a property without a title was accepted");
        } catch (JSONException expected) {
            // the whole list fails with it
        }
    }

    @Test
    public void portalNeedsNameAndStatusOnly() throws JSONException {
        Portal portal = new Portal(new JSONObject("{'name':'zonaprop','status':'ok'}"));
        // Id, url and notes come back null when they are absent, while dropping name or status
        // throws.
        assertNull(portal.getId());
        assertNull(portal.getUrl());
        assertNull(portal.getNotes());
        for (String missing : new String[] {"{'name':'zonaprop'}", "{'status':'ok'}"}) {
            try {
                new Portal(new JSONObject(missing));
                fail("accepted " + missing);
            } catch (JSONException expected) {
                // name and status are required
            }
        }
    }

    @Test
    public void percentBandsChangeAt25_50And80() {
        // Each pair sits on a band edge, showing that each band's lower bound is inclusive: 24 is
        // red, 25 orange, 49 orange, 50 yellow, 79 yellow and 80 green.
        int[] percents = {24, 25, 49, 50, 79, 80};
        int[] colors = {R.color.red, R.color.orange, R.color.orange, R.color.yellow, R.color.yellow, R.color.green};
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < percents.length; i++) {
            Property property = new Property();
            property.setPercent(percents[i]);
            // A one-item adapter is made for each percent, and a row is created and bound at
            // position 0 as a RecyclerView would; the failure message names the percent.
            PropertyAdapter adapter = new PropertyAdapter(parent.getContext(), Collections.singletonList(property), null);
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(row, 0);
            ColorDrawable band = (ColorDrawable) row.itemView.findViewById(R.id.percent_color).getBackground();
            assertEquals(percents[i] + "%", ContextCompat.getColor(parent.getContext(), colors[i]), band.getColor());
        }
    }
}
