package com.mirorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.net.MainLooperCalls;
import app.util.PrefKeys;

import com.mirorix.activity.home.UpReceiptDetailsActivity;
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2;
import com.mirorix.view.MViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home shell: the bottom bar switches pages; a single-scan result opens its details on the list tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restore() {
        MainLooperCalls.uninstall();
    }

    @Test
    public void tabsSwitchPagesAndScanResultOpensItsDetails() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        MainLooperCalls.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MViewPager pager = main.findViewById(R.id.vp_content);
        main.findViewById(R.id.iv_me).performClick();
        assertEquals(2, pager.getCurrentItem());

        InvoiceContentBean2 content = new InvoiceContentBean2();
        content.actionId = "act-7";
        InvoiceResultBean2 result = new InvoiceResultBean2();
        result.contentBean = content;
        EventBusResultBean2 event = new EventBusResultBean2();
        event.type = 3;
        event.dataList = new ArrayList<>();
        event.dataList.add(result);
        EventBus.getDefault().post(event);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("act-7", next.getStringExtra("actionId"));
        assertEquals(0, pager.getCurrentItem());
    }
}
