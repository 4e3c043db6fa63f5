/*
 * Parses one reply, shaped like the service's envelope, into FetchPostImportSet with Gson. It then
 * reads fields of the d object and of each nested section, which checks the entity classes'
 * annotated names against the JSON keys. Each section keeps its rows under a results array. The
 * fixtures section carries only a __deferred object and no results, so the parse has to get past
 * it even though no assertion reads it.
 */
package com.vallelia.pi2odata.entitytypes;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class FetchPostImportSetTest {

    @Test
    public void nestedRowsAreReadUnderTheirAnnotatedNames() {
        String json = "{\"success\":true,\"error\":false,\"message\":\"\",\"data\":{\"d\":{"
                + "\"Werks\":\"1000\",\"TotalCount\":3,"
                + "\"FPImportToItems\":{\"results\":[{\"Matnr\":\"4711\",\"Maktx\":\"Soap\"}]},"
                + "\"FPImportToEAN\":{\"results\":[{\"Matnr\":\"4711\",\"Ean11\":\"400123\",\"Meinh\":\"EA\"}]},"
                + "\"FPImportToUOM\":{\"results\":[{\"Matnr\":\"4711\",\"Meinh\":\"BOX\",\"Umrez\":\"12\"}]},"
                + "\"FPImportToCTIME\":{\"results\":[{\"FixId\":\"L01\",\"Countstdt\":\"2026-12-01\",\"Countsttm\":\"0800\"}]},"
                + "\"FPImportToFixtures\":{\"__deferred\":{\"uri\":\"x\"}}}}}";

        // Gson fills the whole tree in one call and silently drops keys that match no field. A
        // misnamed annotation therefore leaves its getter null and shows up below as a
        // NullPointerException or a failed equals, not as a parse error.
        FetchPostImportSet.Data.D d = new Gson().fromJson(json, FetchPostImportSet.class).getData().getD();

        assertEquals("1000", d.getWerks());
        // TotalCount is a JSON number read as an Integer, while the other fields stay strings even
        // where they hold digits, such as Werks and Umrez.
        assertEquals(Integer.valueOf(3), d.getTotalCount());
        assertEquals("4711", d.getFPImportToItems().getResults().get(0).getMatnr());
        assertEquals("400123", d.getFPImportToEAN().getResults().get(0).getEan11());
        assertEquals("EA", d.getFPImportToEAN().getResults().get(0).getMeinh());
        assertEquals("BOX", d.getFPImportToUOM().getResults().get(0).getMeinh());
        assertEquals("12", d.getFPImportToUOM().getResults().get(0).getUmrez());
        FetchPostImportToCTIME ctime = d.getFPImportToCTIME().getResults().get(0);
        assertEquals("L01", ctime.getFixId());
        assertEquals("2026-12-01", ctime.getCountstdt());
        assertEquals("0800", ctime.getCountsttm());
    }
}
