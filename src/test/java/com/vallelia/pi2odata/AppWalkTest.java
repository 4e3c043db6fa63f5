package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;

import com.vallelia.pi2odata.home.Home;

import org.junit.Test;

/** The app's walk: Login, SiteDetails, Home. */
public class AppWalkTest extends AppTestBase {

    @Test
    public void firstLoginChoosesSiteAndReachesHome() throws Exception {
        Intent toSite = login("stock1", "count1");
        assertEquals(SiteDetails.class.getName(), toSite.getComponent().getClassName());

        SiteDetails site = open(SiteDetails.class, toSite);
        type(site, R.id.et_newSiteCodeValue, "1002");
        click(site.findViewById(R.id.btn_update));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = alert();
        assertEquals("Site code changed Successfully", message(done));
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent toHome = nextStarted(site);
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        open(Home.class, toHome);
    }
}
