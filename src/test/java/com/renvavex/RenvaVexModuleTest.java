/*
 * Stores two TCF values of different types in the default SharedPreferences and builds the module
 * through its package. It then checks that getTCFValue hands each value to its callback with its
 * type kept, and null for a key never stored.
 */
package com.renvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenvaVexModuleTest {
    @Test
    public void getTCFValueResolvesTheStoredValueOfAnyTypeOrNull() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_TCString", "CPXxRfAPXxRfA")
                .putInt("IABTCF_gdprApplies", 1)
                .apply();
        RenvaVexModule module = (RenvaVexModule) new RenvaVexPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);

        List<Object> resolved = new ArrayList<>();
        // resolved::add serves as the callback, so values land in call order and get(0) to get(2)
        // match the three calls.
        module.getTCFValue("IABTCF_TCString", resolved::add);
        module.getTCFValue("IABTCF_gdprApplies", resolved::add);
        module.getTCFValue("IABTCF_PurposeConsents", resolved::add);

        assertEquals("CPXxRfAPXxRfA", resolved.get(0));
        assertEquals(1, resolved.get(1));
        assertNull(resolved.get(2));
    }
}
