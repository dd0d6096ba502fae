package com.mirira.classassistant.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mirira.classassistant.R;
import com.mirira.classassistant.model.SimpleMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostilMenuManagerTest {

    @Test
    public void menuRowsAreWhereTheScreensLookForThem() {
        PostilMenuManager manager = PostilMenuManager.getInstance();
        List<SimpleMenu> menu = manager.getPostilMenu();
        assertEquals(10, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            // The screens draw the selected row pressed and find it with equals (the normal icon).
            assertNotEquals(menu.get(i).getNormalIdRes(), menu.get(i).getPressedIdRes());
            for (int j = 0; j < i; j++) {
                assertNotEquals(menu.get(j), menu.get(i));
            }
        }
        assertEquals("聚光灯", menu.get(5).getName());
        assertEquals(R.drawable.ic_postil_spot_light_normal, menu.get(5).getNormalIdRes());
        assertTrue(Arrays.asList(R.drawable.ic_remote_clarify_sd, R.drawable.ic_remote_clarify_hd,
                R.drawable.ic_remote_clarify_fhd).contains(menu.get(8).getNormalIdRes()));
        // Left rows send 0x30 + row and right rows 0x38 + row: at most 8 each.
        assertTrue(manager.getLeftMenu().size() <= 8);
        assertTrue(manager.getRightMenu().size() <= 8);
    }
}
