/*
 * Checks WebService.check against licence JSON kept under "cns_jsn" in the "lic" shared
 * preferences. With nothing stored, all four codes are off. Once stored, only "ebi", whose value
 * is the string "1", is on; "0", false and an absent key stay off.
 */
package com.driver.hire_me.grepixutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.driver.hire_me.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceCheckTest {

    @Test
    public void switchesAreOnOnlyWhereTheStoredLicenceDataTurnsThemOn() {
        for (String code : new String[]{"e1", "adv", "ebi", "erf"}) {
            assertFalse(code, WebService.check(code));
        }

        // Licence data as license.LicenseManager stores it ("cns_jsn" in the "lic" preferences).
        TestSupport.controller().getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
                .putString("cns_jsn", "{\"ebi\":\"1\",\"erf\":\"0\",\"adv\":false}").commit();

        assertTrue(WebService.check("ebi"));
        assertFalse(WebService.check("erf"));
        assertFalse(WebService.check("adv"));
        assertFalse(WebService.check("e1"));
    }
}
